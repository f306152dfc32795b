/*
 * Applies a circular brush to a heightmap's delta frame. Each update computes a pixel rectangle
 * around the brush position, or around both ends of a stroke. Pixels inside the brush radius take
 * values from a delta value provider, and pixels in the ring out to brush size plus border size go
 * to a border algorithm with a falloff weight. TerrainBrushAlgoState holds the frames shared by
 * these steps: the old frame used as reference, the new frame, an optional edit frame copied back
 * after each update, and a distance frame recording the strongest falloff written per pixel.
 * Frames are indexed with the row flipped as dimJ-y-1, and border algorithm calls run initUpdate,
 * then updateBorderPixel per pixel, then finalizeUpdate.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;

import java.util.BitSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.video.FloatFrame;
import org.eclipse.swt.graphics.Rectangle;

public final class TerrainBrushAlgo {
	/**
	 * Created once per edit session; its distance frame and elevation cache are never cleared in
	 * this code, so they accumulate across every update made with the same state.
	 */
	public static class TerrainBrushAlgoState {
		protected final HeightmapAttribute attribute;

		protected final HeightmapAttribute.DeltaFrame newFrame;

		protected final HeightmapAttribute.ImmutableDeltaFrame oldFrame;

		/** Separate frame for the edits, only set if requested in the constructor. Otherwise null. */
		private final HeightmapAttribute.DeltaFrame editFrame;

		private final FloatFrame distFrame;

		private final ElevationCache elevationCache;

		public TerrainBrushAlgoState(HeightmapAttribute attribute, boolean separateEditFrame) {
			this.attribute = attribute;

			final HeightmapAttribute.ImmutableDeltaFrame oldFrame = attribute.getDeltaFrame();
			final HeightmapAttribute.DeltaFrame newFrame = attribute.createMutableDeltaFrame();
			// When resolutions differ, the freshly created frame becomes the old reference and its
			// copy receives the edits, so old and new frames always share one resolution.
			if(newFrame.checkResolutionMatch(oldFrame)) {
				this.oldFrame = oldFrame;
				this.newFrame = newFrame;
			} else {
				this.oldFrame = newFrame;
				this.newFrame = newFrame.copy();
			}

			// With a separate edit frame, brushes write into the copy and
			// writeUpdateToNewDeltaFrame later transfers the touched rectangle into the new frame.
			this.editFrame = separateEditFrame ? this.newFrame.copy() : null;

			// Channel 0 holds the falloff written so far: 1 for pixels inside the brush, and 0 to
			// 1 for border pixels.
			this.distFrame = new FloatFrame(this.newFrame.getDimI(), this.newFrame.getDimJ());

			this.elevationCache = new ElevationCache(attribute);
		}

		public HeightmapAttribute getAttribute() {
			return this.attribute;
		}

		/** Get the old delta frame (as initial input). */
		public HeightmapAttribute.ImmutableDeltaFrame getOldDeltaFrame() {
			return this.oldFrame;
		}

		/**
		 * Get the base delta frame for this update. This is the new frame if a
		 * separate edit frame is used, otherwise 'null'.
		 */
		public HeightmapAttribute.ImmutableDeltaFrame getBaseDeltaFrame() {
			// A non-null result lets providers read the new frame while edits go to the separate
			// edit frame.
			return this.editFrame == null ? null : this.newFrame;
		}

		/** Get the updatable delta frame (result). */
		public HeightmapAttribute.DeltaFrame getUpdateDeltaFrame() {
			return this.editFrame == null ? this.newFrame : this.editFrame;
		}

		public FloatFrame getDistFrame() {
			return this.distFrame;
		}

		/**
		 * The rectangle is clamped to the frame, so partly outside rectangles copy only their
		 * overlap. Rows are flipped the same way as in the brush loop, for example y=0 with dimJ=5
		 * copies row 4.
		 */
		public void writeUpdateToNewDeltaFrame(Rectangle updateRect) {
			if(this.editFrame == null) return;

			final int xFrom = Math.max(0, updateRect.x);
			final int xTo   = Math.min(this.editFrame.getDimI(), updateRect.x+updateRect.width);
			final int yFrom = Math.max(0, updateRect.y);
			final int yTo   = Math.min(this.editFrame.getDimJ(), updateRect.y+updateRect.height);

			for(int y = yFrom; y < yTo; ++y)
				for(int x = xFrom; x < xTo; ++x)
					this.newFrame.setDelta(x, this.newFrame.getDimJ()-y-1, this.editFrame.getDelta(x, this.newFrame.getDimJ()-y-1));
		}

		/** Note that x and z index is in pixel space, clamped to the heightmap resolution. */
		public float sampleElevation(HeightmapAttribute.ImmutableDeltaFrame updateDeltaFrame, int x, int z) {
			// Clamping makes requests outside the heightmap return the nearest edge pixel instead
			// of failing.
			x = MathUtilities.clamp(0, this.attribute.getHeightMapResolutionU()-1, x);
			z = MathUtilities.clamp(0, this.attribute.getHeightMapResolutionV()-1, z);

			// A null frame yields the cached base elevation alone, without any delta.
			float value = this.elevationCache.sampleElevation(x, z);
			if(updateDeltaFrame != null)
				value += updateDeltaFrame.getDelta(x, updateDeltaFrame.getDimJ()-z-1);

			return value;
		}

		/**
		 * Called once per brush application with its rectangle; it does nothing here.
		 */
		public void setDirty(Rectangle updateRect) {}
	}

	public static interface IDeltaValueProvider {
		public float getDeltaValue(TerrainBrushAlgoState state, int x, int z);

		/**
		 * Lets the provider skip a border pixel based on the brush-edge pixel (src) and the
		 * outer-edge pixel (dst) along its direction.
		 */
		public boolean shouldUpdateBorderPixelsBetweenSrcDst(TerrainBrushAlgoState state, int srcX, int srcZ, int dstX, int dstZ);
	}

	public static interface IDeltaValueProviderFactory {
		public IDeltaValueProvider createDeltaValueProvider(TerrainBrushAlgoState state, Rectangle updateRect);
	}

	/**
	 * The brush loop fills globalToLocalTrans with terrain translation minus brush position, and
	 * localToGlobalTrans with its negation.
	 */
	public static final class UpdateData {
		public final Vector3Df globalToLocalScale, localToGlobalScale, globalToLocalTrans, localToGlobalTrans, pixelSpaceCenter, outerRadiusV;

		public final int regionSize;

		public UpdateData(Vector3Df globalToLocalScale, Vector3Df localToGlobalScale, Vector3Df globalToLocalTrans, Vector3Df localToGlobalTrans, Vector3Df pixelSpaceCenter, Vector3Df outerRadiusV, int regionSize) {
			super();

			this.globalToLocalScale = globalToLocalScale;
			this.localToGlobalScale = localToGlobalScale;

			this.globalToLocalTrans = globalToLocalTrans;
			this.localToGlobalTrans = localToGlobalTrans;

			this.pixelSpaceCenter = pixelSpaceCenter;
			this.outerRadiusV = outerRadiusV;

			this.regionSize = regionSize;
		}
	}

	public static interface ITerrainBrushBorderAlgo {
		public float getBorderSize();

		public void initUpdate(UpdateData updateData);

		public void updateBorderPixel(Vector3Df dir, int x, int y, float newFallout, float srcValue, Supplier<Float> heightSupplier);

		public void finalizeUpdate();
	}

	private final TerrainBrushAlgoState editState;

	private final float brushSize;

	private final IDeltaValueProviderFactory deltaValueProviderFactory;

	private final ITerrainBrushBorderAlgo borderAlgo;

	private final float borderSize;

	/** Maps between global and local (pixel) space. */
	private final Vector3Df globalToLocalScale, localToGlobalScale;

	/**
	 * The dimensions use dimI-1 and dimJ-1, so pixel 0 maps to the translation and the last pixel
	 * to translation plus scale. For example, dimI=257 and scale.x=512 give 0.5 pixels per unit
	 * and 2 units per pixel.
	 */
	public TerrainBrushAlgo(TerrainBrushAlgoState editState, float brushSize, IDeltaValueProviderFactory deltaValueProviderFactory, ITerrainBrushBorderAlgo borderAlgo) {
		this.editState = editState;
		this.brushSize = brushSize;
		this.deltaValueProviderFactory = deltaValueProviderFactory;
		this.borderAlgo = borderAlgo;
		this.borderSize = borderAlgo.getBorderSize();

		final Vector3Df scale = editState.getAttribute().getScale();
		final HeightmapAttribute.DeltaFrame updateFrame = editState.getUpdateDeltaFrame();
		final Vector3Df dimensions = new Vector3Df(updateFrame.getDimI()-1, 1, updateFrame.getDimJ()-1);

		this.globalToLocalScale = dimensions.div(scale);
		this.localToGlobalScale = scale.div(dimensions);
	}

	/**
	 * Converts a pixel position to global space as px/dims*scale+translation and applies a single
	 * dab with no stroke.
	 */
	public void updateDeltaFrame(int px_x, int px_z) {
		final HeightmapAttribute.DeltaFrame updateFrame = this.editState.getUpdateDeltaFrame();
		final Vector3Df dimensions = new Vector3Df(updateFrame.getDimI()-1, 1, updateFrame.getDimJ()-1);
		final Vector3Df scale = this.editState.getAttribute().getScale();
		final Vector3Df translation = this.editState.getAttribute().getTranslation();
		updateDeltaFrame(new Vector3Df(px_x, 0, px_z).divEq(dimensions).mulEq(scale).addEq(translation), null);
	}

	/** Note: in global space. The {@code oldPos} is used for a stroke and linear interpolation. */
	public void updateDeltaFrame(Vector3Df newPos, Vector3Df oldPos) {
		// For a stroke the provider gets the union of both end rectangles, and
		// writeUpdateToNewDeltaFrame copies back that whole union.
		final Rectangle newUpdateRect = computeUpdateRect(newPos);
		final Rectangle updateRect = oldPos == null ? newUpdateRect : newUpdateRect.union(computeUpdateRect(oldPos));
		final IDeltaValueProvider deltaValueProvider = this.deltaValueProviderFactory.createDeltaValueProvider(this.editState, updateRect);

		if(oldPos != null) {
			final HeightmapAttribute attribute = this.editState.getAttribute();
			final Vector3Df scale = attribute.getScale();
			// The step is one pixel's extent along the finer axis, so consecutive dabs are at most
			// about a pixel apart.
			final float stepSize = Math.min(
				scale.x() / attribute.getHeightMapResolutionU(),
				scale.z() / attribute.getHeightMapResolutionV()
			);

			Vector3Df delta = newPos.sub(oldPos);
			final float totalDistance = delta.length();
			// For example, a distance of 10 with a step of 2.5 gives 4 steps: dabs at i=1..3 here,
			// plus the final one at newPos. Equal positions give 0 steps, so only the final dab
			// runs.
			final int logicalStepCount = (int) Math.ceil(totalDistance / stepSize);
			// Scales the direction vector to one step length, totalDistance/logicalStepCount.
			delta.mulEq(totalDistance/logicalStepCount/totalDistance);

			// NOTE: skip the last step because we'll do it separately below
			for(int i = 1; i < logicalStepCount; ++i) {
				final Vector3Df innerNewPos = oldPos.add(delta.mul(i));
				final Rectangle innerNewUpdateRect = computeUpdateRect(innerNewPos);
				updateDeltaFrameInternal(deltaValueProvider, innerNewPos, innerNewUpdateRect);
			}
		}

		updateDeltaFrameInternal(deltaValueProvider, newPos, newUpdateRect);

		this.editState.writeUpdateToNewDeltaFrame(updateRect);
	}

	/** Note: in global space. */
	private void updateDeltaFrameInternal(IDeltaValueProvider deltaValueProvider, Vector3Df newPos, Rectangle updateRect) {
		final HeightmapAttribute attribute = this.editState.getAttribute();
		final HeightmapAttribute.DeltaFrame updateFrame = this.editState.getUpdateDeltaFrame();

		final Vector3Df translation = attribute.getTranslation();
		final Vector3Df brushSize = new Vector3Df(this.brushSize, 0, this.brushSize);
		final float brushSqr = this.brushSize * this.brushSize;
		// Radius of the outer edge of the border ring. Squared forms avoid square roots in the
		// distance tests.
		final float border_outerSize = this.brushSize + this.borderSize;

		final Vector3Df outerRadiusV = new Vector3Df(border_outerSize, 0, border_outerSize);
		final float border_outerSize_sqr = border_outerSize * border_outerSize;
		// Adding translPos to a pixel's global position gives its offset from the brush center.
		// nTranslPos is the brush center relative to the heightmap origin.
		final Vector3Df translPos = translation.sub(newPos);
		final Vector3Df nTranslPos = translPos.negate();

		final int minX = updateRect.x, maxX = minX+updateRect.width-1;
		final int minY = updateRect.y, maxY = minY+updateRect.height-1;

		// pixel space
		final Vector3Df pixelSpaceCenter = translPos.negate().mulEq(this.globalToLocalScale);

		// regionSize is the pixel count of the rectangle, for example 9 for a 3x3 rectangle.
		this.borderAlgo.initUpdate(new UpdateData(
			this.globalToLocalScale,
			this.localToGlobalScale,
			translPos,
			nTranslPos,
			pixelSpaceCenter,
			outerRadiusV,
			updateRect.width*updateRect.height
		));

		final Vector3Df
			heightFrameSpace = new Vector3Df(),
			dir = new Vector3Df(),
			borderDirV = new Vector3Df(), borderV = new Vector3Df();

		this.editState.setDirty(updateRect);

		for(int y = minY; y <= maxY; ++y) {
			for(int x = minX; x <= maxX; ++x) {
				// pixel position in global space, relative to the brush center
				heightFrameSpace.set(x, 0, y).mulEq(this.localToGlobalScale).addEq(translPos);

				// flatten height
				heightFrameSpace.y(0);

				float currentBrushDst_sqr = heightFrameSpace.lengthSquared();
				// Pixels beyond brush plus border are untouched even though they lie in the
				// rectangle's corners.
				if(currentBrushDst_sqr > border_outerSize_sqr) continue;

				// Inside the brush, the falloff is set to 1. Border falloffs never exceed 1 and
				// the later test is a strict less-than, so a later dab's border cannot overwrite
				// brush pixels.
				if(currentBrushDst_sqr <= brushSqr) {
					updateFrame.setDelta(x, updateFrame.getDimJ()-y-1, deltaValueProvider.getDeltaValue(this.editState, x, y));
					this.editState.getDistFrame().setBrightness(x, updateFrame.getDimJ()-y-1, 0, 1);
				} else {
					// falloff from 1 at the brush edge to 0 at the outer border edge
					final float newFallout = MathUtilities.clamp(0, 1, (border_outerSize - heightFrameSpace.length()) / this.borderSize);
					// only update if this pixel has not received a stronger falloff yet
					if(this.editState.getDistFrame().getBrightness(x, updateFrame.getDimJ()-y-1, 0) < newFallout) {
						// the normalised direction
						dir.set(heightFrameSpace).normalize();
						// Point on the brush edge in the pixel's direction, converted to pixel
						// space relative to the heightmap origin.
						borderDirV.set(dir).mulEq(brushSize).addEq(nTranslPos).mulEq(this.globalToLocalScale);
							final int border_px_x = computePixelIdx(borderDirV.x(), pixelSpaceCenter.x());
							final int border_px_y = computePixelIdx(borderDirV.z(), pixelSpaceCenter.z());
						// Same direction projected to the outer edge of the border ring.
						borderV.set(dir).mulEq(outerRadiusV).addEq(nTranslPos).mulEq(this.globalToLocalScale);
							final int ref_px_x = computePixelIdx(borderV.x(), pixelSpaceCenter.x());
							final int ref_px_y = computePixelIdx(borderV.z(), pixelSpaceCenter.z());

						if(deltaValueProvider.shouldUpdateBorderPixelsBetweenSrcDst(this.editState, border_px_x, border_px_y, ref_px_x, ref_px_y)) {
							this.editState.getDistFrame().setBrightness(x, updateFrame.getDimJ()-y-1, 0, newFallout);

							// new elevation at the brush edge along this direction
							final float border_origin_elevation =
								this.editState.sampleElevation(null, border_px_x, border_px_y) +
								deltaValueProvider.getDeltaValue(this.editState, border_px_x, border_px_y);

							// The supplier defers sampling the old frame at the outer edge until
							// the border algorithm asks for it.
							this.borderAlgo.updateBorderPixel(dir, x, y, newFallout, border_origin_elevation, () -> {
								// old elevation at the outer border edge
								return this.editState.sampleElevation(this.editState.getOldDeltaFrame(), ref_px_x, ref_px_y);
							});
						}
					}
				}
			}
		}

		this.borderAlgo.finalizeUpdate();
	}

	/**
	 * Rounds toward the brush center so edge samples stay on the inner side. For example, with
	 * center 10, 12.7 gives 12 and 7.3 gives 8.
	 */
	private int computePixelIdx(float component, float centerComponent) {
		component = component >= centerComponent ? (float) Math.floor(component) : (float) Math.ceil(component);
		return (int) component;
	}

	/**
	 * Builds the pixel-space bounding square of the outer radius, rounding the minimum down and
	 * the maximum up, then clamping to the frame. The resulting width and height are inclusive
	 * counts of pixels.
	 */
	private Rectangle computeUpdateRect(Vector3Df newPos) {
		final HeightmapAttribute attribute = this.editState.getAttribute();
		final HeightmapAttribute.DeltaFrame updateFrame = this.editState.getUpdateDeltaFrame();

		final Vector3Df translation = attribute.getTranslation();

		final float border_outerSize = this.brushSize + this.borderSize;
		final Vector3Df outerRadiusV = new Vector3Df(border_outerSize, 0, border_outerSize);

		Vector3Df minV = newPos.sub(outerRadiusV).subEq(translation).mulEq(this.globalToLocalScale);
		Vector3Df maxV = newPos.add(outerRadiusV).subEq(translation).mulEq(this.globalToLocalScale);

		final int minX = Math.max(0, (int) Math.floor(minV.x()));
		final int maxX = Math.min(updateFrame.getDimI()-1, (int) Math.ceil(maxV.x()));
		
		final int minY = Math.max(0, (int) Math.floor(minV.z()));
		final int maxY = Math.min(updateFrame.getDimJ()-1, (int) Math.ceil(maxV.z()));

		return new Rectangle(minX, minY, maxX-minX+1, maxY-minY+1);
	}

	public static enum BorderAlgo {
		NONE(I18N.NONE.value()),
		SMOOTH_RANGE(I18N.SMOOTH_RANGE.value()),
		CONSTANT_GRADIENT(I18N.CONSTANT_GRADIENT.value());

		private final String name;

		private BorderAlgo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches the localized display name and returns null when none matches.
		 */
		public static BorderAlgo fromName(String name) {
			return Stream.of(BorderAlgo.values()).filter(algo -> algo.name.equals(name)).findFirst().orElse(null);
		}
	}

	/**
	 * Samples the attribute height at each pixel only once per state, using a bit flag per pixel.
	 * Heights the attribute cannot supply are stored as NaN.
	 */
	private static final class ElevationCache {
		private final HeightmapAttribute attribute;

		private final BitSet cacheFlags;

		private final FloatFrame cache;

		private final Vector3Df scale, translation;

		public ElevationCache(HeightmapAttribute attribute) {
			this.attribute = attribute;
			this.cacheFlags = new BitSet(attribute.getHeightMapResolutionU()*attribute.getHeightMapResolutionV());
			this.cache = new FloatFrame(attribute.getHeightMapResolutionU(), attribute.getHeightMapResolutionV());
			
			// size of one pixel step in global space
			this.scale = attribute.getScale().div(new Vector3Df(attribute.getHeightMapResolutionU()-1, 1, attribute.getHeightMapResolutionV()-1));
			this.translation = attribute.getTranslation();
		}

		public float sampleElevation(int x, int z) {
			// Row-major index over the V resolution, consistent with the BitSet size of U times V.
			final int idx = x*this.attribute.getHeightMapResolutionV()+z;
			if(!this.cacheFlags.get(idx)) {
				this.cacheFlags.set(idx);

				// Converts the pixel to global space with resolution-1 spacing, matching the
				// mapping used by the brush.
				final Vector3Df p = new Vector3Df(x, 0, z).mulEq(this.scale).addEq(this.translation);

				final Double val = this.attribute.sampleHeight(p.x(), p.z(), null, true);
				this.cache.setBrightness(x, z, 0, val != null ? val.floatValue() : Float.NaN);
			}
			
			return this.cache.getBrightness(x, z, 0);
		}
	}
}
