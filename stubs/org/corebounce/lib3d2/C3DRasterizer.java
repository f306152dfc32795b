// Stand-in for the host's org.corebounce.lib3d2.C3DRasterizer: working replacement (scan conversion onto a regular sample grid).
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid sample (x, y) lies at scene (originX + x * widthX / (numSamplesX - 1), originY + y * widthY / (numSamplesY - 1));
 * the grid's y runs along the scene's z. Covered samples are handed to the target row by row as runs of consecutive x.
 */
public class C3DRasterizer
{
	public interface IRasterizable
	{
		int getNumSamplesX();

		int getNumSamplesY();

		/** Scene x of sample column 0. */
		float getOriginX();

		/** Scene z of sample row 0. */
		float getOriginY();

		/** Scene extent along x of the whole grid (first to last sample). */
		float getWidthX();

		/** Scene extent along z of the whole grid. */
		float getWidthY();
	}

	public interface IRasterizationTarget
	{
		/** values[i] belongs to sample (x + i, y). */
		void setValues(int x, int y, float[] values);
	}

	/** Tolerance in samples, so that samples lying on an edge count as covered despite rounding. */
	private static final double EPS = 1e-4;

	private final IRasterizationTarget target;
	private final int nx, ny;
	private final double ox, oy, cx, cy;

	public C3DRasterizer(IRasterizable grid, IRasterizationTarget target)
	{
		this.target = target;
		nx = grid.getNumSamplesX();
		ny = grid.getNumSamplesY();
		ox = grid.getOriginX();
		oy = grid.getOriginY();
		cx = grid.getWidthX() / Math.max(1, nx - 1);
		cy = grid.getWidthY() / Math.max(1, ny - 1);
	}

	/**
	 * Covers the samples inside the polygon (scene xs, zs; even-odd rule) with the plane's values a * x + b * z + c.
	 */
	public void polygon(double[] xs, double[] zs, double a, double b, double c)
	{
		int n = xs.length;
		if (n < 3)
			return;
		double zMin = Double.POSITIVE_INFINITY, zMax = Double.NEGATIVE_INFINITY;
		for (double z : zs)
		{
			zMin = Math.min(zMin, z);
			zMax = Math.max(zMax, z);
		}
		int j0 = Math.max(0, (int) Math.ceil((zMin - oy) / cy - EPS)), j1 = Math.min(ny - 1, (int) Math.floor((zMax - oy) / cy + EPS));
		List<Double> cross = new ArrayList<>();
		for (int j = j0; j <= j1; j++)
		{
			// nudge rows lying exactly on a vertex or edge into the polygon's inside
			double z = Math.min(Math.max(oy + j * cy, zMin + EPS * cy), zMax - EPS * cy);
			cross.clear();
			for (int k = 0; k < n; k++)
			{
				double z0 = zs[k], z1 = zs[(k + 1) % n];
				if ((z0 <= z && z < z1) || (z1 <= z && z < z0))
					cross.add(xs[k] + (z - z0) * (xs[(k + 1) % n] - xs[k]) / (z1 - z0));
			}
			Collections.sort(cross);
			for (int k = 0; k + 1 < cross.size(); k += 2)
			{
				int i0 = Math.max(0, (int) Math.ceil((cross.get(k) - ox) / cx - EPS));
				int i1 = Math.min(nx - 1, (int) Math.floor((cross.get(k + 1) - ox) / cx + EPS));
				if (i0 > i1)
					continue;
				float[] v = new float[i1 - i0 + 1];
				double zs_ = oy + j * cy;
				for (int i = i0; i <= i1; i++)
					v[i - i0] = (float) (a * (ox + i * cx) + b * zs_ + c);
				target.setValues(i0, j, v);
			}
		}
	}

	/**
	 * Covers the samples within wx along x and wz along z (an elliptic distance) of the segment from (x0, z0) to (x1, z1),
	 * each with the value interpolated at its nearest point of the segment.
	 */
	public void band(double x0, double z0, double v0, double x1, double z1, double v1, double wx, double wz)
	{
		// work in units of the band's half widths, where the band is the set of points within distance 1
		double ex = (x1 - x0) / wx, ez = (z1 - z0) / wz, len2 = ex * ex + ez * ez;
		int j0 = Math.max(0, (int) Math.ceil((Math.min(z0, z1) - wz - oy) / cy - EPS));
		int j1 = Math.min(ny - 1, (int) Math.floor((Math.max(z0, z1) + wz - oy) / cy + EPS));
		int i0 = Math.max(0, (int) Math.ceil((Math.min(x0, x1) - wx - ox) / cx - EPS));
		int i1 = Math.min(nx - 1, (int) Math.floor((Math.max(x0, x1) + wx - ox) / cx + EPS));
		for (int j = j0; j <= j1; j++)
		{
			double pz = (oy + j * cy - z0) / wz;
			int first = -1, last = -2;
			float[] row = new float[Math.max(0, i1 - i0 + 1)];
			for (int i = i0; i <= i1; i++)
			{
				double px = (ox + i * cx - x0) / wx;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * ex + pz * ez) / len2));
				double dx = px - t * ex, dz = pz - t * ez;
				if (dx * dx + dz * dz <= 1 + EPS)
				{
					if (first < 0)
						first = i;
					last = i;
					row[i - i0] = (float) (v0 + t * (v1 - v0));
				}
			}
			// the band's section with a row is one interval (it is convex)
			if (first >= 0)
			{
				float[] v = new float[last - first + 1];
				System.arraycopy(row, first - i0, v, 0, v.length);
				target.setValues(first, j, v);
			}
		}
	}
}
