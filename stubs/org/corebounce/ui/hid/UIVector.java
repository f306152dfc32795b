// Stand-in for the host's org.corebounce.ui.hid.UIVector: working replacement (a position in the viewport, GL pixels).
package org.corebounce.ui.hid;

import org.corebounce.math.Vector2Df;

/** A viewport position in pixels; C3DContext maps it to and from scene x, z of its top view. */
public final class UIVector
{
	private final Vector2Df gl;

	private UIVector(float x, float y)
	{
		gl = new Vector2Df(x, y);
	}

	public static UIVector fromGL(float x, float y)
	{
		return new UIVector(x, y);
	}

	public Vector2Df getGL()
	{
		return gl;
	}

	@Override
	public String toString()
	{
		return "UIVector" + gl;
	}
}
