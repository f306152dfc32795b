// Stand-in for the host's org.corebounce.math.LinearInterpolation: working replacement (lerp).
package org.corebounce.math;

public final class LinearInterpolation
{
	/** a + t (b - a) */
	public static float interpolate(float a, float b, float t)
	{
		return a + t * (b - a);
	}
}
