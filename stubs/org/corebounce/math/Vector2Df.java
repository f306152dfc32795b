// Stand-in for the host's org.corebounce.math.Vector2Df: working replacement (float 2-vector).
package org.corebounce.math;

public class Vector2Df
{
	public final float[] c = new float[2];

	public Vector2Df(float x, float y)
	{
		c[0] = x;
		c[1] = y;
	}

	public float x() { return c[0]; }
	public float y() { return c[1]; }

	public Vector2Df mul(Vector2Df o) { return new Vector2Df(c[0] * o.c[0], c[1] * o.c[1]); }

	public float distanceSquared(Vector2Df o)
	{
		float dx = c[0] - o.c[0], dy = c[1] - o.c[1];
		return dx * dx + dy * dy;
	}

	@Override
	public String toString()
	{
		return "(" + c[0] + ", " + c[1] + ")";
	}
}
