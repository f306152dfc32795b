// Stand-in for the host's com.talmetra.cemodel.CEGeometry: working replacement (a polygon mesh: vertex attributes, indices, face counts, face normals, materials).
package com.talmetra.cemodel;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;

/**
 * Per part p: getVertexAttr()[p] (part 0: x,y,z positions; part 1: u,v), getIndices()[p] (vertex indices, face after
 * face) and getFaces()[p] (vertex count per face).
 */
public class CEGeometry implements IC3DGeometryContainer
{
	/** A material by its texture (or name). */
	public static class Material
	{
		private final String name;

		public Material(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	private final float[][] vertexAttr;
	private final int[][] indices;
	private final int[][] faces;
	private final Material[] materials;
	private Vector3Df[] normals;

	public CEGeometry(float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials)
	{
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	@Override
	public float[][] getVertexAttr()
	{
		return vertexAttr;
	}

	@Override
	public int[][] getIndices()
	{
		return indices;
	}

	@Override
	public int[][] getFaces()
	{
		return faces;
	}

	/** The materials (none: an empty array). */
	public Material[] getMaterials()
	{
		return materials;
	}

	/** One unit normal per face of part 0 (Newell's method; zero for degenerate faces). */
	public synchronized Vector3Df[] getNormals()
	{
		if (normals == null)
		{
			float[] v = vertexAttr[0];
			int[] idx = indices[0];
			int[] counts = faces[0];
			normals = new Vector3Df[counts.length];
			int start = 0;
			for (int f = 0; f < counts.length; f++)
			{
				double nx = 0, ny = 0, nz = 0;
				for (int k = 0; k < counts[f]; k++)
				{
					int a = 3 * idx[start + k], b = 3 * idx[start + (k + 1) % counts[f]];
					nx += (v[a + 1] - v[b + 1]) * (v[a + 2] + v[b + 2]);
					ny += (v[a + 2] - v[b + 2]) * (v[a] + v[b]);
					nz += (v[a] - v[b]) * (v[a + 1] + v[b + 1]);
				}
				double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
				normals[f] = len == 0 ? new Vector3Df(0, 0, 0) : new Vector3Df(nx / len, ny / len, nz / len);
				start += counts[f];
			}
		}
		return normals;
	}
}
