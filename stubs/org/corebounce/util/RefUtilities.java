// Stand-in for the host's org.corebounce.util.RefUtilities: working replacement.
package org.corebounce.util;

public final class RefUtilities
{
	public static boolean emptyOrNull(String s)
	{
		return s == null || s.isEmpty();
	}
}
