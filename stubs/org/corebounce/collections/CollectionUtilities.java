// Stand-in for the host's org.corebounce.collections.CollectionUtilities: working replacement.
package org.corebounce.collections;

import java.util.Collection;

public final class CollectionUtilities
{
	@SafeVarargs
	public static <T> boolean addAll(Collection<? super T> target, T... source)
	{
		boolean changed = false;
		if (source != null)
			for (T t : source)
				changed |= target.add(t);
		return changed;
	}
}
