// Stand-in for the host's org.corebounce.lib3d2.trans.C3DTransScale: working replacement (translation and scale of its children, applied to the model-view stack and to bounds).
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;

public class C3DTransScale extends C3DINode
{
	private float tx, ty, tz, sx = 1, sy = 1, sz = 1;

	public C3DTransScale(C3DNode... children)
	{
		super("transScale", children);
	}

	public float tx() { return tx; }
	public float ty() { return ty; }
	public float tz() { return tz; }
	public void tx(float v) { tx = v; }
	public void ty(float v) { ty = v; }
	public void tz(float v) { tz = v; }
	public void sx(float v) { sx = v; }
	public void sy(float v) { sy = v; }
	public void sz(float v) { sz = v; }

	public void setTrans(float x, float y, float z)
	{
		tx = x;
		ty = y;
		tz = z;
	}

	public void setScale(float x, float y, float z)
	{
		sx = x;
		sy = y;
		sz = z;
	}

	@Override
	protected float[] transform()
	{
		return new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, tx, ty, tz, 1 };
	}
}
