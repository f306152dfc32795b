/*
 * Brush tool that blurs terrain with an approximate Gaussian whose standard deviation follows the
 * strength option. For each patch, SmoothDeltaValueProvider runs ApproximateGaussianFilter over
 * the old delta frame, or over the base delta frame when continuous smoothing is on. It then
 * stores, for each sample, the difference between blurred and current elevation as the delta. The
 * filter pads the patch, samples elevation into a FloatFrame and runs three rounds of separable
 * box filtering with running sums, so the cost does not grow with the radius, before cutting the
 * padding off again.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.video.FloatFrame;
import org.eclipse.swt.graphics.Rectangle;

public class TerrainSmoothBrushTool extends AbstractTerrainBrushTool {

	public static final String STRENGTH_VALUE_TOOL_OPTION_ID = "strengthValue";
	public static final String CONTINUOUS_SMOOTHING_TOOL_OPTION_ID = "continuousSmoothing";

	private static final float MIN_STRENGTH = 0f;
	private static final float MAX_STRENGTH = 100f;

	/**
	 * Kept within [0, 100] when set from the option row.
	 */
	private float strength = 50f;
	/**
	 * When on, smoothing filters the base delta frame instead of the old one.
	 */
	private boolean continuousSmoothing = false;

	private IToolOptionRow strengthToolOption = new ToolOptionRow(I18N.STRENGTH.value(), STRENGTH_VALUE_TOOL_OPTION_ID, null) {

		@Override
		public Type getType() {
			return IToolOptionRow.Type.VALUE;
		}

		@Override
		public String getStringValue() {
			return Float.toString(strength);
		}

		@Override
		public boolean validate(String stringValue) {
			try {
				Float.parseFloat(stringValue);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		@Override
		protected void setStringValueImpl(String stringValue) {
			// The parsed value is clamped by setStrength; validate has already rejected
			// non-numbers.
			setStrength(Float.parseFloat(stringValue));
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	};

	private IToolOptionRow continuousSmoothingToolOption = new ToolOptionRow(I18N.CONTINUOUS_SMOOTHING.value(), null, CONTINUOUS_SMOOTHING_TOOL_OPTION_ID) {

		@Override
		public Type getType() {
			return IToolOptionRow.Type.TOGGLE;
		}

		@Override
		public boolean getToggleValue() {
			return continuousSmoothing;
		}

		@Override
		protected void setToggleValueImpl(boolean enabled) {
			continuousSmoothing = enabled;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public String getTooltip() {
			return I18N.CONTINUOUS_SMOOTHING_TOOLTIP.value();
		}

	};

	@Override
	protected boolean showArrow() {
		return false;
	}

	@Override
	protected boolean requireSeparateEditDeltaFrame() {
		return true;
	}

	@Override
	protected boolean useBorderAlgo() {
		return false;
	}

	@Override
	protected Vector3Df getSecondaryPos(HeightmapAttribute a, Vector3Df pos_render) {
		return pos_render.vec();
	}

	@Override
	protected boolean isCursorOnOriginalTerrain() {
		return true;
	}

	@Override
	public TerrainBrushAlgo.IDeltaValueProvider createDeltaValueProvider(TerrainBrushAlgo.TerrainBrushAlgoState state, Rectangle precomputedPatch) {
		// Strength 50 gives sigma 8.33, strength 100 gives 16.67 and strength 0 gives 0, in the
		// attribute's scale units; the filter converts sigma to samples.
		final float standardDeviation = 0.5f * strength / 3f;
		return new SmoothDeltaValueProvider(standardDeviation, continuousSmoothing, state, precomputedPatch);
	}

	private void setStrength(float strength) {
		this.strength = MathUtilities.clamp(MIN_STRENGTH, MAX_STRENGTH, strength);
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		// The base options are not used; only brush size, strength and continuous smoothing are
		// offered.
		List<IToolOptionRow> result = new ArrayList<>();
		result.add(this.brushSizeToolOption);
		result.add(this.strengthToolOption);
		result.add(this.continuousSmoothingToolOption);
		return result;
	}

	public static class SmoothDeltaValueProvider implements TerrainBrushAlgo.IDeltaValueProvider {

		private final Rectangle precomputedPatch;
		/**
		 * Holds one delta per patch sample, indexed relative to the patch with rows flipped.
		 */
		private final HeightmapAttribute.DeltaFrame precomputedDeltaValues;

		public SmoothDeltaValueProvider(float standardDeviation, boolean continuousSmoothing, TerrainBrushAlgo.TerrainBrushAlgoState state, Rectangle precomputedPatch) {
			int x = precomputedPatch.x;
			int z = precomputedPatch.y;
			int dstHeight = precomputedPatch.height;
			int dstWidth = precomputedPatch.width;
			int maxX = x + dstWidth - 1;
			int maxZ = z + dstHeight - 1;
			// The filter output holds blurred elevation for exactly the patch area.
			precomputedDeltaValues = new ApproximateGaussianFilter(state, standardDeviation).applyFilter(continuousSmoothing ? state.getBaseDeltaFrame() : state.getOldDeltaFrame(), x, z, dstWidth,
					dstHeight);
			this.precomputedPatch = precomputedPatch;
			for (int zz = z; zz <= maxZ; zz++) {
				for (int xx = x; xx <= maxX; xx++) {
					// The current elevation is subtracted from the blurred one to give the delta;
					// for example, blurred 105 over current 100 stores 5.
					float elevation = state.sampleElevation(null, xx, zz);
					// Row index dstHeight - (zz - z) - 1 flips z, matching the j order of the
					// filter's frame.
					float smoothDelta = precomputedDeltaValues.getDelta(xx - x, dstHeight - (zz - z) - 1);
					precomputedDeltaValues.setDelta(xx - x, dstHeight - (zz - z) - 1, smoothDelta - elevation);
				}
			}
		}

		@Override
		public float getDeltaValue(TerrainBrushAlgo.TerrainBrushAlgoState state, int x, int z) {
			// Uses the same flip as the constructor; x and z must lie inside precomputedPatch.
			return precomputedDeltaValues.getDelta(x - precomputedPatch.x, precomputedPatch.height - (z - precomputedPatch.y) - 1);
		}

		@Override
		public boolean shouldUpdateBorderPixelsBetweenSrcDst(TerrainBrushAlgo.TerrainBrushAlgoState state, int srcx, int srcy, int dstx, int dsty) {
			// Border pixels are never updated.
			return false;
		}

		private static class ApproximateGaussianFilter {
			// This filter approximates a Gaussian filter with a combination of
			// box filters to achieve a performance of O(1) with regard to
			// filter radius.

			private static final int NUM_BOXFILTER_APPLICATIONS = 3;

			/**
			 * Samples per unit of attribute scale along each axis; only x and z are read.
			 */
			private final Vector3Df globalToLocalScale;
			private final TerrainBrushAlgo.TerrainBrushAlgoState state;
			private final float standardDeviation;

			private ApproximateGaussianFilter(TerrainBrushAlgo.TerrainBrushAlgoState state, float standardDeviation) {
				Vector3Df scale = state.getAttribute().getScale();
				HeightmapAttribute.ImmutableDeltaFrame deltaFrame = state.getUpdateDeltaFrame();
				// Assuming that we are computing discrete Gaussian
				// convolution.
				// We have to scale by number of samples, not number of
				// elements:
				// n samples -> (n - 1) elements, sampleDistance = scale /
				// (n - 1)
				this.globalToLocalScale = new Vector3Df(deltaFrame.getDimI() - 1, 1.0, deltaFrame.getDimJ() - 1).div(scale);
				this.state = state;
				this.standardDeviation = standardDeviation;
			}

			public HeightmapAttribute.DeltaFrame applyFilter(HeightmapAttribute.ImmutableDeltaFrame deltaFrame, int x, int z, int width, int height) {
				// This is the box width whose n-fold repetition matches the variance; sigma 8.33
				// with n 3 gives sqrt(12 * 69.4 / 3 + 1) ≈ 16.7 units.
				double idealWidth = Math.sqrt(((12 * standardDeviation * standardDeviation) / NUM_BOXFILTER_APPLICATIONS) + 1);
				int[] filterWidthsX = computeLocalBoxFilterWidths(idealWidth, standardDeviation, globalToLocalScale.x(), NUM_BOXFILTER_APPLICATIONS);
				int[] filterWidthsZ = computeLocalBoxFilterWidths(idealWidth, standardDeviation, globalToLocalScale.z(), NUM_BOXFILTER_APPLICATIONS);
				// Each pass reaches width >> 1 samples, so the padding is the sum of the half
				// widths; widths 7, 9 and 9 give 3 + 4 + 4 = 11.
				int diskRadiusX = Arrays.stream(filterWidthsX).map((i) -> i >> 1).reduce(0, Integer::sum);
				int diskRadiusZ = Arrays.stream(filterWidthsZ).map((i) -> i >> 1).reduce(0, Integer::sum);
				FloatFrame elevation = createElevationFrame(deltaFrame, diskRadiusX, diskRadiusZ, x, z, width, height);
				FloatFrame tmp = new FloatFrame(elevation.dimI, elevation.dimJ, 1);
				// Each round runs a vertical pass from elevation into tmp, then a horizontal pass
				// back into elevation, so the final result ends up in elevation.
				for (int idx = 0; idx < NUM_BOXFILTER_APPLICATIONS; idx++) {
					int filterWidthX = filterWidthsX[idx];
					int filterWidthZ = filterWidthsZ[idx];
					computeConvolutionJ(filterWidthX, filterWidthZ, elevation, tmp);
					computeConvolutionI(filterWidthX, tmp, elevation);
				}
				// Only the centre has full filter support, so the padded border is dropped.
				FloatFrame filtered = elevation.getSubframe(diskRadiusX, diskRadiusZ, 0, width, height, 1);
				return new HeightmapAttribute.DeltaFrame(filtered);
			}

			/**
			 * Sliding sum along j: the first window covers rows 0..2r, and each step drops the row
			 * leaving the window and adds the one entering it. Rows closer than r to either end
			 * are not written.
			 */
			private static void computeConvolutionJ(int filterWidthI, int filterWidthJ, FloatFrame in, FloatFrame out) {
				int diskRadius = filterWidthJ >> 1;
				int dimJ = in.dimJ;
				int dimI = in.dimI;
				int rightBound = dimJ - diskRadius;
				// This factor normalises both passes at once, so computeConvolutionI writes raw
				// sums; widths 7 and 9 give 1/63.
				float normFactor = 1f / (filterWidthI * filterWidthJ);
				for (int i = 0; i < dimI; i += 1) {
					float sum = 0f;
					int j = diskRadius;
					for (int offsetJ = -diskRadius; offsetJ <= diskRadius; offsetJ += 1) {
						sum += in.getBrightness(i, dimJ - (j + offsetJ) - 1, 0);
					}
					out.setBrightness(i, dimJ - j - 1, 0, sum * normFactor);
					j++;
					while (j < rightBound) {
						sum -= in.getBrightness(i, dimJ - (j - diskRadius - 1) - 1, 0);
						sum += in.getBrightness(i, dimJ - (j + diskRadius) - 1, 0);
						out.setBrightness(i, dimJ - j - 1, 0, sum * normFactor);
						j++;
					}
				}
			}

			private static void computeConvolutionI(int filterWidthI, FloatFrame in, FloatFrame out) {
				int diskRadius = filterWidthI >> 1;
				int dimI = in.dimI;
				int dimJ = in.dimJ;
				// Columns outside [r, dimI - r) keep their previous contents in out.
				int rightBound = dimI - diskRadius;
				for (int j = 0; j < dimJ; j += 1) {
					float sum = 0f;
					int i = diskRadius;
					for (int offsetI = -diskRadius; offsetI <= diskRadius; offsetI += 1) {
						sum += in.getBrightness(i + offsetI, dimJ - j - 1, 0);
					}
					out.setBrightness(i, dimJ - j - 1, 0, sum);
					i++;
					while (i < rightBound) {
						sum -= in.getBrightness(i - diskRadius - 1, dimJ - j - 1, 0);
						sum += in.getBrightness(i + diskRadius, dimJ - j - 1, 0);
						out.setBrightness(i, dimJ - j - 1, 0, sum);
						i++;
					}
				}
			}

			/**
			 * Returns how many passes use the smaller width so that the combined variance lands
			 * closest to sigma squared. Example: width 7, sigma 4.17 and n 3 give (-52.1 + 57.75 +
			 * 2.25) / 8 ≈ 0.99, which rounds to 1.
			 */
			private static int computeSplitIndex(double idealWidth, float standardDeviation, int numBoxFilterApplications) {
				return (int) Math
						.round(((-3 * standardDeviation * standardDeviation) + (numBoxFilterApplications * idealWidth * ((0.25 * idealWidth) + 1)) + (0.75 * numBoxFilterApplications)) / (idealWidth + 1));
			}

			private static int[] computeLocalBoxFilterWidths(double idealWidth, float standardDeviation, float localScale, int numBoxFilterApplications) {
				// Lowest odd integer width for the locally scaled ideal width.
				int widthLowerBound = Math.max(1, (2 * (((int) Math.floor(idealWidth * localScale) - 1) >> 1)) + 1);
				// The lower width itself is passed as the ideal width, with sigma converted into
				// samples.
				int splitIndex = computeSplitIndex(widthLowerBound, standardDeviation * localScale, numBoxFilterApplications);
				int widthUpperBound = widthLowerBound + 2;
				int[] filterWidths = new int[numBoxFilterApplications];
				for (int idx = 0; idx < numBoxFilterApplications; idx += 1) {
					// Passes before splitIndex use the lower width and the rest use a width two
					// larger; a split of 1 gives 7, 9, 9.
					filterWidths[idx] = idx < splitIndex ? widthLowerBound : widthUpperBound;
				}
				return filterWidths;
			}

			private FloatFrame createElevationFrame(HeightmapAttribute.ImmutableDeltaFrame deltaFrame, int diskRadiusX, int diskRadiusZ, int x, int z, int width, int height) {
				// The frame is padded by the disk radius on every side; sampling runs from x - rX
				// up to, but not including, x + width + rX.
				FloatFrame elevationFrame = new FloatFrame(width + diskRadiusX + diskRadiusX, height + diskRadiusZ + diskRadiusZ, 1);
				int maxX = x + width + diskRadiusX;
				int maxZ = z + height + diskRadiusZ;
				int dimJ = elevationFrame.dimJ;
				x -= diskRadiusX;
				z -= diskRadiusZ;
				for (int zz = z; zz < maxZ; zz++) {
					for (int xx = x; xx < maxX; xx++) {
						// Sampled elevation includes the chosen delta frame, and rows are stored
						// flipped.
						float elevation = state.sampleElevation(deltaFrame, xx, zz);
						elevationFrame.setBrightness(xx - x, dimJ - (zz - z) - 1, 0, elevation);
					}
				}
				return elevationFrame;
			}

		}
	}

}
