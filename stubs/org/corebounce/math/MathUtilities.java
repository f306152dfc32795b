// Stand-in for the host's org.corebounce.math.MathUtilities: working replacement (clamping).
package org.corebounce.math;

public final class MathUtilities
{
	public static int clamp(int min, int max, int v)
	{
		return v < min ? min : v > max ? max : v;
	}

	public static float clamp(float min, float max, float v)
	{
		return v < min ? min : v > max ? max : v;
	}
}
