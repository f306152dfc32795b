// Stand-in for the host's org.corebounce.math.Matrix4x4f: working replacement (float 4x4 matrix, column-major storage).
package org.corebounce.math;

public class Matrix4x4f
{
	/** m[col * 4 + row] */
	private final float[] m = new float[16];

	/** A new identity matrix. */
	public Matrix4x4f()
	{
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	public static Matrix4x4f identity()
	{
		return new Matrix4x4f();
	}

	/** Makes this a translation matrix. */
	public void setTranslate(float x, float y, float z)
	{
		java.util.Arrays.fill(m, 0);
		m[0] = m[5] = m[10] = m[15] = 1;
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	/** this = this * scale(x, y, z); tmp is scratch space of the caller (unused here). */
	public void scale(float x, float y, float z, Matrix4x4f tmp)
	{
		for (int r = 0; r < 4; r++)
		{
			m[r] *= x;
			m[4 + r] *= y;
			m[8 + r] *= z;
		}
	}

	public float[] toArrayColumnFirst(float[] result)
	{
		if (result == null)
			result = new float[16];
		System.arraycopy(m, 0, result, 0, 16);
		return result;
	}
}
