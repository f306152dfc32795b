// Stand-in for the host's org.corebounce.lib3d2.attrib.C3DShineThrough: plain (keeps the shine-through strength over its children; nothing is drawn).
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

public class C3DShineThrough extends C3DINode
{
	private final float strength;

	public C3DShineThrough(float strength)
	{
		super("shineThrough");
		this.strength = strength;
	}

	public float getStrength()
	{
		return strength;
	}
}
