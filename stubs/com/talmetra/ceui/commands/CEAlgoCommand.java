// Stand-in for the host's com.talmetra.ceui.commands.CEAlgoCommand: working replacement (a non-modal settings dialog that runs an ICEAlgorithm on the current selection).
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;

import java.util.Collection;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * A command running an algorithm: init(model), loadParams(selection, attributes), run, finish, dispose.
 * The mode INTERACTIVE_NON_MODAL shows the command's attributes in a non-modal dialog whose Apply runs on the current selection.
 */
public abstract class CEAlgoCommand<A extends CEAbstractAlgoAttributes, G extends ICEAlgorithm<A>> extends CEAbstractCommand
{
	public enum Mode
	{
		INTERACTIVE_NON_MODAL
	}

	protected CEAlgoCommand(Mode mode)
	{
	}

	/** The attributes the command shows and runs with. */
	protected abstract A getInitialAttributes();

	/** Fresh default attributes (scripts without settings). */
	protected abstract A getDefaultAttributes();

	protected abstract G createAlgorithm();

	/** Opens the settings dialog: the attributes' fields, Apply (runs on the current scene's selection) and Close; it stays open after Apply. */
	@Override
	public void execute(Event event, CEModel model)
	{
		A attributes = getInitialAttributes();
		Shell shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.MODELESS | SWT.RESIZE);
		shell.setText(attributes.getLabel());
		shell.setLayout(new GridLayout(2, false));
		ObjectAdapterFactory.createInputFields(shell, attributes);
		Button apply = new Button(shell, SWT.PUSH), close = new Button(shell, SWT.PUSH);
		apply.setText("Apply");
		apply.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		apply.addListener(SWT.Selection, e -> {
			CEModel current = getModel();
			if (current != null)
				run(current, current.getSelectionProvider().getSelectedObjects(), attributes);
		});
		close.setText(IDialogConstants.CLOSE_LABEL);
		close.addListener(SWT.Selection, e -> shell.close());
		shell.pack();
		shell.open();
	}

	/** Runs the algorithm on selection with attributes (null: the default attributes). */
	public void run(CEModel model, Collection<?> selection, A attributes)
	{
		G algorithm = createAlgorithm();
		algorithm.init(model);
		try
		{
			algorithm.loadParams(selection, attributes != null ? attributes : getDefaultAttributes());
			algorithm.run(new NullProgressMonitor());
			algorithm.finish();
		}
		finally
		{
			algorithm.dispose();
		}
	}
}
