// Stand-in for the host's com.talmetra.ceui.wizards.exportconfig.IExportConfigElement: plain (one registered export format).
package com.talmetra.ceui.wizards.exportconfig;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.wizard.IWizard;

public interface IExportConfigElement
{
	/** The kind of export (its wizard). */
	interface Type
	{
		IWizard newWizardInstance() throws InstantiationException, IllegalAccessException, InvocationTargetException;
	}

	String getExportID();

	String getID();

	Type getType();
}
