// Stand-in for the host's com.talmetra.ceui.wizards.AbstractExportWizard: plain (the export wizard frame: selection, format page, settings).
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/** An export wizard: the format page first, then the format's settings pages. */
public abstract class AbstractExportWizard extends Wizard implements IExportWizard
{
	private final ExportFormatsPage formatPage = new ExportFormatsPage();
	protected IStructuredSelection selection;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.selection = selection;
	}

	@Override
	public void addPages()
	{
		addPage(formatPage);
	}

	public IStructuredSelection getSelection()
	{
		return selection;
	}

	public ExportFormatsPage getFormatPage()
	{
		return formatPage;
	}

	/** The format and its settings are the host's export framework's to use; nothing here reads them. */
	public void setFormatConfiguration(IExportConfigElement format)
	{
	}

	public void setContext(AbstractExportContext context)
	{
	}
}
