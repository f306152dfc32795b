// Stand-in for the host's org.corebounce.ui.SelectionUtilities: working replacement.
package org.corebounce.ui;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class SelectionUtilities
{
	/** @return the elements of a structured selection, none for any other or null */
	@SuppressWarnings("unchecked")
	public static List<Object> elements(ISelection selection)
	{
		return selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList() : Collections.emptyList();
	}

	/** @return the first element that is (or adapts to) the type, or null */
	public static <T> T firstElement(ISelection selection, Class<T> type)
	{
		for (Object o : elements(selection))
		{
			if (type.isInstance(o))
				return type.cast(o);
			if (o instanceof IAdaptable)
			{
				T a = ((IAdaptable) o).getAdapter(type);
				if (a != null)
					return a;
			}
		}
		return null;
	}
}
