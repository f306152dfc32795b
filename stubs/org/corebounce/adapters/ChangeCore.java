// Stand-in for the host's org.corebounce.adapters.ChangeCore: working replacement (change queue delivered to listeners).
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;

/**
 * Collects the changes of a model and delivers them to its listeners. change(..) is part of the current commit: it is
 * queued (repeats dropped) and delivered on flush(), which runs on the UI thread's next turn, or at once where the
 * calling thread has no UI. changeOutsideCommit(..) is delivered at once.
 */
public class ChangeCore
{
	public enum Change
	{
		PROPERTY_CHANGED, TRANSFORMED
	}

	/** Receives the changes of a core. */
	public interface IChangeListener
	{
		void changed(Change change, Object parent, Object object);
	}

	private static final Set<ChangeCore> CORES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final List<IChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Object[]> pending = new ArrayList<>();
	private boolean flushScheduled;

	public ChangeCore()
	{
		CORES.add(this);
	}

	public void addChangeListener(IChangeListener l)
	{
		listeners.add(l);
	}

	/** Records a change of object (child of parent) in the current commit. */
	public void change(Change change, Object parent, Object object)
	{
		Display d = Display.getCurrent();
		synchronized (pending)
		{
			for (Object[] p : pending)
				if (p[0] == change && Objects.equals(p[1], parent) && Objects.equals(p[2], object))
					return;
			pending.add(new Object[] { change, parent, object });
			if (d != null && !flushScheduled)
			{
				flushScheduled = true;
				d.asyncExec(this::flush);
			}
		}
		if (d == null)
			flush();
	}

	/** Delivers the change at once. */
	public void changeOutsideCommit(Change change, Object parent, Object object)
	{
		for (IChangeListener l : listeners)
			l.changed(change, parent, object);
	}

	/** Delivers the changes recorded so far. */
	public void flush()
	{
		List<Object[]> todo;
		synchronized (pending)
		{
			todo = new ArrayList<>(pending);
			pending.clear();
			flushScheduled = false;
		}
		for (Object[] p : todo)
			changeOutsideCommit((Change) p[0], p[1], p[2]);
	}

	/** Flushes every core. */
	public static void flushAllCores()
	{
		List<ChangeCore> cores;
		synchronized (CORES)
		{
			cores = new ArrayList<>(CORES);
		}
		for (ChangeCore c : cores)
			c.flush();
	}
}
