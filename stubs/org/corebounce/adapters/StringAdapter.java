// Stand-in for the host's org.corebounce.adapters.StringAdapter: working replacement.
package org.corebounce.adapters;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Adapter of a String value. */
public class StringAdapter extends AdaptableHelper.ValueAdapter<String>
{
	public StringAdapter(Supplier<String> getter, Consumer<String> setter)
	{
		super(String.class, getter, setter);
	}
}
