// Stand-in for the host's org.corebounce.caf.FieldInfo: working replacement (reflection on @AdaptableField members).
package org.corebounce.caf;

import java.util.Objects;

/** One editable property of an object: its annotation, flags with data, enabled state and the adapter reading/writing it. */
public class FieldInfo
{
	private final AdaptableField field;
	private final AbstractAdapter<?> adapter;
	private final Flags flags;
	private final Class<?> type;
	private final boolean writable;
	private boolean enabled = true;

	/** A field sharing the adapter (and so the value and updaters) of another object's field. */
	public FieldInfo(AdaptableField field, AbstractAdapter<?> adapter, Flags flags)
	{
		this(field, adapter, flags, adapter.getValueType(), true);
	}

	public FieldInfo(AdaptableField field, AbstractAdapter<?> adapter, Flags flags, Class<?> type, boolean writable)
	{
		this.field = field;
		this.adapter = adapter;
		this.flags = flags;
		this.type = type;
		this.writable = writable;
	}

	public AdaptableField getField()
	{
		return field;
	}

	public String getName()
	{
		return field.name();
	}

	public AbstractAdapter<?> getAdapter()
	{
		return adapter;
	}

	public Flags getFlags()
	{
		return flags;
	}

	public Class<?> getType()
	{
		return type;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (this.enabled != enabled)
		{
			this.enabled = enabled;
			adapter.update();
		}
	}

	/** @return false where the value cannot be edited (read-only flag or no setter) */
	public boolean isEditable()
	{
		return writable && !flags.has(Flags.Flag.GUI_READONLY);
	}

	public Object get()
	{
		return adapter.get();
	}

	public Object get(Flags.Flag flag)
	{
		return flags.get(flag);
	}

	public void set(Flags.Flag flag, Object data)
	{
		flags.set(flag, data);
	}

	/** Tells the adapter's updaters. */
	public void update()
	{
		adapter.update();
	}

	/**
	 * Writes v (converted to the field's type) when it differs from the current value, then tells the updaters.
	 * @return true if the value was written
	 */
	@SuppressWarnings("unchecked")
	public boolean trySet(Object v)
	{
		Object value = convert(v, type);
		boolean differs = !Objects.deepEquals(value, adapter.get());
		boolean written = false;
		adapter.depth++;
		try
		{
			if (differs && writable)
			{
				((AbstractAdapter<Object>) adapter).set(value);
				written = true;
			}
		}
		finally
		{
			adapter.depth--;
		}
		if (adapter.depth == 0)
			adapter.update();
		return written;
	}

	/** Converts numbers between number types, and text to numbers, booleans and enum constants. */
	public static Object convert(Object v, Class<?> type)
	{
		if (v == null || type == null || type.isInstance(v))
			return v;
		Class<?> t = wrap(type);
		if (Number.class.isAssignableFrom(t) && (v instanceof Number || v instanceof String))
		{
			Number n = v instanceof Number ? (Number) v : Double.valueOf(((String) v).trim());
			if (t == Double.class)
				return n.doubleValue();
			if (t == Float.class)
				return n.floatValue();
			if (t == Long.class)
				return n.longValue();
			if (t == Integer.class)
				return n.intValue();
			if (t == Short.class)
				return n.shortValue();
			if (t == Byte.class)
				return n.byteValue();
		}
		if (t == Boolean.class && v instanceof String)
			return Boolean.valueOf(((String) v).trim());
		if (t == String.class)
			return v.toString();
		if (t.isEnum())
			for (Object c : t.getEnumConstants())
				if (((Enum<?>) c).name().equals(v.toString()) || c.toString().equals(v.toString()))
					return c;
		return v;
	}

	static Class<?> wrap(Class<?> c)
	{
		if (!c.isPrimitive())
			return c;
		if (c == double.class)
			return Double.class;
		if (c == float.class)
			return Float.class;
		if (c == int.class)
			return Integer.class;
		if (c == long.class)
			return Long.class;
		if (c == boolean.class)
			return Boolean.class;
		if (c == short.class)
			return Short.class;
		if (c == byte.class)
			return Byte.class;
		if (c == char.class)
			return Character.class;
		return Void.class;
	}
}
