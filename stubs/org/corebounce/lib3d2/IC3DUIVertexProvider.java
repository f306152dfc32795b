// Stand-in for the host's org.corebounce.lib3d2.IC3DUIVertexProvider: working replacement (vertices for the move/resize gizmo).
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.trans.C3DOrigin;

public interface IC3DUIVertexProvider
{
	int getVertexCount();

	/** Writes getVertexCount() xyz triples in render coordinates from pos. */
	void copyVertices(float[] floats, int pos);

	/** Writes getVertexCount() xyz triples in world coordinates from pos. */
	void copyVertices(double[] doubles, int pos, C3DOrigin<?> origin);

	/** Takes edited xyz triples (render coordinates) from pos. */
	void updateVertices(float[] floats, int pos);

	void relocate(double dx, double dy, double dz);
}
