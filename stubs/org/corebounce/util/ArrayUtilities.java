// Stand-in for the host's org.corebounce.util.ArrayUtilities: working replacement.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Objects;

public final class ArrayUtilities
{
	/** Element i of any array (primitive elements boxed). */
	public static Object get(Object array, int i)
	{
		return Array.get(array, i);
	}

	public static <T> boolean containsEquals(T[] array, T value)
	{
		if (array != null)
			for (T t : array)
				if (Objects.equals(t, value))
					return true;
		return false;
	}
}
