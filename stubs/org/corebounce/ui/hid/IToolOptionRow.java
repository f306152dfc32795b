// Stand-in for the host's org.corebounce.ui.hid.IToolOptionRow: working replacement (one row of a tool's options).
package org.corebounce.ui.hid;

import java.util.Collection;

public interface IToolOptionRow
{
	enum Type
	{
		/** a text field holding a value */
		VALUE,
		/** a choice among getValues() */
		COMBO,
		/** a check box */
		TOGGLE,
		/** a value field with a toggle that picks the value in the viewport */
		PICKER,
		/** a separator line */
		SEPARATOR
	}

	Type getType();

	/** Id of the row's value widget, null when it has none. */
	String getValueId();

	/** Id of the row's toggle widget, null when it has none. */
	String getToggleId();

	String getTooltip();

	boolean isEnabled();

	String getStringValue();

	Object getValue();

	Collection<Object> getValues();

	boolean validate(String stringValue);

	/** Sets the value when it validates; false when it does not. */
	boolean setStringValue(String stringValue);

	boolean getToggleValue();

	void setToggleValue(boolean value);
}
