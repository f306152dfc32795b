// Stand-in for the host's org.corebounce.adapters.AdaptableHelper: working replacement (reflection on @AdaptableField members).
package org.corebounce.adapters;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;

/** Finds the @AdaptableField fields and getter/setter pairs of an object and keeps their FieldInfos. */
public class AdaptableHelper
{
	private final Map<String, FieldInfo> infos = new LinkedHashMap<>();
	private String label;
	private final StringAdapter labelAdapter = new StringAdapter(() -> label, l -> label = l);

	public AdaptableHelper(Object owner)
	{
		this.label = owner.getClass().getSimpleName();
		scan(owner);
	}

	public AbstractAdapter<String> getLabelAdapter()
	{
		return labelAdapter;
	}

	public String getLabel()
	{
		return labelAdapter.get();
	}

	public FieldInfo getFieldInfo(String name)
	{
		return infos.get(name);
	}

	/** @return the fields ordered by prefix (stable for equal prefixes) */
	public FieldInfo[] getFieldInfos()
	{
		List<FieldInfo> l = new ArrayList<>(infos.values());
		l.sort(Comparator.comparing((FieldInfo f) -> f.getField().prefix()));
		return l.toArray(new FieldInfo[0]);
	}

	public void updateAll()
	{
		for (FieldInfo f : getFieldInfos())
			f.update();
	}

	public void setEnabled(String name, boolean on)
	{
		FieldInfo f = infos.get(name);
		if (f != null)
			f.setEnabled(on);
	}

	/** Adds a field sharing another object's adapter (its value and updaters). */
	public FieldInfo add(AdaptableField field, AbstractAdapter<?> adapter, Flags flags)
	{
		FieldInfo f = new FieldInfo(field, adapter, flags);
		infos.put(field.name(), f);
		return f;
	}

	/** Adds the fields of a nested object (e.g. metadata) as a group named groupName; owner is the object holding it. */
	public void add(Object nested, Object owner, String groupName, Flags.Style style)
	{
		scan(nested);
	}

	private void scan(Object obj)
	{
		Map<String, AdaptableField> annotations = new LinkedHashMap<>();
		Map<String, AccessibleObject> getters = new LinkedHashMap<>(), setters = new LinkedHashMap<>();
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				AdaptableField a = f.getAnnotation(AdaptableField.class);
				if (a == null)
					continue;
				getters.putIfAbsent(a.name(), f);
				setters.putIfAbsent(a.name(), f);
				annotations.putIfAbsent(a.name(), a);
			}
			for (Method m : c.getDeclaredMethods())
			{
				AdaptableField a = m.getAnnotation(AdaptableField.class);
				if (a == null || m.isBridge())
					continue;
				if (m.getParameterCount() == 0 && m.getReturnType() != void.class)
				{
					if (getters.putIfAbsent(a.name(), m) == null)
						annotations.put(a.name(), a); // the getter's annotation carries prefix, flags, limits
				}
				else if (m.getParameterCount() == 1)
				{
					setters.putIfAbsent(a.name(), m);
					annotations.putIfAbsent(a.name(), a);
				}
			}
		}
		for (Map.Entry<String, AdaptableField> e : annotations.entrySet())
		{
			AccessibleObject g = getters.get(e.getKey()), s = setters.get(e.getKey());
			if (g == null)
				continue;
			g.setAccessible(true);
			if (s != null)
				s.setAccessible(true);
			Class<?> type = g instanceof Field ? ((Field) g).getType() : ((Method) g).getReturnType();
			AbstractAdapter<?> adapter = type == String.class
				? new StringAdapter(() -> (String) read(obj, g), v -> write(obj, s, v))
				: new ValueAdapter<Object>(type, () -> read(obj, g), v -> write(obj, s, v));
			infos.put(e.getKey(), new FieldInfo(e.getValue(), adapter, new Flags(e.getValue().flags()), type, s != null));
		}
	}

	private static Object read(Object obj, AccessibleObject g)
	{
		try
		{
			return g instanceof Field ? ((Field) g).get(obj) : ((Method) g).invoke(obj);
		}
		catch (InvocationTargetException e)
		{
			throw rethrow(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void write(Object obj, AccessibleObject s, Object v)
	{
		if (s == null)
			throw new UnsupportedOperationException("read-only field");
		try
		{
			if (s instanceof Field)
				((Field) s).set(obj, v);
			else
				((Method) s).invoke(obj, v);
		}
		catch (InvocationTargetException e)
		{
			throw rethrow(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable t)
	{
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		return new IllegalStateException(t);
	}

	/** Reads and writes a value of the given type through a getter and a setter. */
	static class ValueAdapter<T> extends AbstractAdapter<T>
	{
		private final Class<?> type;
		private final java.util.function.Supplier<T> getter;
		private final java.util.function.Consumer<T> setter;

		ValueAdapter(Class<?> type, java.util.function.Supplier<T> getter, java.util.function.Consumer<T> setter)
		{
			this.type = type;
			this.getter = getter;
			this.setter = setter;
		}

		@Override
		public T get()
		{
			return getter.get();
		}

		@Override
		public void set(T value)
		{
			setter.accept(value);
		}

		@Override
		public Class<?> getValueType()
		{
			return type;
		}
	}
}
