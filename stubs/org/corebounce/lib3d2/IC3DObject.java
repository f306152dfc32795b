// Stand-in for the host's org.corebounce.lib3d2.IC3DObject: working replacement (an object of the 3D scene with bounds).
package org.corebounce.lib3d2;

public interface IC3DObject
{
	/** Bounds in render coordinates, or null when there are none. */
	C3DBoundingBox getBoundingBox();
}
