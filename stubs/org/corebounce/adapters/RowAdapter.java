// Stand-in for the host's org.corebounce.adapters.RowAdapter: working replacement.
package org.corebounce.adapters;

import java.util.List;

import org.corebounce.caf.Flags;

/** Presents the elements of a list field as table rows: column widths, column types and cell access. */
public abstract class RowAdapter<T>
{
	private final int[] widths;
	private final Class<?>[] types;

	protected RowAdapter(int[] widths, Class<?>[] types, Flags[] flags)
	{
		this.widths = widths;
		this.types = types;
	}

	public int[] getWidths()
	{
		return widths;
	}

	public Class<?>[] getTypes()
	{
		return types;
	}

	/** @return a new row, a copy of the given one if not null */
	public abstract T createRow(T copy);

	public abstract Object getValue(List<T> model, T row, int columnIndex);

	public abstract void set(List<T> model, T row, int columnIndex, Object value);
}
