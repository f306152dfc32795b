// Stand-in for the host's org.corebounce.ui.LeadStructuredSelection: working replacement (a JFace IStructuredSelection over a list).
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/** Structured selection whose first element is the lead. */
public class LeadStructuredSelection implements IStructuredSelection
{
	private final List<Object> elements;

	public LeadStructuredSelection(Collection<?> elements)
	{
		this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
	}

	@Override
	public boolean isEmpty()
	{
		return elements.isEmpty();
	}

	@Override
	public Object getFirstElement()
	{
		return elements.isEmpty() ? null : elements.get(0);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterator()
	{
		return elements.iterator();
	}

	@Override
	public int size()
	{
		return elements.size();
	}

	@Override
	public Object[] toArray()
	{
		return elements.toArray();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List toList()
	{
		return elements;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof LeadStructuredSelection && elements.equals(((LeadStructuredSelection) o).elements);
	}

	@Override
	public int hashCode()
	{
		return elements.hashCode();
	}

	@Override
	public String toString()
	{
		return elements.toString();
	}
}
