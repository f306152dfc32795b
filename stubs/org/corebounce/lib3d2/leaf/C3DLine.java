// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DLine: plain (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DLine extends C3DNode
{
	public C3DLine(C3DColor color)
	{
		super("line");
	}

	public void set(Vector3Df from, Vector3Df to)
	{
	}
}
