// Stand-in for the host's org.corebounce.lib3d2.IC3DMutableObject: working replacement (an object that can change its geometry).
package org.corebounce.lib3d2;

import org.corebounce.math.Matrix4x4f;

public interface IC3DMutableObject extends IC3DIntersectableObject
{
	void updateFullBoundingBox();

	Matrix4x4f getBasisTransformation();
}
