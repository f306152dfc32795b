// Stand-in for the host's org.corebounce.lib3d2.attrib.C3DHeadlightNode: plain (a head light over its children; no lighting is done).
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;

public class C3DHeadlightNode extends C3DINode
{
	public C3DHeadlightNode(C3DColor color, C3DNode... children)
	{
		super("headlight", children);
	}
}
