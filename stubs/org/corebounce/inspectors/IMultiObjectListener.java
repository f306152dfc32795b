// Stand-in for the host's org.corebounce.inspectors.IMultiObjectListener: working replacement.
package org.corebounce.inspectors;

import java.util.Collection;

/** Told when the objects of an inspector input are added, removed or changed. */
public interface IMultiObjectListener<T>
{
	void objectsAdded(InspectorInput<T> input, Collection<? extends T> newObjects);

	void objectsRemoved(InspectorInput<T> input, Collection<? extends T> oldObjects);

	void objectsChanged(InspectorInput<T> input);
}
