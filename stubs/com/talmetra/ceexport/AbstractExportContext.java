// Stand-in for the host's com.talmetra.ceexport.AbstractExportContext: plain (an exporter's settings as a script hands them to its wizard).
package com.talmetra.ceexport;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;

/** Settings of one export format; scripts pass them to ce.export(...). */
public abstract class AbstractExportContext
{
	/** Whether these settings are for the format exportID / id of a registered export format. */
	public abstract boolean matchesScript(String exportID, String id);

	/** Throws when the selection cannot be exported with these settings. */
	public abstract void preSettingsCheck(IStructuredSelection selection) throws Exception;

	/** Applies these settings to a settings page; throws when they are invalid. */
	public abstract void validate(IWizardPage page) throws ExecutionException;

	/** A script runs the export: the host's export framework reads it, nothing here does. */
	public void setScripting()
	{
	}

	/** The user finishes the export's wizard (else it runs with these settings): read by the host only. */
	public void setInteractive(boolean interactive)
	{
	}
}
