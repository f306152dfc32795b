/*
 * Builds an exportable derivable from a heightmap attribute. Under the sampler's lock it fills a
 * PRTTerrainQuadGrid through GridGeometryCreator, using NaN-replaced elevations and a per-cell
 * alpha test. It then wraps the vertices, quad indices and counts in a CETransientLayerSource with
 * the CE library rule file and the given start rule. When the attribute resolves a texture, UVs
 * and a material are added as well. The cell test is chosen once per derivable from the sampler's
 * alpha mode, and every variant rejects a cell whose four corner samples include a NaN.
 */
package com.talmetra.ceattribute.terrain;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cga.CETransientLayerSource;
import com.talmetra.lang.cga.CELibProjectNature;

import org.corebounce.math.MathUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;

public class PRTExportableTerrain {

	private final TerrainSampler sampler;
	private final HeightmapAttribute attribute;

	public PRTExportableTerrain(TerrainSampler sampler, HeightmapAttribute attribute) {

		this.sampler = sampler;
		this.attribute = attribute;
	}

	/**
	 * The three alpha modes differ as follows. With no alpha, only NaN corners drop a cell.
	 * Magic-number alpha needs all four corner alphas at 0.99 or more. Regular alpha needs the
	 * cell-centre alpha above 0.2.
	 */
	private TerrainChecker createAlphaChecker(int resU, int resV) {

		if (!sampler.hasAlpha()) {
			return new NoAlphaChecker(resU, resV);
		} else if (sampler.hasMagicNumberAlpha()) {
			return new MagicAlphaChecker(resU, resV);
		} else {
			return new RegularAlphaChecker(resU, resV);
		}
	}

	public IDerivable createDerivable(String startRule, int resU, int resV) {

		CEFunctionAttributeLayer layer = attribute.getLayer();
		PRTTerrainQuadGrid quadGrid;

		// The lock is held for the whole grid build because the elevation and alpha samplers call
		// the sampler without locking, and setupEnv must run before them.
		synchronized (sampler.getLock()) {
			boolean bilinear = sampler.getBilinear();
			try {
				// Bilinear filtering stays on only if it was on and resU or resV differs from the
				// sampler's own sample counts. The original flag is restored in finally, even if
				// geometry creation throws.
				sampler.setBilinear(bilinear && (sampler.numUSamples != resU || sampler.numVSamples != resV));
				sampler.setupEnv();
				quadGrid = new PRTTerrainQuadGrid(attribute);
				GridGeometryCreator.create(resU, resV, getElevationSampler(), getAlphaSampler(resU, resV), quadGrid);
			} finally {
				sampler.setBilinear(bilinear);
			}
		}


		CETransientLayerSource derivable;

		IFile texture = attribute.resolve(attribute.getTexture());
		if (texture == null) {
			derivable = new CETransientLayerSource(
					layer,
					quadGrid.getVertices(),
					quadGrid.getTriangulationIndices(),
					quadGrid.getCounts());
		}
		else {
			String path = TextUtilities.toString(texture.getFullPath());
			// With a texture, the second channel (UVs) reuses the same quad index array, gets a
			// one-element count array holding 0, and a single material built from the texture's
			// full path.
			derivable = new CETransientLayerSource(
					layer,
					new float[][] {
							quadGrid.getVertices(),
							quadGrid.getUVs() },
					new int[][] {
							quadGrid.getTriangulationIndices(),
							quadGrid.getTriangulationIndices() },
					new int[][] {
							quadGrid.getCounts(),
							new int[1] },
					new CEGeometry.Material[] {
							new CEGeometry.Material(path) });
		}
		derivable.setRuleBase(TextUtilities.toString(CELibProjectNature.getCELibRuleFile().getFullPath()));
		derivable.setStartRule(startRule);
		return derivable;
	}

	private GridGeometryCreator.IElevationSampler getElevationSampler() {

		// Uses the unlocked variant because createDerivable already holds the lock and has called
		// setupEnv.
		return (float u, float v) -> NanReplacementTerrainSampler.unlockedSampleNonNaN(sampler, u, v);
	}

	private GridGeometryCreator.IAlphaSampler getAlphaSampler(int resU, int resV) {
		return new AlphaSampler(resU, resV);
	}

	private static interface TerrainChecker {

		public boolean checkPosition(int u, int v);
	}

	/**
	 * Adapts the chosen TerrainChecker to the grid creator's per-cell alpha callback; the checker
	 * is created once, in the constructor.
	 */
	private class AlphaSampler implements GridGeometryCreator.IAlphaSampler {

		private final TerrainChecker checker;

		public AlphaSampler(int resU, int resV) {

			this.checker = createAlphaChecker(resU, resV);
		}

		@Override
		public boolean sample(int u, int v) {

			return checker.checkPosition(u, v);
		}
	}

	private abstract class NaNChecker implements TerrainChecker {

		private final int resU;
		private final int resV;

		public NaNChecker(int resU, int resV) {
			this.resU = resU;
			this.resV = resV;
		}

		/**
		 * Tests the four grid points of cell (u,v); for example, cell (2,3) tests (2,3), (2,4),
		 * (3,3) and (3,4).
		 */
		protected boolean hasNaN(int u, int v) {

			for (int dx = u; dx <= u + 1; ++dx) {
				for (int dy = v; dy <= v + 1; ++dy) {
					if (isNaN(dx, dy))
						return true;
				}
			}

			return false;
		}

		private boolean isNaN(int u, int v) {

			// Grid indices map to [0,1] by dividing by resolution minus one, and v is flipped. For
			// example, with resV = 5, row 1 samples v = 1 - 0.25 = 0.75.
			float fu = (float) u / (resU - 1);
			float fv = (float) v / (resV - 1);
			return Float.isNaN(sampler.sample(fu, 1 - fv));
		}

		/**
		 * Unlike isNaN, this accepts fractional positions and clamps them to [0,1]. The sample
		 * result is discarded and alpha() is read right after it at the same position, so the two
		 * calls stay paired.
		 */
		protected double sampleAlpha(float u, float v) {

			u = u / (resU - 1);
			v = v / (resV - 1);
			u = MathUtilities.clamp(0f, 1f, u);
			v = MathUtilities.clamp(0f, 1f, v);
			sampler.sample(u, 1 - v);
			return sampler.alpha();
		}
	}

	private class MagicAlphaChecker extends NaNChecker {

		private static final float ALPHA_TOLERANCE_MAGIC = 0.99f;

		private final float[][] CORNERS = new float[][] {
			{ 0.0f, 0.0f },
			{ 1.0f, 0.0f },
			{ 0.0f, 1.0f },
			{ 1.0f, 1.0f } };

		public MagicAlphaChecker(int resU, int resV) {
			super(resU, resV);
		}

		@Override
		public boolean checkPosition(int u, int v) {

			if (hasNaN(u, v))
				return false;

			// The offsets reach the cell's four corners, so cell (2,3) samples (2,3), (3,3), (2,4)
			// and (3,4). Any corner alpha below 0.99 drops the cell.
			for (float[] corner : CORNERS) {
				if (sampleAlpha(u + corner[0], v + corner[1]) < ALPHA_TOLERANCE_MAGIC) {
					return false;
				}
			}

			return true;
		}
	}

	private class RegularAlphaChecker extends NaNChecker {

		private static final float ALPHA_TOLERANCE_REGULAR = 0.2f;

		public RegularAlphaChecker(int resU, int resV) {
			super(resU, resV);
		}

		@Override
		public boolean checkPosition(int u, int v) {

			if (hasNaN(u, v)) {
				return false;
			}

			// This samples the cell centre, for example (2.5, 3.5) for cell (2,3). An alpha of
			// exactly 0.2 drops the cell.
			if (sampleAlpha(u + 0.5f, v + 0.5f) > ALPHA_TOLERANCE_REGULAR) {
				return true;
			} else {
				return false;
			}
		}
	}

	private class NoAlphaChecker extends NaNChecker {

		public NoAlphaChecker(int resU, int resV) {
			super(resU, resV);
		}

		@Override
		public boolean checkPosition(int u, int v) {

			return !hasNaN(u, v);
		}
	}
}
