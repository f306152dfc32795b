// Stand-in for the host's org.corebounce.math.Vector3Df: working replacement (float 3-vector).
package org.corebounce.math;

public class Vector3Df
{
	public static final Vector3Df ZERO = new Vector3Df(0, 0, 0);
	public static final Vector3Df ONE = new Vector3Df(1, 1, 1);
	public static final Vector3Df Y = new Vector3Df(0, 1, 0);

	public final float[] c = new float[3];

	public Vector3Df()
	{
	}

	public Vector3Df(float x, float y, float z)
	{
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public Vector3Df(double x, double y, double z)
	{
		this((float) x, (float) y, (float) z);
	}

	public Vector3Df set(float x, float y, float z)
	{
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	public Vector3Df set(Vector3Df o)
	{
		return set(o.c[0], o.c[1], o.c[2]);
	}

	public float x() { return c[0]; }
	public float y() { return c[1]; }
	public float z() { return c[2]; }
	public void y(float v) { c[1] = v; }

	public Vector3Df vec()
	{
		return new Vector3Df(c[0], c[1], c[2]);
	}

	public Vector3Df add(Vector3Df o) { return vec().addEq(o); }
	public Vector3Df sub(Vector3Df o) { return vec().subEq(o); }
	public Vector3Df mul(float s) { return new Vector3Df(c[0] * s, c[1] * s, c[2] * s); }
	public Vector3Df div(Vector3Df o) { return new Vector3Df(c[0] / o.c[0], c[1] / o.c[1], c[2] / o.c[2]); }

	public Vector3Df negate() { return mul(-1); }

	public Vector3Df addEq(float x, float y, float z) { return set(c[0] + x, c[1] + y, c[2] + z); }
	public Vector3Df mulEq(float s) { return set(c[0] * s, c[1] * s, c[2] * s); }
	public Vector3Df divEq(Vector3Df o) { return set(c[0] / o.c[0], c[1] / o.c[1], c[2] / o.c[2]); }

	public Vector3Df addEq(Vector3Df o)
	{
		c[0] += o.c[0];
		c[1] += o.c[1];
		c[2] += o.c[2];
		return this;
	}

	public Vector3Df subEq(Vector3Df o)
	{
		c[0] -= o.c[0];
		c[1] -= o.c[1];
		c[2] -= o.c[2];
		return this;
	}

	public Vector3Df mulEq(Vector3Df o)
	{
		c[0] *= o.c[0];
		c[1] *= o.c[1];
		c[2] *= o.c[2];
		return this;
	}

	public float dot(Vector3Df o) { return c[0] * o.c[0] + c[1] * o.c[1] + c[2] * o.c[2]; }
	public float lengthSquared() { return dot(this); }
	public float length() { return (float) Math.sqrt(dot(this)); }

	/** Makes this of length 1 (a zero vector stays). */
	public Vector3Df normalize()
	{
		float l = length();
		return l == 0 ? this : mulEq(1f / l);
	}

	public Vector3Df normalized()
	{
		return vec().normalize();
	}

	public Vector3D toVector3D() { return new Vector3D(c[0], c[1], c[2]); }

	@Override
	public String toString()
	{
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
