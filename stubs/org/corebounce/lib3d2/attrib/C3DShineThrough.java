// Stand-in for the host's org.corebounce.lib3d2.attrib.C3DShineThrough: plain (a shine-through over its children; nothing is drawn).
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

public class C3DShineThrough extends C3DINode
{
	public C3DShineThrough(float strength)
	{
		super("shineThrough");
	}
}
