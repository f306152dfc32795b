// Stand-in for the host's org.corebounce.math.Matrix4x4: working replacement (double 4x4 matrix, mRC = row R, column C).
package org.corebounce.math;

public class Matrix4x4
{
	public double m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

	/** From 16 values in column-major (OpenGL) order. */
	public Matrix4x4(double[] colMajor)
	{
		double[] a = colMajor;
		m00 = a[0]; m10 = a[1]; m20 = a[2]; m30 = a[3];
		m01 = a[4]; m11 = a[5]; m21 = a[6]; m31 = a[7];
		m02 = a[8]; m12 = a[9]; m22 = a[10]; m32 = a[11];
		m03 = a[12]; m13 = a[13]; m23 = a[14]; m33 = a[15];
	}

	/** this = this * scale(x, y, z) */
	public void scale(double x, double y, double z)
	{
		m00 *= x; m10 *= x; m20 *= x; m30 *= x;
		m01 *= y; m11 *= y; m21 *= y; m31 *= y;
		m02 *= z; m12 *= z; m22 *= z; m32 *= z;
	}

	/** this * v, into result (a new vector when null). */
	public Vector4D multiply4v(Vector4D v, Vector4D result)
	{
		double x = v.x(), y = v.y(), z = v.z(), w = v.w();
		if (result == null)
			result = new Vector4D(0, 0, 0, 0);
		return result.set(m00 * x + m01 * y + m02 * z + m03 * w, m10 * x + m11 * y + m12 * z + m13 * w,
				m20 * x + m21 * y + m22 * z + m23 * w, m30 * x + m31 * y + m32 * z + m33 * w);
	}
}
