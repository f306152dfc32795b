/*
 * Collects grid geometry for export as flat arrays. initQuadContainer sizes the vertex, UV and
 * quad-index arrays for the announced counts, and addVertex, addUV and addQuad append in call
 * order. Vertices are moved into layer space by the translation and scale from the layer bounds; y
 * is only translated. When fewer quads arrive than announced, finishContainer compacts the arrays.
 * It moves the highest used vertices into unused low slots, so vertex and UV arrays can be cut to
 * the used range while quad indices follow the moved data.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;

import java.util.Arrays;
import java.util.BitSet;

import org.corebounce.math.Vector3Df;

public class PRTTerrainQuadGrid implements GridGeometryCreator.IQuadGeometryContainer {

	private float[] vertices;
	private float[] uvs;
	private int[] quadIndices;
	private BitSet usedIndices;
	private int vertexOffset;
	private int uvOffset;
	private int quadOffset;
	private Vector3Df translation;
	private Vector3Df scale;

	/**
	 * Identity transform, so vertices are stored exactly as given.
	 */
	public PRTTerrainQuadGrid() {
		this.translation = Vector3Df.ZERO;
		this.scale = Vector3Df.ONE;
	}

	public PRTTerrainQuadGrid(HeightmapAttribute attribute) {

		CEFunctionAttributeLayer layer = attribute.getLayer();
		var transScale = CEFunctionAttributeLayer.transScaleFromBounds(layer.getOrigin(), layer.getBoundsWC(), 0);
		this.translation = transScale[0];
		this.scale = transScale[1];
	}

	public float[] getVertices() {

		return vertices;
	}

	public float[] getUVs() {

		return uvs;
	}

	public int[] getTriangulationIndices() {

		return quadIndices;
	}

	public int[] getCounts() {

		// Every stored face is a quad, so there is one count of 4 per four indices; 40 indices
		// give ten counts.
		int[] quadCounts = new int[quadOffset / 4];
		Arrays.fill(quadCounts, 4);
		return quadCounts;
	}

	@Override
	public void initQuadContainer(int vertexCnt, int quadCnt, int lineCnt) {

		this.vertexOffset = 0;
		this.uvOffset = 0;
		this.quadOffset = 0;
		this.vertices = new float[3 * vertexCnt];
		this.uvs = new float[2 * vertexCnt];
		this.quadIndices = new int[4 * quadCnt];
		this.usedIndices = new BitSet(vertexCnt);
	}

	@Override
	public void finishContainer() {

		// When every announced quad arrived, the arrays are kept at full size untouched.
		if (quadIndices.length != quadOffset) {
			tightenIndices();
		}
	}

	private void tightenIndices() {

		// to starts at the highest referenced vertex and from at the lowest unreferenced one. Each
		// pass moves to into from until they meet, leaving slots 0..to all used. With no used
		// vertex, to is -1 and every array is cut to empty.
		int to = usedIndices.previousSetBit(usedIndices.size() - 1);
		int from = usedIndices.nextClearBit(0);
		while (from < to) {
			swapVertices(from, to);
			usedIndices.set(from);
			usedIndices.clear(to);

			to = usedIndices.previousSetBit(to);
			from = usedIndices.nextClearBit(from);
		}

		this.vertices = Arrays.copyOf(vertices, 3 * (to + 1));
		this.uvs = Arrays.copyOf(uvs, 2 * (to + 1));
		this.quadIndices = Arrays.copyOf(quadIndices, quadOffset);
	}

	private void swapVertices(int from, int to) {

		for (int i = 0; i < 3; ++i) {
			vertices[3 * from + i] = vertices[3 * to + i];
			vertices[3 * to + i] = 0;
		}
		for (int i = 0; i < 2; ++i) {
			uvs[2 * from + i] = uvs[2 * to + i];
			uvs[2 * to + i] = 0;
		}
		// This scans all stored indices, so each move costs time linear in the number of quad
		// indices.
		for (int i = 0; i < quadOffset; ++i) {
			if (quadIndices[i] == to) {
				quadIndices[i] = from;
			}
		}
	}

	@Override
	public void addVertex(float x, float y, float z) {

		float ox = translation.x() + scale.x() * x;
		// Height is translated but never scaled.
		float oy = translation.y() + y;
		float oz = translation.z() + scale.z() * z;

		vertices[vertexOffset++] = ox;
		vertices[vertexOffset++] = oy;
		vertices[vertexOffset++] = oz;
	}

	@Override
	public void addUV(float x, float y) {

		uvs[uvOffset++] = x;
		uvs[uvOffset++] = y;
	}

	@Override
	public void addLine(int p1, int p2) {
		// NOP
	}

	@Override
	public void addQuad(int p1, int p2, int p3, int p4) {

		for (int i : new int[]{ p1, p2, p3, p4 }) {
			usedIndices.set(i);
			quadIndices[quadOffset++] = i;
		}
	}
}
