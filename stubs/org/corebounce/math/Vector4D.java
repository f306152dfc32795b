// Stand-in for the host's org.corebounce.math.Vector4D: working replacement (double 4-vector).
package org.corebounce.math;

public class Vector4D
{
	public final double[] c = new double[4];

	public Vector4D(double x, double y, double z, double w)
	{
		set(x, y, z, w);
	}

	public double x() { return c[0]; }
	public double y() { return c[1]; }
	public double z() { return c[2]; }
	public double w() { return c[3]; }

	public Vector4D set(double x, double y, double z, double w)
	{
		c[0] = x;
		c[1] = y;
		c[2] = z;
		c[3] = w;
		return this;
	}

	public Vector4D mulEq(double s)
	{
		return mulEq(s, s, s, s);
	}

	public Vector4D mulEq(double x, double y, double z, double w)
	{
		return set(c[0] * x, c[1] * y, c[2] * z, c[3] * w);
	}

	public Vector4D addEq(double x, double y, double z, double w)
	{
		return set(c[0] + x, c[1] + y, c[2] + z, c[3] + w);
	}
}
