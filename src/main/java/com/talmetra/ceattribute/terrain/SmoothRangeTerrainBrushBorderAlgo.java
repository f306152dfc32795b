/*
 * A brush border strategy that blends each border pixel between the brush's source height and the
 * outer height, optionally eased. The result is stored as a delta against the background elevation
 * in the state's update delta frame.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;

import java.util.function.Function;
import java.util.function.Supplier;

import org.corebounce.math.Vector3Df;

public final class SmoothRangeTerrainBrushBorderAlgo implements TerrainBrushAlgo.ITerrainBrushBorderAlgo {

	public static enum Easing {
		NONE((t) -> t),
		/**
		 * QUAD eases in and out, using 2t² below 0.5 and 1 - (2-2t)²/2 from there on. For example,
		 * t = 0.25 gives 0.125 and t = 0.75 gives 0.875.
		 */
		QUAD((t) -> (t < 0.5f) ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2);

		private Function<Float, Float> func;

		private Easing(Function<Float, Float> func) {
			this.func = func;
		}

		public float eval(float t) {
			return func.apply(t);
		}
	}

	private final TerrainBrushAlgo.TerrainBrushAlgoState algoState;
	private final float borderSize;
	private final Easing easing;

	public SmoothRangeTerrainBrushBorderAlgo(TerrainBrushAlgo.TerrainBrushAlgoState algoState, float borderSize, boolean smooth) {

		this.algoState = algoState;
		this.borderSize = borderSize;
		this.easing = smooth ? Easing.QUAD : Easing.NONE;
	}

	@Override
	public float getBorderSize() {

		return borderSize;
	}

	@Override
	public void initUpdate(TerrainBrushAlgo.UpdateData updateData) {
		// NOP
	}

	@Override
	public void updateBorderPixel(Vector3Df dir, int i, int j, float relDist, float srcHeight,
			Supplier<Float> heightSupplier) {

		float outerHeight = heightSupplier.get();
		float f = easing.eval(relDist);
		// relDist 1 yields the source height and 0 the outer height. For example, relDist 0.5 with
		// source 10 and outer 2 gives 6 under either easing.
		float newHeight = f * srcHeight + (1.0f - f) * outerHeight;
		float backgroundVal = algoState.sampleElevation(null, i, j);
		float delta = newHeight - backgroundVal;
		HeightmapAttribute.DeltaFrame updateDeltaFrame = algoState.getUpdateDeltaFrame();
		// The j axis is flipped when writing, so j = 0 lands in row dimJ - 1.
		updateDeltaFrame.setDelta(i, updateDeltaFrame.getDimJ() - j - 1, delta);
	}

	@Override
	public void finalizeUpdate() {
		// NOP
	}
}
