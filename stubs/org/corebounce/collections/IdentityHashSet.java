// Stand-in for the host's org.corebounce.collections.IdentityHashSet: working replacement (a set by reference identity).
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<T> extends AbstractSet<T>
{
	private final IdentityHashMap<T, Boolean> map = new IdentityHashMap<>();

	public IdentityHashSet()
	{
	}

	@Override
	public boolean add(T e)
	{
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o)
	{
		return map.containsKey(o);
	}

	@Override
	public boolean remove(Object o)
	{
		return map.remove(o) != null;
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public Iterator<T> iterator()
	{
		return map.keySet().iterator();
	}

	@Override
	public int size()
	{
		return map.size();
	}
}
