// Stand-in for the host's org.corebounce.ui.hid.ToolOptionRow: working replacement (base of tool option rows).
package org.corebounce.ui.hid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class ToolOptionRow implements IToolOptionRow
{
	private final String label;
	private final String shortcut;
	private final String valueId;
	private final String toggleId;

	public ToolOptionRow(String label, String valueId, String toggleId)
	{
		this(label, null, valueId, toggleId);
	}

	public ToolOptionRow(String label, String shortcut, String valueId, String toggleId)
	{
		this.label = label;
		this.shortcut = shortcut;
		this.valueId = valueId;
		this.toggleId = toggleId;
	}

	@Override
	public String getLabel() { return label; }

	@Override
	public String getShortcut() { return shortcut; }

	@Override
	public String getValueId() { return valueId; }

	@Override
	public String getToggleId() { return toggleId; }

	@Override
	public String getTooltip() { return null; }

	@Override
	public boolean isEnabled() { return true; }

	/** Null: the row shows no text value. */
	@Override
	public String getStringValue() { return null; }

	@Override
	public Object getValue() { return getStringValue(); }

	/** The choices of a COMBO row; none otherwise. */
	@Override
	public Collection<Object> getValues() { return Collections.emptyList(); }

	/** A COMBO row takes only its choices; other rows take any text unless they say otherwise. */
	@Override
	public boolean validate(String stringValue)
	{
		return getType() != Type.COMBO || getValues().contains(stringValue);
	}

	@Override
	public final boolean setStringValue(String stringValue)
	{
		if (!validate(stringValue))
			return false;
		setStringValueImpl(stringValue);
		return true;
	}

	protected void setStringValueImpl(String stringValue)
	{
		throw new UnsupportedOperationException("tool option row '" + label + "' has no value");
	}

	@Override
	public boolean getToggleValue() { return false; }

	@Override
	public final void setToggleValue(boolean value)
	{
		setToggleValueImpl(value);
	}

	protected void setToggleValueImpl(boolean value)
	{
		throw new UnsupportedOperationException("tool option row '" + label + "' has no toggle");
	}

	/**
	 * Start-only: the rows as the host's tool options bar shows them, in a three-column grid on parent: label, value
	 * widget (text, or a read-only combo), toggle check box. A text is applied on Enter or when it loses focus (reverted
	 * when it does not validate). Widgets carry their row's value or toggle id as data. The returned Runnable re-reads
	 * the rows into the widgets; hook it to AbstractTool.addToolOptionsListener.
	 */
	public static Runnable createControls(Composite parent, List<IToolOptionRow> rows)
	{
		parent.setLayout(new GridLayout(3, false));
		List<Runnable> refresh = new ArrayList<>();
		for (IToolOptionRow row : rows)
		{
			if (row.getType() == Type.SEPARATOR)
			{
				new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
				continue;
			}
			Label label = new Label(parent, SWT.NONE);
			label.setText(row.getLabel() + (row.getShortcut() != null ? " (" + row.getShortcut() + ")" : ""));
			label.setToolTipText(row.getTooltip());
			Control value;
			if (row.getType() == Type.COMBO)
			{
				Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
				for (Object v : row.getValues())
					combo.add(String.valueOf(v));
				combo.addListener(SWT.Selection, e -> row.setStringValue(combo.getText()));
				refresh.add(() -> combo.setText(String.valueOf(row.getValue())));
				value = combo;
			}
			else if (row.getType() == Type.VALUE || row.getType() == Type.PICKER)
			{
				Text text = new Text(parent, SWT.BORDER);
				Runnable show = () -> text.setText(row.getStringValue() == null ? "" : row.getStringValue());
				org.eclipse.swt.widgets.Listener apply = e ->
				{
					if (!text.getText().equals(row.getStringValue()) && !row.setStringValue(text.getText()))
						show.run();
				};
				text.addListener(SWT.DefaultSelection, apply);
				text.addListener(SWT.FocusOut, apply);
				refresh.add(show);
				value = text;
			}
			else
				value = new Label(parent, SWT.NONE);
			value.setData(row.getValueId());
			value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Control toggle;
			if (row.getType() == Type.TOGGLE || row.getType() == Type.PICKER)
			{
				Button check = new Button(parent, SWT.CHECK);
				check.addListener(SWT.Selection, e -> row.setToggleValue(check.getSelection()));
				refresh.add(() -> check.setSelection(row.getToggleValue()));
				toggle = check;
			}
			else
				toggle = new Label(parent, SWT.NONE);
			toggle.setData(row.getToggleId());
			refresh.add(() ->
			{
				value.setEnabled(row.isEnabled());
				toggle.setEnabled(row.getType() == Type.PICKER || row.isEnabled());
			});
		}
		Runnable all = () ->
		{
			for (Runnable r : refresh)
				r.run();
		};
		all.run();
		return all;
	}
}
