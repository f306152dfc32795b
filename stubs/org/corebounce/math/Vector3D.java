// Stand-in for the host's org.corebounce.math.Vector3D: working replacement (double 3-vector).
package org.corebounce.math;

public class Vector3D
{
	public static final Vector3D ZERO = new Vector3D();

	public final double[] c = new double[3];

	public Vector3D()
	{
	}

	public Vector3D(double x, double y, double z)
	{
		set(x, y, z);
	}

	public double x() { return c[0]; }
	public double y() { return c[1]; }
	public double z() { return c[2]; }

	public Vector3D set(double x, double y, double z)
	{
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	public Vector3D add(Vector3D o) { return new Vector3D(c[0] + o.c[0], c[1] + o.c[1], c[2] + o.c[2]); }
	public Vector3D sub(Vector3D o) { return new Vector3D(c[0] - o.c[0], c[1] - o.c[1], c[2] - o.c[2]); }
	public Vector3D mul(double s) { return new Vector3D(c[0] * s, c[1] * s, c[2] * s); }
	public double dot(Vector3D o) { return c[0] * o.c[0] + c[1] * o.c[1] + c[2] * o.c[2]; }
	public double length() { return Math.sqrt(dot(this)); }

	public Vector3D normalized()
	{
		double l = length();
		return l == 0 ? new Vector3D(c[0], c[1], c[2]) : mul(1 / l);
	}

	public Vector3Df toVector3Df() { return new Vector3Df((float) c[0], (float) c[1], (float) c[2]); }

	@Override
	public String toString()
	{
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
