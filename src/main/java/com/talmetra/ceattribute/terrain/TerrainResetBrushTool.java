/*
 * Brush tool that returns terrain to its surveyed elevation. Every sample gets a delta of zero,
 * and the secondary position is placed at the heightmap's sampled height under the cursor. Border
 * pixels between source and destination are updated only where the old delta frame still holds a
 * non-negligible edit at either end.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;

import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.eclipse.swt.graphics.Rectangle;

public class TerrainResetBrushTool extends AbstractTerrainBrushTool {

	@Override
	protected Vector3Df getSecondaryPos(HeightmapAttribute a, Vector3Df pos_render) {
		// sampleHeight gives a world-space height or null; null leaves the secondary position at
		// the cursor height.
		Double survey_wc = a.sampleHeight(pos_render.x(), pos_render.z());
		Vector3Df secondaryPos_render = pos_render.vec();
		if (survey_wc != null) {
			secondaryPos_render.y(a.getLayer().getOrigin().wc2renderY(survey_wc.floatValue()));
		}
		return secondaryPos_render;
	}

	@Override
	protected boolean isCursorOnOriginalTerrain() {
		return false;
	}

	@Override
	public TerrainBrushAlgo.IDeltaValueProvider createDeltaValueProvider(TerrainBrushAlgo.TerrainBrushAlgoState state, Rectangle precomputedPatch) {
		return new ResetDeltaValueProvider();
	}

	public static class ResetDeltaValueProvider implements TerrainBrushAlgo.IDeltaValueProvider {

		@Override
		public float getDeltaValue(TerrainBrushAlgo.TerrainBrushAlgoState state, int x, int z) {
			return 0f;
		}

		@Override
		public boolean shouldUpdateBorderPixelsBetweenSrcDst(TerrainBrushAlgo.TerrainBrushAlgoState state, int srcx, int srcy, int dstx, int dsty) {

			// Only update the border pixels if the old delta frame is
			// non-zero at either end.
			HeightmapAttribute.ImmutableDeltaFrame deltaFrame = state.getOldDeltaFrame();
			int dimI = deltaFrame.getDimI();
			int dimJ = deltaFrame.getDimJ();

			// Endpoints are clamped into the frame, so points outside it check the nearest edge
			// sample.
			srcx = MathUtilities.clamp(0, dimI - 1, srcx);
			dstx = MathUtilities.clamp(0, dimI - 1, dstx);
			srcy = MathUtilities.clamp(0, dimJ - 1, srcy);
			dsty = MathUtilities.clamp(0, dimJ - 1, dsty);

			// Check borders for differences.
			if ((Math.abs(deltaFrame.getDelta(srcx, dimJ - srcy - 1)) > 0.01f) || (Math.abs(deltaFrame.getDelta(dstx, dimJ - dsty - 1)) > 0.01f)) {
				// Reached when either end, read at row dimJ - y - 1, differs from zero by more
				// than 0.01.
				return true;
			}

			return false;
		}

	}

}
