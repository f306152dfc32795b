// Stand-in for the host's org.corebounce.inspectors.InspectorInput: working replacement.
package org.corebounce.inspectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The objects an inspector shows (the first is the one edited) and the listeners told of their changes. */
public class InspectorInput<T>
{
	private final List<T> objects = new ArrayList<>();
	private final List<IMultiObjectListener<T>> listeners = new CopyOnWriteArrayList<>();

	public InspectorInput(Collection<? extends T> objects)
	{
		this.objects.addAll(objects);
	}

	public T getObject()
	{
		return objects.isEmpty() ? null : objects.get(0);
	}

	public void addMultiObjectListener(IMultiObjectListener<T> l)
	{
		listeners.add(l);
	}

	/** Tells the listeners that the objects changed. */
	public void changed()
	{
		for (IMultiObjectListener<T> l : listeners)
			l.objectsChanged(this);
	}
}
