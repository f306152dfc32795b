// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DArrowHead: plain (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;

public class C3DArrowHead extends C3DNode
{
	public C3DArrowHead(C3DColor color, float length, float radius, int segments)
	{
		super("arrowHead");
	}
}
