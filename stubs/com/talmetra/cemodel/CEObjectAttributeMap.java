// Stand-in for the host's com.talmetra.cemodel.CEObjectAttributeMap: working replacement (typed object attributes and arrays per object UUID and sub-object id).
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;

/**
 * Object attributes: per object (UUID, sub-object id) a map of names to a Boolean, Double or String, or to an array of
 * one of these (read back as boolean[], double[] or String[]). An attribute's source is kept as the attribute
 * "name.src" holding the source's UUID as text: OBJECT_UUID, USER_UUID, SHAPE_UUID or a layer's UUID.
 */
public class CEObjectAttributeMap
{
	public static final UUID OBJECT_UUID = new UUID(0L, 1L);
	public static final UUID USER_UUID = new UUID(0L, 2L);
	public static final UUID SHAPE_UUID = new UUID(0L, 3L);
	static final String SOURCE_SUFFIX = ".src";

	private record Key(UUID uuid, int subObjId)
	{
	}

	/** An array attribute being built or held (items by index; gaps read as the type's default). */
	private static final class Arr extends ArrayList<Object>
	{
	}

	private final Map<Key, Map<String, Object>> values = new LinkedHashMap<>();
	/** The objects written, so that copies tell the model about the object itself. */
	private final Map<Key, IAttributeObject> objects = new LinkedHashMap<>();
	private final CEModel owner;

	public CEObjectAttributeMap()
	{
		this(null);
	}

	CEObjectAttributeMap(CEModel owner)
	{
		this.owner = owner;
	}

	private static Key key(IAttributeObject o)
	{
		return new Key(o.getUUID(), o.getSubObjId());
	}

	// --- reading

	/** Adds the attribute names of the object to names; @return names */
	public synchronized Set<String> getNames(UUID uuid, int subObjId, Set<String> names)
	{
		Map<String, Object> m = values.get(new Key(uuid, subObjId));
		if (m != null)
			names.addAll(m.keySet());
		return names;
	}

	/** The value (Boolean, Double, String, or boolean[]/double[]/String[] for arrays), or null. */
	public synchronized Object get(IAttributeObject object, String name)
	{
		return export(raw(key(object), name));
	}

	/** The float value, or NaN if there is none. */
	public synchronized double getFloatVal(IAttributeObject object, String name)
	{
		Object v = raw(key(object), name);
		return v instanceof Double ? (Double) v : Double.NaN;
	}

	/** True if the object has a scalar value of that type (FLOAT) under name. */
	public synchronized boolean hasValue(CGABackendInfo.SimpleType type, IAttributeObject object, String name)
	{
		return raw(key(object), name) instanceof Double;
	}

	private Object raw(Key k, String name)
	{
		Map<String, Object> m = values.get(k);
		return m == null ? null : m.get(name);
	}

	private static Object export(Object v)
	{
		if (!(v instanceof Arr))
			return v;
		Arr a = (Arr) v;
		boolean allBool = true, allNum = true;
		for (Object o : a)
		{
			allBool &= o == null || o instanceof Boolean;
			allNum &= o == null || o instanceof Double;
		}
		if (allBool && !a.isEmpty() && a.stream().anyMatch(o -> o != null))
		{
			boolean[] r = new boolean[a.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = a.get(i) != null && (Boolean) a.get(i);
			return r;
		}
		if (allNum)
		{
			double[] r = new double[a.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = a.get(i) == null ? 0 : (Double) a.get(i);
			return r;
		}
		String[] r = new String[a.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = a.get(i) == null ? "" : a.get(i).toString();
		return r;
	}

	// --- writing

	public void put(IAttributeObject object, String name, boolean value)
	{
		set(object, name, value);
		update(object);
	}

	public void put(IAttributeObject object, String name, double value)
	{
		set(object, name, value);
		update(object);
	}

	public void put(IAttributeObject object, String name, String value)
	{
		set(object, name, value);
		update(object);
	}

	/** Sets a value without telling the model (call update(object) afterwards). */
	public void putNoUpdate(IAttributeObject object, String name, double value)
	{
		set(object, name, value);
	}

	/** Sets an array item without telling the model (call update(object) afterwards). */
	public void putNoUpdate(IAttributeObject object, String name, int index, boolean value)
	{
		setItem(object, name, index, value);
	}

	public void putNoUpdate(IAttributeObject object, String name, int index, double value)
	{
		setItem(object, name, index, value);
	}

	public void putNoUpdate(IAttributeObject object, String name, int index, String value)
	{
		setItem(object, name, index, value);
	}

	public void remove(IAttributeObject object, String name)
	{
		if (unset(key(object), name))
			update(object);
	}

	/** Tells the model's listeners that the object's attributes changed. */
	public void update(IAttributeObject object)
	{
		if (owner != null)
			owner.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, object, this);
	}

	private synchronized void set(IAttributeObject o, String name, Object value)
	{
		Key k = key(o);
		objects.put(k, o);
		values.computeIfAbsent(k, x -> new LinkedHashMap<>()).put(name, value);
	}

	private synchronized void setItem(IAttributeObject o, String name, int index, Object value)
	{
		Key k = key(o);
		objects.put(k, o);
		if (index < 0)
			throw new IndexOutOfBoundsException("array index " + index);
		Map<String, Object> m = values.computeIfAbsent(k, x -> new LinkedHashMap<>());
		Object v = m.get(name);
		Arr a;
		if (v instanceof Arr)
			a = (Arr) v;
		else
			m.put(name, a = new Arr());
		while (a.size() <= index)
			a.add(null);
		a.set(index, value);
	}

	private synchronized boolean unset(Key k, String name)
	{
		Map<String, Object> m = values.get(k);
		if (m == null || !m.containsKey(name))
			return false;
		m.remove(name);
		if (m.isEmpty())
		{
			values.remove(k);
			objects.remove(k);
		}
		return true;
	}

	private synchronized IAttributeObject obj(Key k)
	{
		return objects.get(k);
	}

	private synchronized Map<Key, Map<String, Object>> snapshot()
	{
		Map<Key, Map<String, Object>> r = new LinkedHashMap<>();
		for (Map.Entry<Key, Map<String, Object>> e : values.entrySet())
		{
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> v : e.getValue().entrySet())
			{
				Object o = v.getValue();
				if (o instanceof Arr)
				{
					Arr c = new Arr();
					c.addAll((Arr) o);
					o = c;
				}
				m.put(v.getKey(), o);
			}
			r.put(e.getKey(), m);
		}
		return r;
	}

	// --- between maps

	/** Removes from target every attribute (object and name) this map holds. */
	public void removeFrom(CEObjectAttributeMap target)
	{
		for (Map.Entry<Key, Map<String, Object>> e : snapshot().entrySet())
		{
			boolean changed = false;
			for (String name : e.getValue().keySet())
				changed |= target.unset(e.getKey(), name);
			if (changed)
				target.update(obj(e.getKey()));
		}
	}

	/** Copies every attribute of this map into target (replacing values of the same name). */
	public void copyInto(CEObjectAttributeMap target)
	{
		for (Map.Entry<Key, Map<String, Object>> e : snapshot().entrySet())
		{
			IAttributeObject o = obj(e.getKey());
			for (Map.Entry<String, Object> v : e.getValue().entrySet())
				target.set(o, v.getKey(), v.getValue());
			target.update(o);
		}
	}
}
