// Stand-in for the host's org.corebounce.util.NumberUtilities: working replacement.
package org.corebounce.util;

public final class NumberUtilities
{
	public static Double valueOf(double v)
	{
		return Double.valueOf(v);
	}
}
