// Stand-in for the host's org.corebounce.lib3d2.IntersectionInfo: working replacement (result of a pick).
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class IntersectionInfo
{
	/** The object hit, null when none. */
	public Object object;
	/** The hit point in render coordinates. */
	public Vector3Df pos;
	/** Distance from the ray origin. */
	public float distance = Float.POSITIVE_INFINITY;
}
