// Stand-in for the host's org.corebounce.lib3d2.attrib.C3DTexture: plain texture attribute node (keeps its frame, filters and wrap mode; no GL upload).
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

	private final WrapMode wrapMode;
	private boolean enabled = true;
	private Frame frame;
	private FilterMode min = FilterMode.LINEAR, mag = FilterMode.LINEAR;

	public C3DTexture(WrapMode wrapMode)
	{
		super("texture");
		this.wrapMode = wrapMode;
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
		this.min = min;
		this.mag = mag;
	}

	public Frame getFrame()
	{
		return frame;
	}

	public WrapMode getWrapMode()
	{
		return wrapMode;
	}

	public FilterMode getMinFilter()
	{
		return min;
	}

	public FilterMode getMagFilter()
	{
		return mag;
	}
}
