// Stand-in for the host's org.corebounce.lib3d2.C3DBoundingBox: working replacement (axis-aligned box).
package org.corebounce.lib3d2;

import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public class C3DBoundingBox
{
	private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
	private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

	/** An empty (invalid) box. */
	public C3DBoundingBox()
	{
	}

	public C3DBoundingBox(C3DBoundingBox other)
	{
		minX = other.minX;
		minY = other.minY;
		minZ = other.minZ;
		maxX = other.maxX;
		maxY = other.maxY;
		maxZ = other.maxZ;
	}

	public void add(float x, float y, float z)
	{
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
		maxZ = Math.max(maxZ, z);
	}

	public boolean isValid()
	{
		return minX <= maxX && minY <= maxY && minZ <= maxZ;
	}

	/** Replaces this box by the bounds of its eight corners transformed by m. */
	public void multiply(Matrix4x4f m)
	{
		multiply(m.toArrayColumnFirst(null));
	}

	/** The same for a column-major 4x4 matrix. */
	void multiply(float[] a)
	{
		if (!isValid())
			return;
		float[] xs = { minX, maxX }, ys = { minY, maxY }, zs = { minZ, maxZ };
		C3DBoundingBox r = new C3DBoundingBox();
		for (float x : xs)
			for (float y : ys)
				for (float z : zs)
					r.add(a[0] * x + a[4] * y + a[8] * z + a[12], a[1] * x + a[5] * y + a[9] * z + a[13], a[2] * x + a[6] * y + a[10] * z + a[14]);
		minX = r.minX;
		minY = r.minY;
		minZ = r.minZ;
		maxX = r.maxX;
		maxY = r.maxY;
		maxZ = r.maxZ;
	}

	public float getMinX() { return minX; }
	public float getMinY() { return minY; }
	public float getMinZ() { return minZ; }
	public float getMaxX() { return maxX; }
	public float getMaxY() { return maxY; }
	public float getMaxZ() { return maxZ; }
	public float getExtentX() { return maxX - minX; }
	public float getExtentZ() { return maxZ - minZ; }
	public float getCenterX() { return (minX + maxX) / 2; }
	public float getCenterZ() { return (minZ + maxZ) / 2; }

	public Vector3Df getCenter()
	{
		return new Vector3Df(getCenterX(), (minY + maxY) / 2, getCenterZ());
	}

	@Override
	public String toString()
	{
		return "[" + minX + ", " + minY + ", " + minZ + " .. " + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
