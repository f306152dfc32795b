// Stand-in for the host's org.corebounce.adapters.StringAdapter: working replacement.
package org.corebounce.adapters;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.corebounce.caf.AbstractAdapter;

/** Adapter of a String value. */
public class StringAdapter extends AbstractAdapter<String>
{
	private final Supplier<String> getter;
	private final Consumer<String> setter;

	public StringAdapter(Supplier<String> getter, Consumer<String> setter)
	{
		this.getter = getter;
		this.setter = setter;
	}

	@Override
	public String get()
	{
		return getter.get();
	}

	@Override
	public void set(String value)
	{
		setter.accept(value);
	}

	@Override
	public Class<?> getValueType()
	{
		return String.class;
	}
}
