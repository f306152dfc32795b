// Stand-in for the host's com.talmetra.cga.ScriptInterfaceCGA: working replacement (argument checks and expansion of script object arguments).
package com.talmetra.cga;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;

public final class ScriptInterfaceCGA
{
	/** Fails unless value is one object (not null, not a list or array). */
	public static void requireScalar(Object value, String name) throws ExecutionException
	{
		if (value == null)
			throw new ExecutionException("Argument '" + name + "' must not be None.");
		if (value instanceof Iterable<?> || value.getClass().isArray())
			throw new ExecutionException("Argument '" + name + "' must be a single object, not a list.");
	}

	/** The objects of a script argument: an object, or lists/arrays of them (nested lists flattened), in order. */
	public static List<Object> expandAll(Object objects)
	{
		List<Object> r = new ArrayList<>();
		expand(objects, r);
		return r;
	}

	/** expandAll without repeats. */
	public static Set<Object> expandToSet(Object objects)
	{
		return new LinkedHashSet<>(expandAll(objects));
	}

	private static void expand(Object o, List<Object> into)
	{
		if (o == null)
			return;
		if (o instanceof Iterable<?>)
			for (Object e : (Iterable<?>) o)
				expand(e, into);
		else if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive())
			for (int i = 0; i < Array.getLength(o); i++)
				expand(Array.get(o, i), into);
		else
			into.add(o);
	}
}
