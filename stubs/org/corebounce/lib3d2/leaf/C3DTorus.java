// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DTorus: plain (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DNode;

public class C3DTorus extends C3DNode
{
	public C3DTorus(String name, float size)
	{
		super(name);
	}

	public void setNumSegments(int pipeSegments, int ringSegments)
	{
	}
}
