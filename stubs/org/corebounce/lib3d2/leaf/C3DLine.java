// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DLine: plain (keeps colour and end points; nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DLine extends C3DNode
{
	private final C3DColor color;
	private Vector3Df from, to;

	public C3DLine(C3DColor color)
	{
		super("line");
		this.color = color;
	}

	public void set(Vector3Df from, Vector3Df to)
	{
		this.from = from;
		this.to = to;
	}
}
