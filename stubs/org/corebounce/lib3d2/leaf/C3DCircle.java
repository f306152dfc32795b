// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DCircle: plain (keeps colours, radii, centre, normal and segments; nothing is drawn).
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DCircle extends C3DNode
{
	private C3DColor lineColor, fillColor;
	private int segments;
	private float radius, innerRadius;
	private Vector3Df center, normal;

	public C3DCircle(String name)
	{
		super(name);
	}

	public void setColor(C3DColor lineColor, C3DColor fillColor)
	{
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	public void setNumSegments(int segments)
	{
		this.segments = segments;
	}

	public void setParams(float radius, Vector3Df center, Vector3Df normal)
	{
		this.radius = radius;
		this.center = center;
		this.normal = normal;
	}

	public void setInnerRadius(float innerRadius)
	{
		this.innerRadius = innerRadius;
	}
}
