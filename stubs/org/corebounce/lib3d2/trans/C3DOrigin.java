// Stand-in for the host's org.corebounce.lib3d2.trans.C3DOrigin: working replacement (world <-> render coordinates: render = world - offset; zero offset unless set).
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

public class C3DOrigin<T>
{
	public static final C3DOrigin<?> ZERO = new C3DOrigin<>(0, 0, 0);

	/** Render coordinates are floats round the origin: a box wider than this (m) loses centimetre precision at its edges. */
	private static final double MAX_RENDER_EXTENT = 1_000_000;

	private double ox, oy, oz;

	public C3DOrigin(double x, double y, double z)
	{
		setOffset(x, y, z);
	}

	/** Start-only (and the scene's origin adjustment): the world position of the render origin. */
	public void setOffset(double x, double y, double z)
	{
		if (this == ZERO)
			throw new UnsupportedOperationException("C3DOrigin.ZERO is fixed");
		ox = x;
		oy = y;
		oz = z;
	}

	public Vector3D getOffset()
	{
		return new Vector3D(ox, oy, oz);
	}

	public float wc2renderX(double x)
	{
		return (float) (x - ox);
	}

	public float wc2renderY(double y)
	{
		return (float) (y - oy);
	}

	public float wc2renderZ(double z)
	{
		return (float) (z - oz);
	}

	public double render2wcX(float x)
	{
		return x + ox;
	}

	public float render2wcY(float y)
	{
		return (float) (y + oy);
	}

	public double render2wcZ(float z)
	{
		return z + oz;
	}

	public Vector3D render2wc(Vector3Df v)
	{
		return render2wc(v.x(), v.y(), v.z());
	}

	public Vector3D render2wc(float x, float y, float z)
	{
		return new Vector3D(x + ox, y + oy, z + oz);
	}

	/** True if the box is too wide for float render coordinates (wobbling). */
	public static boolean isBBoxTooLarge(C3DBoundingBox box)
	{
		return box.isValid() && Math.max(Math.max(box.getMaxX() - box.getMinX(), box.getMaxY() - box.getMinY()), box.getMaxZ() - box.getMinZ()) > MAX_RENDER_EXTENT;
	}
}
