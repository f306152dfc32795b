// Stand-in for the host's com.talmetra.ceui.wizards.ExportFormatsPage: plain (no export format is registered in the stand-in).
package com.talmetra.ceui.wizards;

import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** The page choosing an export format. */
public class ExportFormatsPage extends WizardPage
{
	private IExportConfigElement format;
	private Label label;

	public ExportFormatsPage()
	{
		super("formats");
	}

	/** The export type whose settings are a contextClass. */
	public static IExportConfigElement.Type getTypeForClass(Class<?> contextClass)
	{
		return null;
	}

	/** The formats registered for an export type: the host's extension registry is absent, so none. */
	public static Collection<IExportConfigElement> formats(IExportConfigElement.Type type)
	{
		return Collections.emptyList();
	}

	public void setFormat(IExportConfigElement format)
	{
		this.format = format;
		if (label != null)
			label.setText(format.getID());
	}

	@Override
	public void createControl(Composite parent)
	{
		label = new Label(parent, SWT.NONE);
		label.setText(format == null ? "" : format.getID());
		setControl(label);
	}
}
