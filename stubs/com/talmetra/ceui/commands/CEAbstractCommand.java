// Stand-in for the host's com.talmetra.ceui.commands.CEAbstractCommand: working replacement (an Eclipse handler run on the current scene).
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** A command on the current model: execute(ExecutionEvent) calls execute(Event, CEModel); nothing happens without a scene. */
public abstract class CEAbstractCommand extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		CEModel model = getModel();
		if (model != null)
			execute(event != null && event.getTrigger() instanceof Event ? (Event)event.getTrigger() : new Event(), model);
		return null;
	}

	/** Runs the command; event.data may carry what the menu passed (e.g. an attribute source row). */
	public abstract void execute(Event event, CEModel model);

	/** The current model, or null. */
	protected CEModel getModel()
	{
		return CEModelProvider.getDefault().getCurrentModel();
	}

	/** The active shell on the UI thread, else null. */
	protected Shell getShell()
	{
		Display d = Display.getCurrent();
		return d == null ? null : d.getActiveShell();
	}
}
