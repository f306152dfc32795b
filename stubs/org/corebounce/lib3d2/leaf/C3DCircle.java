// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DCircle: plain (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DCircle extends C3DNode
{
	public C3DCircle(String name)
	{
		super(name);
	}

	public void setColor(C3DColor lineColor, C3DColor fillColor)
	{
	}

	public void setNumSegments(int segments)
	{
	}

	public void setParams(float radius, Vector3Df center, Vector3Df normal)
	{
	}

	public void setInnerRadius(float innerRadius)
	{
	}
}
