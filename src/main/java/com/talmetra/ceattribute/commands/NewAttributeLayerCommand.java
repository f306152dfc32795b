/*
 * Command that opens the attribute layer wizard in a dialog for the given model, passing the
 * event's data as the source row.
 */
package com.talmetra.ceattribute.commands;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.ceattribute.wizards.AttributeLayerWizard;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Event;

/**
 * Opens the wizard for creating a new attribute layer.
 */
public class NewAttributeLayerCommand extends CEAbstractCommand {
	public NewAttributeLayerCommand() {
	}
	
	@Override
	public void execute(Event event, CEModel model) {
		// event.data must be null or an IAttributeSourceRow, or the cast throws.
		AttributeLayerWizard w = new AttributeLayerWizard(model, (IAttributeSourceRow) event.data);
		WizardDialog dlg = new WizardDialog(getShell(), w);
		dlg.create();
		dlg.open();
	}
}
