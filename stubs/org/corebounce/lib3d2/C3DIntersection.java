// Stand-in for the host's org.corebounce.lib3d2.C3DIntersection: working replacement (ray / box test).
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public final class C3DIntersection
{
	/** Slab test: does the ray origin + t ray, t >= 0, meet the box? False for a null or empty box. */
	public static boolean intersectsRayBBox(C3DBoundingBox box, Vector3Df origin, Vector3Df ray)
	{
		if (box == null || !box.isValid())
			return false;
		float[] min = { box.getMinX(), box.getMinY(), box.getMinZ() }, max = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		double t0 = 0, t1 = Double.POSITIVE_INFINITY;
		for (int a = 0; a < 3; a++)
		{
			double o = origin.c[a], d = ray.c[a];
			if (d == 0)
			{
				if (o < min[a] || o > max[a])
					return false;
				continue;
			}
			double ta = (min[a] - o) / d, tb = (max[a] - o) / d;
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
			if (t0 > t1)
				return false;
		}
		return true;
	}
}
