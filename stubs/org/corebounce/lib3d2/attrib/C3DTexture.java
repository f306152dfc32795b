// Stand-in for the host's org.corebounce.lib3d2.attrib.C3DTexture: plain texture attribute node (keeps its frame; no GL upload).
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;
import org.corebounce.video.Frame;

public class C3DTexture extends C3DINode
{
	public enum WrapMode
	{
		CLAMP_TO_EDGE
	}

	public enum FilterMode
	{
		NEAREST, LINEAR, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR
	}

	private boolean enabled = true;
	private Frame frame;

	public C3DTexture(WrapMode wrapMode)
	{
		super("texture");
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setTexture(Frame frame)
	{
		this.frame = frame;
	}

	public void setTexture(Frame frame, FilterMode min, FilterMode mag)
	{
		this.frame = frame;
	}

	public Frame getFrame()
	{
		return frame;
	}
}
