// Stand-in for the host's org.corebounce.lib3d2.trans.C3DTransRotXYZScale: working replacement (T * Rx * Ry * Rz * S of its children, angles in degrees).
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DTransRotXYZScale extends C3DINode
{
	private Vector3Df t = new Vector3Df(0, 0, 0), s = new Vector3Df(1, 1, 1);
	private float rx, ry, rz;

	public C3DTransRotXYZScale(C3DNode... children)
	{
		super("transRotXYZScale", children);
	}

	public void t(Vector3Df t)
	{
		this.t = t;
	}

	public void r(float x, float y, float z)
	{
		rx = x;
		ry = y;
		rz = z;
	}

	public void s(Vector3Df s)
	{
		this.s = s;
	}

	@Override
	protected float[] transform()
	{
		double a = Math.toRadians(rx), b = Math.toRadians(ry), c = Math.toRadians(rz);
		float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
		float cc = (float) Math.cos(c), sc = (float) Math.sin(c);
		// rows of R = Rx * Ry * Rz
		float[][] r = {
			{ cb * cc, -cb * sc, sb },
			{ sa * sb * cc + ca * sc, -sa * sb * sc + ca * cc, -sa * cb },
			{ -ca * sb * cc + sa * sc, ca * sb * sc + sa * cc, ca * cb } };
		float[] m = new float[16];
		for (int col = 0; col < 3; col++)
			for (int row = 0; row < 3; row++)
				m[col * 4 + row] = r[row][col] * s.c[col];
		m[12] = t.x();
		m[13] = t.y();
		m[14] = t.z();
		m[15] = 1;
		return m;
	}
}
