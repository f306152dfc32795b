/*
 * Receives grid and stitching geometry and writes it straight into byte buffers behind two GL
 * buffer-object sets: one for triangles and one for lines. Both sets share the same vertex and
 * texture-coordinate buffers. An init method must run before any add call, since it allocates the
 * buffers for the announced counts and creates both handles. Quads are split into two triangles,
 * index counts are read from how far each index buffer has been filled, and dispose releases both
 * handles.
 */
package com.talmetra.ceattribute.terrain;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;

public class RenderableTerrainGeometry implements GridGeometryCreator.IQuadGeometryContainer,
		StitchingGeometryCreator.ITriangleGeometryContainer {

	private C3DBufferObjects triangleBufferObjects;
	private C3DBufferObjects.C3DBufferObjectsHandle triangleBufferObjectsHandle;
	private C3DBufferObjects linesBufferObjects;
	private C3DBufferObjects.C3DBufferObjectsHandle linesBufferObjectsHandle;

	private ByteBuffer bVertices;
	private ByteBuffer bTexcoords;
	private ByteBuffer bTriangleIndices;
	private ByteBuffer bLinesIndices;

	public void dispose(GL4 gl) {

		triangleBufferObjectsHandle.dispose(gl);
		linesBufferObjectsHandle.dispose(gl);
	}

	public C3DBufferObjects.C3DBufferObjectsHandle getTriangleBOHandle() {

		return triangleBufferObjectsHandle;
	}

	public int getTriangleIndicesCount() {

		// Each index is a 4-byte int, so the write position divided by 4 gives the number of
		// indices written so far, not the capacity.
		return bTriangleIndices.position() / 4;
	}

	public C3DBufferObjects.C3DBufferObjectsHandle getLineBOHandle() {

		return linesBufferObjectsHandle;
	}

	public int getLineIndicesCount() {

		return bLinesIndices.position() / 4;
	}

	@Override
	public void initQuadContainer(int vertexCnt, int quadCnt, int lineCnt) {

		// Each quad is stored as two triangles, so the index buffer needs room for twice the quad
		// count.
		initTriangleContainer(vertexCnt, quadCnt * 2, lineCnt);
	}

	@Override
	public void initTriangleContainer(int vertexCnt, int triangleCnt, int lineCnt) {

		// Sizes are in bytes, with 4 per float or int. Writing more than was announced makes the
		// buffer put calls throw BufferOverflowException.
		bVertices = C3DUtilities.newByteBuffer(vertexCnt * 3 * 4); // (float)
		bTexcoords = C3DUtilities.newByteBuffer(vertexCnt * 2 * 4); // (float)
		bTriangleIndices = C3DUtilities.newByteBuffer(triangleCnt * 3 * 4); // (int)
		bLinesIndices = C3DUtilities.newByteBuffer(lineCnt * 4 * 4); // (int)

		triangleBufferObjects = new C3DBufferObjects(
			"terrain",
			new C3DBufferObjects.C3DBufferObject[] {
			new C3DBufferObjects.C3DBufferObject(bVertices, C3DBufferObjects.Type.VERTEX, 3),
			new C3DBufferObjects.C3DBufferObject(bTexcoords, C3DBufferObjects.Type.TEXTURE, 2),
			new C3DBufferObjects.C3DBufferObject(bTriangleIndices, C3DBufferObjects.Type.INDICIES, 1) });

		// The line set shares the triangle set's vertex and texcoord buffers, so line indices
		// address the same vertices.
		linesBufferObjects = new C3DBufferObjects(
			"terrainLines",
			new C3DBufferObjects.C3DBufferObject[] {
			new C3DBufferObjects.C3DBufferObject(bVertices, C3DBufferObjects.Type.VERTEX, 3),
			new C3DBufferObjects.C3DBufferObject(bTexcoords, C3DBufferObjects.Type.TEXTURE, 2),
			new C3DBufferObjects.C3DBufferObject(bLinesIndices, C3DBufferObjects.Type.INDICIES, 1) });

		this.triangleBufferObjectsHandle = triangleBufferObjects.newHandle();
		this.linesBufferObjectsHandle = linesBufferObjects.newHandle();
	}

	@Override
	public void addVertex(float x, float y, float z) {

		bVertices.putFloat(x);
		bVertices.putFloat(y);
		bVertices.putFloat(z);
	}

	@Override
	public void addUV(float x, float y) {

		bTexcoords.putFloat(x);
		bTexcoords.putFloat(y);
	}

	@Override
	public void addQuad(int p1, int p2, int p3, int p4) {

		// Both triangles share the p1-p3 diagonal and keep the quad's order; quad (0,1,5,4) gives
		// (0,1,5) and (0,5,4).
		addTriangle(p1, p2, p3);
		addTriangle(p1, p3, p4);
	}

	@Override
	public void addTriangle(int p1, int p2, int p3) {
		bTriangleIndices.putInt(p1);
		bTriangleIndices.putInt(p2);
		bTriangleIndices.putInt(p3);
	}

	@Override
	public void addLine(int p1, int p2) {
		bLinesIndices.putInt(p1);
		bLinesIndices.putInt(p2);
	}

	@Override
	public void finishContainer() {
		// NOP
	}
}
