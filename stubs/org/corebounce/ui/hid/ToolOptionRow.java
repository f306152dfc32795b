// Stand-in for the host's org.corebounce.ui.hid.ToolOptionRow: working replacement (base of tool option rows).
package org.corebounce.ui.hid;

import java.util.Collection;
import java.util.Collections;

public abstract class ToolOptionRow implements IToolOptionRow
{
	private final String label;
	private final String valueId;
	private final String toggleId;

	public ToolOptionRow(String label, String valueId, String toggleId)
	{
		this(label, null, valueId, toggleId);
	}

	/** The shortcut is the host's tool bar's to show; the stand-in shows none. */
	public ToolOptionRow(String label, String shortcut, String valueId, String toggleId)
	{
		this.label = label;
		this.valueId = valueId;
		this.toggleId = toggleId;
	}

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
}
