package com.talmetra.ceattribute.terrain;

public final class StitchingGeometryCreator {
	private StitchingGeometryCreator() {}

	public static interface ITriangleGeometryContainer {
		void initTriangleContainer(int vertexCount, int triangleCount, int lineCount);

		void finishContainer();

		void addVertex(float x, float y, float z);

		void addUV(float u, float v);

		void addTriangle(int idx0, int idx1, int idx2);

		void addLine(int idx0, int idx1);
	}

	/**
	 * Creates a stitching strip between a border line with the full vertex count
	 * and a center line that only uses every second border position.
	 *
	 * @param border_vertex_count     Number of vertices on the border line
	 * @param alongX                  Direction of vertices (along X or along Z)
	 * @param container               The output
	 */
	public static void create(int border_vertex_count, boolean alongX, ITriangleGeometryContainer container) {
		// Expects an odd border count so the center line ends on the last border vertex. For
		// example, 5 border vertices give 2 segments, 3 center vertices, 8 vertices, 6 triangles
		// and 3 lines.
		int segment_count = border_vertex_count / 2;
		int center_vertex_count = segment_count + 1;

		int vertices = border_vertex_count + center_vertex_count;

		container.initTriangleContainer(vertices, 3 * segment_count, segment_count + 1);
		createVerticesAndUVs(border_vertex_count, alongX, container);
		// Must run after vertex creation. The indices assume all border vertices come first, then
		// the center vertices starting at border_vertex_count.
		createIndices(border_vertex_count, container);
		container.finishContainer();
	}

	private static void createVerticesAndUVs(int border_vertex_count, boolean alongX,
			ITriangleGeometryContainer container) {
		// 5 vertices give positions 0, 0.25, 0.5, 0.75 and 1.
		float delta = 1.0f / (border_vertex_count - 1); // vertices run from 0 to 1

		// add the vertices on the border edge (at y==0)
		for (int i = 0; i < border_vertex_count; ++i) {
			float position = i * delta;
			addVertexAndUV(position, alongX, container);
		}

		// add the center line vertices at every second border position
		for (int i = 0; i < border_vertex_count; i += 2) {
			float position = i * delta;
			addVertexAndUV(position, alongX, container);
		}
	}

	private static void addVertexAndUV(float position, boolean alongX, ITriangleGeometryContainer container) {
		float posX = alongX ? position : 0;
		float posZ = alongX ? 0 : position;

		container.addVertex(posX, 0, posZ);

		// flip Z to make positive UV
		container.addUV(posX, 1-posZ);
	}

	private static void createIndices(int border_vertex_count, ITriangleGeometryContainer container) {
		// Rung at the left end of the strip; the loop adds one rung per segment at its right end.
		container.addLine(0, border_vertex_count);
		for (int a = 0; a < border_vertex_count - 2; a += 2) {
	//			0--1--2 indices at border
	//			| /|\ |
	//			|/ | \|
	//			0-----1 indices at center line
			int left_border = a;
			int middle_border = a + 1;
			int right_border = a + 2;
			int center_0 = border_vertex_count + a / 2;
			int center_1 = border_vertex_count + 1 + a / 2;

			// left border, middle border, left center
			container.addTriangle(left_border, middle_border, center_0);

			// middle border, right border, right center
			container.addTriangle(middle_border, right_border, center_1);

			// left center, middle border, right center
			container.addTriangle(center_0, middle_border, center_1);

			// line from the right border vertex to the right center vertex
			container.addLine(right_border, center_1);
		}
	}
}
