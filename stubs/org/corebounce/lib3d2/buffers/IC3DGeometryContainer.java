// Stand-in for the host's org.corebounce.lib3d2.buffers.IC3DGeometryContainer: plain interface of a mesh (per part: vertex coordinates x,y,z..., vertex indices, vertex counts per face).
package org.corebounce.lib3d2.buffers;

public interface IC3DGeometryContainer
{
	float[][] getVertexAttr();

	int[][] getIndices();

	int[][] getFaces();
}
