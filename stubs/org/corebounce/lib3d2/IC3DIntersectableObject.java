// Stand-in for the host's org.corebounce.lib3d2.IC3DIntersectableObject: working replacement (picking contract).
package org.corebounce.lib3d2;

import java.util.Collection;

import org.corebounce.math.Vector3Df;

public interface IC3DIntersectableObject extends IC3DObject
{
	enum IntersectionMode
	{
	}

	enum IntersectionModeRay
	{
	}

	class RayIntersectionResult
	{
	}

	boolean getIntersection(C3DContext context, float[] vertices, IntersectionMode mode, Collection<IC3DIntersectableObject> results);

	boolean getRayIntersection(C3DContext context, float[] vertices, IntersectionModeRay mode, Vector3Df rayOrigin, Vector3Df rayDirection,
			RayIntersectionResult result);

	boolean intersectsRay(Vector3Df origin, Vector3Df ray);

	int getFaceCount();

	int getSubObjId();
}
