// Stand-in for the host's org.corebounce.ui.hid.UIProjection: working replacement (a point projected to the viewport).
package org.corebounce.ui.hid;

public final class UIProjection
{
	private final UIVector screenPos;
	private final float depth;

	public UIProjection(UIVector screenPos, float depth)
	{
		this.screenPos = screenPos;
		this.depth = depth;
	}

	public UIVector getScreenPos()
	{
		return screenPos;
	}

	@Override
	public String toString()
	{
		return screenPos + " depth " + depth;
	}
}
