// Stand-in for the host's org.corebounce.lib3d2.buffers.C3DGeometry: plain (a geometry container that also has face normals).
package org.corebounce.lib3d2.buffers;

import org.corebounce.math.Vector3Df;

public abstract class C3DGeometry implements IC3DGeometryContainer
{
	public abstract Vector3Df[] getNormals();
}
