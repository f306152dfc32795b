/*
 * Static script entry point that exports objects using a settings object. An AbstractExportContext
 * is matched against the export formats registered for its class. The first matching format's
 * wizard is created on the expanded objects, checked, marked as scripted, and then either driven
 * page by page to Finish or opened for the user. An IFunctionAttributeScriptInterfaceExport gets
 * the call delegated to it; any other settings object, no current model, or no matching format
 * ends the call without exporting.
 */
package com.talmetra.ceattribute.scripting;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.wizards.AbstractExportWizard;
import com.talmetra.ceui.wizards.ExportFormatsPage;
import com.talmetra.ceui.wizards.ExportLayerSettingsPage;
import com.talmetra.ceui.wizards.ExportSettingsPage;
import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Export interface.
 */
public class ScriptInterfaceExport {

	@ScriptMethod(
			name = "export",
			description = "Export the given objects."
	)
	public static void export(
			@ScriptArgument(name="objects", description="The objects to be exported.") 
			Object objects,
			@ScriptArgument(name="settings", description="The export settings.") 
			Object scriptContext,
			@ScriptArgument(name="interactive", description="Run the export interactive (let user finish dialog).", defaultValue=ScriptArgument.Value.FALSE) 
			boolean interactive)
			 throws ExecutionException, InvalidRegistryObjectException, InstantiationException, IllegalAccessException, ClassNotFoundException, CoreException, IllegalArgumentException, InvocationTargetException {
        if (CEModelProvider.getDefault().getCurrentModel()==null)
            return;

		// The scriptContext object is an AbstractExportContext
		if (scriptContext instanceof AbstractExportContext) {
			AbstractExportContext exportContext = (AbstractExportContext) scriptContext;

			Iterator<IExportConfigElement> it = ExportFormatsPage.formats(ExportFormatsPage.getTypeForClass(exportContext.getClass())).iterator();
			while(it.hasNext()) {
				IExportConfigElement element = it.next();

				// Only the first matching format is used; the return below ends the search.
				if(exportContext.matchesScript(element.getExportID(), element.getID())) {
					// create wizard
					AbstractExportWizard wizard = (AbstractExportWizard) element.getType().newWizardInstance();
					wizard.init(WorkbenchUtilities.getWorkbench(), new LeadStructuredSelection(ScriptInterfaceCGA.expandAll(objects)));

					// abort if the selection is empty
					if(wizard.getSelection() == null || wizard.getSelection().isEmpty())
						throw new ExecutionException("Selection is empty - cannot export!");

					// run a final check on prerequisites for export
					try {
						// Any failure here is rethrown as an ExecutionException carrying its
						// message, before any dialog is created.
						exportContext.preSettingsCheck(wizard.getSelection());
					} catch (Exception e) {
						throw new ExecutionException("Cannot start export!\n" + e.getMessage());
					}

					// indicate that a scripting process is running
					exportContext.setScripting();

					// indicate if interactive is true
					exportContext.setInteractive(interactive);

					WizardUtilities.ScriptWizardDialog dialog = new WizardUtilities.ScriptWizardDialog(wizard);
					wizard.setFormatConfiguration(element);
					wizard.setContext(exportContext);
					dialog.create();
					wizard.getFormatPage().setFormat(element);
					wizard.setContext(exportContext);

					if(!interactive) {
						// step through the pages with their defaults until the wizard can finish

						dialog.setBlockOnOpen(false);
						// A non-blocking open returns at once, so the loop below runs the event
						// processing itself.
						dialog.open();

						// The do-while presses Next at least once, even if the wizard could
						// already finish.
						do {
							// Handle one pending UI event, or sleep until one arrives, before each
							// simulated Next.
							if(!dialog.getShell().getDisplay().readAndDispatch())
						    	dialog.getShell().getDisplay().sleep();

							// simulate next button pressed
							dialog.buttonPressed(IDialogConstants.NEXT_ID);

							// do the context pages preparation
							IWizardPage page = wizard.getContainer().getCurrentPage();
							// Settings pages are validated by the export context and layer
							// settings pages by themselves; a failure closes the dialog before
							// rethrowing so no dialog is left open.
							try {
								if(page instanceof ExportSettingsPage)
									exportContext.validate(page);
								else if(page instanceof ExportLayerSettingsPage)
									((ExportLayerSettingsPage) page).validate();
							} catch (ExecutionException e) {
								dialog.close();
								throw e;
							}

							// An error message shown on the page just reached also closes the
							// dialog and aborts with that message.
							if(page.getErrorMessage() != null) {
								dialog.close();
								throw new ExecutionException(page.getErrorMessage());
							}
						}
						while(!wizard.canFinish());
						// simulate "Finish" with the now enabled finish button
						dialog.buttonPressed(IDialogConstants.FINISH_ID);
					} else {
						// Next is pressed before opening, so the user starts past the first page,
						// and Back is disabled so that page cannot be revisited.
						dialog.buttonPressed(IDialogConstants.NEXT_ID);
						dialog.enableButton(IDialogConstants.BACK_ID, false);
						dialog.open();
					}
					return;
				}
			}

		}
		else if (scriptContext instanceof IFunctionAttributeScriptInterfaceExport) {
			((IFunctionAttributeScriptInterfaceExport) scriptContext).export(objects, interactive);
		}
	}

}
