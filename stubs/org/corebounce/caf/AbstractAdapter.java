// Stand-in for the host's org.corebounce.caf.AbstractAdapter: working replacement (value access plus updater list).
package org.corebounce.caf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Reads and writes one value and tells its registered updaters when it changed. */
public abstract class AbstractAdapter<T>
{
	private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();

	/** Nesting of FieldInfo.trySet on this adapter: only the outermost call tells the updaters. */
	int depth;

	/** @return the type of the value (Object when not known) */
	public Class<?> getValueType()
	{
		return Object.class;
	}

	public abstract T get();

	/** Writes the value (through the field's trySet where there is one). */
	public abstract void set(T value);

	public void register(IUpdater updater)
	{
		if (!updaters.contains(updater))
			updaters.add(updater);
	}

	public void unregister(IUpdater updater)
	{
		updaters.remove(updater);
	}

	/** Tells every registered updater. */
	public void update()
	{
		for (IUpdater u : updaters)
			u.redraw(this);
	}
}
