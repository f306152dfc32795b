// Stand-in for the host's com.talmetra.ceui.commands.CEAlgoCommand: working replacement (runs an ICEAlgorithm on the current selection; no settings dialog).
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;

import java.util.Collection;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Event;

/**
 * A command running an algorithm: init(model), loadParams(selection, attributes), run, finish, dispose.
 * The host shows the attributes in a dialog first (the mode); the stand-in runs at once with them.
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

	@Override
	public void execute(Event event, CEModel model)
	{
		run(model, model.getSelectionProvider().getSelectedObjects(), getInitialAttributes());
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
