// Stand-in for the host's org.corebounce.lib3d2.RasterizerUtilities: working replacement (shape faces onto a C3DRasterizer).
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/**
 * Geometry as the host's containers hold it: vertices as xyz triples, indices per face, faces as the number of indices of
 * each face. The value at a sample is the height of the face's plane there minus baseElevation. Faces standing upright
 * (no extent seen from above) are skipped. The face planes are computed from the vertices, so normals are not needed.
 */
public final class RasterizerUtilities
{
	/** Covers the samples inside each face with the face's height. */
	public static void rasterize(float[] vertices, int[] indices, int[] faces, Vector3Df[] normals, float baseElevation, C3DRasterizer rasterizer)
	{
		int off = 0;
		for (int count : faces)
		{
			double[] p = plane(vertices, indices, off, count);
			if (p != null)
			{
				double[] xs = new double[count], zs = new double[count];
				for (int k = 0; k < count; k++)
				{
					xs[k] = vertices[3 * indices[off + k]];
					zs[k] = vertices[3 * indices[off + k] + 2];
				}
				rasterizer.polygon(xs, zs, p[0], p[1], p[2] - baseElevation);
			}
			off += count;
		}
	}

	/** Covers a band of width sizeX (along x) and sizeY (along z) on either side of every edge of each face, with the edge's height. */
	public static void rasterizeBorder(float[] vertices, int[] indices, int[] faces, Vector3Df[] normals, float baseElevation, float sizeX,
			float sizeY, C3DRasterizer rasterizer)
	{
		int off = 0;
		for (int count : faces)
		{
			if (plane(vertices, indices, off, count) != null)
				for (int k = 0; k < count; k++)
				{
					int a = 3 * indices[off + k], b = 3 * indices[off + (k + 1) % count];
					rasterizer.band(vertices[a], vertices[a + 2], vertices[a + 1] - baseElevation, vertices[b], vertices[b + 2],
							vertices[b + 1] - baseElevation, sizeX, sizeY);
				}
			off += count;
		}
	}

	/** The face's plane as y = a x + b z + c (Newell normal through the centroid), or null for an upright or degenerate face. */
	private static double[] plane(float[] v, int[] idx, int off, int count)
	{
		if (count < 3)
			return null;
		double nx = 0, ny = 0, nz = 0, sx = 0, sy = 0, sz = 0;
		for (int k = 0; k < count; k++)
		{
			int i = 3 * idx[off + k], j = 3 * idx[off + (k + 1) % count];
			nx += (v[i + 1] - v[j + 1]) * (v[i + 2] + v[j + 2]);
			ny += (v[i + 2] - v[j + 2]) * (v[i] + v[j]);
			nz += (v[i] - v[j]) * (v[i + 1] + v[j + 1]);
			sx += v[i];
			sy += v[i + 1];
			sz += v[i + 2];
		}
		double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (len == 0 || Math.abs(ny) < 1e-6 * len)
			return null;
		sx /= count;
		sy /= count;
		sz /= count;
		double a = -nx / ny, b = -nz / ny;
		return new double[] { a, b, sy - a * sx - b * sz };
	}
}
