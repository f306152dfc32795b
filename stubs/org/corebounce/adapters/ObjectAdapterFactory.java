// Stand-in for the host's org.corebounce.adapters.ObjectAdapterFactory: working replacement (SWT input widgets bound to FieldInfos).
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ControlDecorations;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.IUpdater;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a label and an editing widget per field of an adaptable object and binds them to the field: the widget shows
 * the value (refreshed by the adapter's updaters) and writes edits with FieldInfo.trySet. Each editing control carries
 * the field name as data "field" (bounds texts: "field" and "index").
 */
public final class ObjectAdapterFactory
{
	public enum TEXT_STYLE
	{
		BORDER, GREY_BCKGRD_NO_BORDER
	}

	public enum BOOLEAN_WIDGET
	{
		CHECKBOX, COMBO
	}

	/** One row per field of the object, ordered by prefix. */
	public static void createInputFields(Composite parent, IAdaptableObject object)
	{
		for (FieldInfo f : object.getFieldInfos())
			createField(parent, f, object, 1, -1, null, BOOLEAN_WIDGET.CHECKBOX, TEXT_STYLE.BORDER);
	}

	/** One row per named field, ordered by prefix, with grey borderless texts. */
	public static void createInputFieldsGreyText(Composite parent, IAdaptableObject object, IControlCallback callback, Collection<String> names)
	{
		for (FieldInfo f : object.getFieldInfos())
			if (names == null || names.contains(f.getName()))
				createField(parent, f, object, 1, -1, callback, BOOLEAN_WIDGET.CHECKBOX, TEXT_STYLE.GREY_BCKGRD_NO_BORDER);
	}

	/** Rows for a RECTANGLE (bounds) field. */
	public static void createBoundsUI(Composite parent, String name, IAdaptableObject object, TEXT_STYLE style)
	{
		createBounds(parent, field(object, name), null, style);
	}

	/**
	 * A label and the field's widget spanning the rest of the columns given (at least one).
	 * @return the widget
	 */
	public static Control createText(Composite parent, String name, IAdaptableObject object, int columns, int widthHint,
		IControlCallback callback, BOOLEAN_WIDGET booleanWidget, TEXT_STYLE style)
	{
		return createField(parent, field(object, name), object, Math.max(1, columns - 1), widthHint, callback, booleanWidget, style);
	}

	private static FieldInfo field(IAdaptableObject object, String name)
	{
		FieldInfo f = object.getFieldInfo(name);
		if (f == null)
			throw new IllegalArgumentException("no field " + name + " in " + object.getLabel());
		return f;
	}

	private static Label label(Composite parent, FieldInfo f, String text)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		if (!f.getField().tooltip().isEmpty())
			l.setToolTipText(f.getField().tooltip());
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return l;
	}

	private static GridData span(Composite parent, int minSpan, int widthHint)
	{
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(minSpan, WizardUtilities.columns(parent) - 1), 1);
		if (widthHint > 0)
			gd.widthHint = widthHint;
		return gd;
	}

	/** Binds a refresh to the field's adapter while the control lives, and runs it once. */
	private static void bind(Control c, FieldInfo f, Runnable refresh)
	{
		Runnable r = () -> {
			if (!c.isDisposed())
				refresh.run();
		};
		IUpdater u = a -> {
			if (c.isDisposed())
				return;
			if (c.getDisplay().getThread() == Thread.currentThread())
				r.run();
			else
				c.getDisplay().asyncExec(r);
		};
		AbstractAdapter<?> a = f.getAdapter();
		a.register(u);
		c.addDisposeListener(e -> a.unregister(u));
		c.setData("field", f.getName());
		refresh.run();
	}

	private static void edited(FieldInfo f, Object value, Control c, IControlCallback cb)
	{
		f.trySet(value);
		if (cb != null && !c.isDisposed())
			cb.finished(c);
	}

	private static Control createField(Composite parent, FieldInfo f, Object owner, int span, int widthHint, IControlCallback cb,
		BOOLEAN_WIDGET bw, TEXT_STYLE style)
	{
		Class<?> t = f.getType();
		if (f.getFlags().has(Flags.Flag.RECTANGLE))
			return createBounds(parent, f, cb, style);
		label(parent, f, f.getName());
		GridData gd = span(parent, span, widthHint);
		if (List.class.isAssignableFrom(t) && f.getField().rowadapter() != RowAdapter.class)
			return createTable(parent, f, gd, cb);
		if ((t == boolean.class || t == Boolean.class) && bw == BOOLEAN_WIDGET.CHECKBOX)
		{
			Button b = new Button(parent, SWT.CHECK);
			b.setLayoutData(gd);
			bind(b, f, () -> {
				b.setSelection(Boolean.TRUE.equals(f.get()));
				b.setEnabled(f.isEnabled() && f.isEditable());
			});
			b.addListener(SWT.Selection, e -> edited(f, b.getSelection(), b, cb));
			return b;
		}
		if (t == boolean.class || t == Boolean.class || t.isEnum() || f.getFlags().has(Flags.Flag.FIXED_LIST))
			return createCombo(parent, f, owner, gd, cb);
		if (t == RGB.class)
		{
			Label l = new Label(parent, SWT.BORDER);
			l.setLayoutData(gd);
			bind(l, f, () -> {
				RGB rgb = (RGB) f.get();
				Color old = l.getBackground();
				l.setBackground(rgb == null ? null : new Color(rgb));
				l.setToolTipText(String.valueOf(rgb));
				if (old != null && old != l.getBackground())
					old.dispose();
			});
			return l;
		}
		if (f.getFlags().has(Flags.Flag.WS_FILE) && WizardUtilities.columns(parent) >= 3)
		{
			gd.horizontalSpan--;
			Text text = createTextWidget(parent, f, gd, cb, style);
			Button browse = new Button(parent, SWT.PUSH);
			browse.setText(ControlDecorations.BROWSE);
			browse.addListener(SWT.Selection, e -> browse(f, owner, text, cb));
			bind(browse, f, () -> browse.setEnabled(f.isEnabled() && f.isEditable()));
			return text;
		}
		return createTextWidget(parent, f, gd, cb, style);
	}

	private static Text createTextWidget(Composite parent, FieldInfo f, GridData gd, IControlCallback cb, TEXT_STYLE style)
	{
		Text text = new Text(parent, SWT.SINGLE | (style == TEXT_STYLE.BORDER ? SWT.BORDER : SWT.NONE));
		if (style == TEXT_STYLE.GREY_BCKGRD_NO_BORDER)
			text.setBackground(SWTUtilities.GRAY90);
		text.setLayoutData(gd);
		if (!f.getField().tooltip().isEmpty())
			text.setToolTipText(f.getField().tooltip());
		bind(text, f, () -> {
			Object v = f.get();
			if (!Objects.equals(parse(f, text.getText(), false), v))
				text.setText(v == null ? "" : v.toString());
			text.setEditable(f.isEditable());
			text.setEnabled(f.isEnabled());
		});
		text.addListener(SWT.Modify, e -> {
			if (!text.getEditable())
				return;
			try
			{
				Object v = parse(f, text.getText(), true);
				ControlDecorations.setError(text, null);
				edited(f, v, text, cb);
			}
			catch (IllegalArgumentException ex)
			{
				ControlDecorations.setError(text, ex.getMessage());
			}
		});
		text.addListener(SWT.FocusOut, e -> { // an invalid entry goes back to the value
			ControlDecorations.setError(text, null);
			Object v = f.get();
			if (!Objects.equals(parse(f, text.getText(), false), v))
				text.setText(v == null ? "" : v.toString());
		});
		return text;
	}

	/** Text to the field's type; numbers must lie in [min, max]. With check false, returns null instead of throwing. */
	private static Object parse(FieldInfo f, String s, boolean check)
	{
		Class<?> t = f.getType();
		if (t == String.class)
			return s;
		try
		{
			Object v = FieldInfo.convert(s, t);
			if (v instanceof Number)
			{
				double d = ((Number) v).doubleValue();
				if (d < f.getField().min() || d > f.getField().max() || Double.isNaN(d))
					throw new IllegalArgumentException("Value must lie in [" + f.getField().min() + ", " + f.getField().max() + "]");
			}
			else if (v instanceof String)
				throw new IllegalArgumentException("Cannot edit " + t.getSimpleName() + " as text");
			return v;
		}
		catch (IllegalArgumentException e)
		{
			if (check)
				throw e instanceof NumberFormatException ? new IllegalArgumentException("Not a number: " + s) : e;
			return null;
		}
	}

	private static void browse(FieldInfo f, Object owner, Text text, IControlCallback cb)
	{
		IPathResolver r = owner instanceof IPathResolver ? (IPathResolver) owner : null;
		IResource start = r == null ? null : r.resolve(String.valueOf(f.get()));
		if (start == null || !start.exists())
			start = r == null ? null : r.defaultContainer();
		WorkspaceFileDialog d = new WorkspaceFileDialog(text.getShell(), SWT.SINGLE, f.getName(), WorkspaceResources.getWorkspaceRoot(), start,
			(String[]) f.get(Flags.Flag.WS_FILE));
		if (d.open() == Window.OK && d.getSingleResult() instanceof IResource)
		{
			IResource res = (IResource) d.getSingleResult();
			edited(f, r == null ? res.getFullPath().toString() : r.toString(res), text, cb);
		}
	}

	/** The choices of a combo field: enum constants, or the FIXED_LIST data. */
	private static List<Object> choices(FieldInfo f, Object owner)
	{
		Object data = f.get(Flags.Flag.FIXED_LIST);
		if (data instanceof Supplier)
			data = ((Supplier<?>) data).get();
		if (data instanceof IStructuredContentProvider)
			data = ((IStructuredContentProvider) data).getElements(owner);
		if (data instanceof Object[])
			return new ArrayList<>(Arrays.asList((Object[]) data));
		if (data instanceof Iterable)
		{
			List<Object> l = new ArrayList<>();
			((Iterable<?>) data).forEach(l::add);
			return l;
		}
		Class<?> t = f.getType();
		if (t.isEnum())
			return new ArrayList<>(Arrays.asList(t.getEnumConstants()));
		if (t == boolean.class || t == Boolean.class)
			return new ArrayList<>(Arrays.asList(Boolean.TRUE, Boolean.FALSE));
		List<Object> l = new ArrayList<>(); // no list given: the current value only
		l.add(f.get());
		return l;
	}

	private static Combo createCombo(Composite parent, FieldInfo f, Object owner, GridData gd, IControlCallback cb)
	{
		Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setLayoutData(gd);
		List<Object> shown = new ArrayList<>();
		bind(combo, f, () -> {
			List<Object> c = choices(f, owner);
			if (!c.equals(shown))
			{
				shown.clear();
				shown.addAll(c);
				combo.setItems(c.stream().map(String::valueOf).toArray(String[]::new));
			}
			int i = shown.indexOf(f.get());
			if (i != combo.getSelectionIndex())
				combo.select(i);
			combo.setEnabled(f.isEnabled() && f.isEditable());
		});
		combo.addListener(SWT.Selection, e -> {
			int i = combo.getSelectionIndex();
			if (i >= 0 && i < shown.size())
				edited(f, shown.get(i), combo, cb);
		});
		return combo;
	}

	/** Two rows (labels from the RECTANGLE data): x and z, then width and depth; bounds[4] (the anchor) is kept. */
	private static Control createBounds(Composite parent, FieldInfo f, IControlCallback cb, TEXT_STYLE style)
	{
		Object data = f.get(Flags.Flag.RECTANGLE);
		String[] labels = data instanceof String[] && ((String[]) data).length >= 4 ? (String[]) data : new String[] { f.getName(), "", "", "" };
		Control first = null;
		for (int row = 0; row < 2; row++)
		{
			label(parent, f, labels[2 * row]);
			Composite c = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(labels[2 * row + 1].isEmpty() ? 2 : 3, false);
			gl.marginWidth = gl.marginHeight = 0;
			c.setLayout(gl);
			c.setLayoutData(span(parent, 1, -1));
			for (int k = 0; k < 2; k++)
			{
				if (k == 1 && !labels[2 * row + 1].isEmpty())
					new Label(c, SWT.NONE).setText(labels[2 * row + 1]);
				int index = 2 * row + k;
				Text text = new Text(c, SWT.SINGLE | (style == TEXT_STYLE.BORDER ? SWT.BORDER : SWT.NONE));
				if (style == TEXT_STYLE.GREY_BCKGRD_NO_BORDER)
					text.setBackground(SWTUtilities.GRAY90);
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				bind(text, f, () -> {
					double[] b = (double[]) f.get();
					double v = b == null ? Double.NaN : b[index];
					if (!Objects.equals(number(text.getText()), v))
						text.setText(b == null ? "" : Double.toString(v));
					text.setEditable(f.isEditable());
					text.setEnabled(f.isEnabled());
				});
				text.setData("index", index);
				text.addListener(SWT.Modify, e -> {
					Double v = number(text.getText());
					ControlDecorations.setError(text, v == null ? "Not a number: " + text.getText() : null);
					double[] b = (double[]) f.get();
					if (v != null && b != null && text.getEditable() && v != b[index])
					{
						b = b.clone();
						b[index] = v;
						edited(f, b, text, cb);
					}
				});
				if (first == null)
					first = text;
			}
		}
		return first;
	}

	private static Double number(String s)
	{
		try
		{
			return Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** A table of the list (one row per element, cells edited in place) with Add and Remove buttons. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Control createTable(Composite parent, FieldInfo f, GridData gd, IControlCallback cb)
	{
		RowAdapter ra;
		try
		{
			ra = f.getField().rowadapter().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("cannot make row adapter of " + f.getName(), e);
		}
		RowAdapter rows = ra;
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = gl.marginHeight = 0;
		c.setLayout(gl);
		gd.verticalAlignment = SWT.FILL;
		c.setLayoutData(gd);
		Table table = new Table(c, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tgd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		tgd.heightHint = 100;
		table.setLayoutData(tgd);
		String[] titles = f.getField().columns();
		Class<?>[] types = rows.getTypes();
		for (int i = 0; i < types.length; i++)
		{
			TableColumn col = new TableColumn(table, SWT.LEFT);
			col.setText(i < titles.length ? titles[i] : "");
			col.setWidth(rows.getWidths()[i]);
		}
		Runnable fill = () -> {
			List list = (List) f.get();
			int sel = table.getSelectionIndex();
			table.removeAll();
			if (list != null)
				for (Object row : list)
				{
					TableItem item = new TableItem(table, SWT.NONE);
					item.setData(row);
					for (int i = 0; i < types.length; i++)
						item.setText(i, String.valueOf(rows.getValue(list, row, i)));
				}
			if (sel >= 0 && sel < table.getItemCount())
				table.setSelection(sel);
		};
		bind(table, f, fill);
		Button add = new Button(c, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		add.addListener(SWT.Selection, e -> {
			List list = (List) f.get();
			list.add(rows.createRow(null));
			edited(f, list, table, cb);
			fill.run();
			table.setSelection(list.size() - 1);
		});
		Button remove = new Button(c, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		remove.addListener(SWT.Selection, e -> {
			int i = table.getSelectionIndex();
			List list = (List) f.get();
			if (i >= 0 && i < list.size())
			{
				list.remove(i);
				edited(f, list, table, cb);
				fill.run();
			}
		});
		TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, e -> {
			Point p = new Point(e.x, e.y);
			for (TableItem item : table.getItems())
				for (int col = 0; col < types.length; col++)
					if (item.getBounds(col).contains(p))
					{
						editCell(table, editor, item, col, rows, f, cb, fill);
						return;
					}
		});
		return table;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void editCell(Table table, TableEditor editor, TableItem item, int col, RowAdapter rows, FieldInfo f, IControlCallback cb,
		Runnable fill)
	{
		if (editor.getEditor() != null)
			editor.getEditor().dispose();
		List list = (List) f.get();
		Object row = item.getData();
		Class<?> type = rows.getTypes()[col];
		Runnable[] commit = new Runnable[1];
		Control ed;
		if (type.isEnum())
		{
			CCombo combo = new CCombo(table, SWT.READ_ONLY);
			Object[] values = type.getEnumConstants();
			for (Object v : values)
				combo.add(String.valueOf(v));
			combo.select(Arrays.asList(values).indexOf(rows.getValue(list, row, col)));
			commit[0] = () -> {
				if (combo.getSelectionIndex() >= 0)
					rows.set(list, row, col, values[combo.getSelectionIndex()]);
			};
			combo.addListener(SWT.Selection, e -> combo.getParent().setFocus());
			ed = combo;
		}
		else
		{
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(col));
			text.selectAll();
			commit[0] = () -> {
				try
				{
					rows.set(list, row, col, FieldInfo.convert(text.getText(), type));
				}
				catch (IllegalArgumentException ex)
				{
					// not a number: the cell keeps its value
				}
			};
			text.addListener(SWT.DefaultSelection, e -> table.setFocus());
			ed = text;
		}
		ed.addListener(SWT.FocusOut, e -> {
			if (ed.isDisposed())
				return;
			commit[0].run();
			ed.dispose();
			edited(f, list, table, cb);
			fill.run();
		});
		editor.setEditor(ed, item, col);
		ed.setFocus();
	}
}
