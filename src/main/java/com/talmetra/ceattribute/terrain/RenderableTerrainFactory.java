/*
 * Builds renderable tiled terrain from a heightmap attribute, shrinking the elevation resolution
 * to fit both the GL maximum texture dimension and the texture buffer size. Both limits are
 * computed once at class load; each is rounded down to a multiple of a power-of-two padding
 * alignment derived from its subdivision level. createTerrain scales the pixmap dimensions by the
 * tighter limit and derives the subdivision level from the larger result. It then hands
 * TiledTerrain a NaN-padded float frame aligned to that level.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.IRenderableTerrain;

import java.io.IOException;

import org.corebounce.lib3d2.C3DGLVersion;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.video.Frame;

public final class RenderableTerrainFactory {

	private static final int MAX_TEXTURE_DIMENSION_ALIGNMENT = computePaddingAlignment(
			computeMaxSubdivLevel(C3DGLVersion.maxTextureDimension()));

	private static final double MAX_DIMENSION_GL_TEXTURE_DIMENSION = computeMaxDimension(
			C3DGLVersion.maxTextureDimension(), MAX_TEXTURE_DIMENSION_ALIGNMENT);

	private static final double SQRT_MAX_TEXTURE_BUFFER_SIZE = Math.sqrt(C3DGLVersion.maxTextureBufferSize());

	private static final int MAX_BUFFER_SIZE_ALIGNMENT = computePaddingAlignment(
			computeMaxSubdivLevel((int) Math.ceil(SQRT_MAX_TEXTURE_BUFFER_SIZE)));

	private static final double MAX_DIMENSION_GL_BUFFER_SIZE = computeMaxDimension(
			(int) Math.floor(SQRT_MAX_TEXTURE_BUFFER_SIZE), MAX_BUFFER_SIZE_ALIGNMENT);

	public static IRenderableTerrain createTerrain(HeightmapAttribute attribute, C3DGLTexture.C3DGLTextureHandle textureHandle)
			throws IOException {

		Frame pixmapFrame = attribute.getPixmapFrameOrNull();
		// With fewer than two pixels on either axis there is no cell, so null is returned; null is
		// also returned when no sampler can be created.
		if (pixmapFrame == null || pixmapFrame.dimI < 2 || pixmapFrame.dimJ < 2) {
			return null;
		}

		TerrainSampler terrainSampler = attribute.createTerrainSampler(true);
		if (terrainSampler == null)
			return null;

		int elevationResolutionU = adjustToGlLimits(pixmapFrame, pixmapFrame.dimI);
		int elevationResolutionV = adjustToGlLimits(pixmapFrame, pixmapFrame.dimJ);
		int maxSubdivLevel = computeMaxSubdivLevel(Math.max(elevationResolutionU, elevationResolutionV));
		return new TiledTerrain(
				terrainSampler,
				attribute,
				new NanPaddedFloatFrame(
						elevationResolutionU,
						elevationResolutionV,
						computePaddingAlignment(maxSubdivLevel)),
				textureHandle,
				maxSubdivLevel);
	}

	public static int getElevationResolutionU(HeightmapAttribute attribute) {

		Frame pixmapFrame = attribute.getPixmapFrameOrNull();
		// Without a pixmap, the minimum resolution of 2 is reported.
		if (pixmapFrame == null)
			return 2;
		return adjustToGlLimits(pixmapFrame, pixmapFrame.dimI);
	}

	public static int getElevationResolutionV(HeightmapAttribute attribute) {

		Frame pixmapFrame = attribute.getPixmapFrameOrNull();
		if (pixmapFrame == null)
			return 2;
		return adjustToGlLimits(pixmapFrame, pixmapFrame.dimJ);
	}

	private static int adjustToGlLimits(Frame pixmapFrame, int value) {

		// The scale never exceeds 1, so the resolution only shrinks, and floor keeps the result
		// within the limit.
		return Math.min(value, (int) Math.floor(getGlLimitScale(pixmapFrame) * value));
	}

	private static double getGlLimitScale(Frame pixmapFrame) {

		int maxDimension = Math.max(pixmapFrame.dimI, pixmapFrame.dimJ);
		double maxDimensionScale = MAX_DIMENSION_GL_TEXTURE_DIMENSION / maxDimension;
		// Each sample takes four bytes, and the buffer limit is applied as the side of a square.
		// For example, 1000x1000 gives 4000000 bytes and a side of 2000, so a limit side of 1000
		// halves each axis.
		int textureBufferDataSize = 4 * pixmapFrame.dimI * pixmapFrame.dimJ;
		double maxBufferScale = MAX_DIMENSION_GL_BUFFER_SIZE / Math.sqrt(textureBufferDataSize);
		return Math.min(1., Math.min(maxDimensionScale, maxBufferScale));
	}

	private static int computePaddingAlignment(int maxSubdivLevel) {

		return (int) Math.pow(2, maxSubdivLevel);
	}

	private static int computeMaxSubdivLevel(int resolution) {
		// Computes ceil(log2(resolution - 1)) minus TiledTerrain.QUAD_RESOLUTION_EXPONENT, floored
		// at 0. For example, resolution 1025 gives 10, so an exponent of 6 would yield level 4 and
		// alignment 16.
		return Math.max(0, (int) Math.ceil(Math.log(resolution - 1) / Math.log(2)) - TiledTerrain.QUAD_RESOLUTION_EXPONENT);
	}

	private static int computeMaxDimension(int maxGlDimension, int paddingAlignment) {
		// Rounds down to a multiple of the alignment; for example, 1000 with alignment 16 becomes
		// 992.
		return maxGlDimension - maxGlDimension % paddingAlignment;
	}
}
