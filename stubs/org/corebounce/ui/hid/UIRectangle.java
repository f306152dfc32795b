// Stand-in for the host's org.corebounce.ui.hid.UIRectangle: working replacement (the viewport rectangle, GL pixels).
package org.corebounce.ui.hid;

import org.corebounce.math.Rectangle2f;

public final class UIRectangle
{
	private final Rectangle2f gl;

	public UIRectangle(float x, float y, float width, float height)
	{
		gl = new Rectangle2f(x, y, width, height);
	}

	public Rectangle2f getGL()
	{
		return gl;
	}

	public UIVector getSize()
	{
		return UIVector.fromGL(gl.width, gl.height);
	}
}
