// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DTorus: plain (keeps size and segment counts; nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DNode;

public class C3DTorus extends C3DNode
{
	private final float size;
	private int pipeSegments, ringSegments;

	public C3DTorus(String name, float size)
	{
		super(name);
		this.size = size;
	}

	public void setNumSegments(int pipeSegments, int ringSegments)
	{
		this.pipeSegments = pipeSegments;
		this.ringSegments = ringSegments;
	}
}
