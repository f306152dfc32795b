// Stand-in for the host's org.corebounce.math.Vector2D: working replacement (double 2-vector).
package org.corebounce.math;

public class Vector2D
{
	public final double[] c = new double[2];

	public Vector2D(double x, double y)
	{
		c[0] = x;
		c[1] = y;
	}
}
