// Stand-in for the host's org.corebounce.video.Frame: working replacement (image samples in memory, javax.imageio conversion).
package org.corebounce.video;

import java.awt.image.BufferedImage;

/**
 * An image of dimI x dimJ pixels with dimK channels. Rows are bottom-up: j = 0 is the image's bottom row.
 * Brightness is a channel value: 0..1 for 8/16 bit frames, the stored value for float frames.
 */
public abstract class Frame
{
	public final int dimI;
	public final int dimJ;
	public final int dimK;

	protected Frame(int dimI, int dimJ, int dimK)
	{
		if (dimI < 0 || dimJ < 0 || dimK < 1)
			throw new IllegalArgumentException("bad frame size " + dimI + "x" + dimJ + "x" + dimK);
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
	}

	/** Tells users of the frame that its samples were changed in place; none here keeps a copy of them (the renderer is plain). */
	public void modified()
	{}

	protected final int index(int i, int j, int k)
	{
		return (j * dimI + i) * dimK + k;
	}

	public abstract float getBrightness(int i, int j, int k);

	public abstract void setBrightness(int i, int j, int k, float value);

	public abstract Frame copy();

	/** True if the last channel is alpha (RGBA). */
	public boolean hasAlpha()
	{
		return dimK == 4;
	}

	/** Bilinear read at u, v in [0,1] (i = u(dimI-1), j = v(dimJ-1)) as the plug-in's delta map samples it (TerrainSampler.delta). */
	public float getBrightnessBilinear(double u, double v, int k)
	{
		return bilinearAt(u * (dimI - 1), v * (dimJ - 1), k);
	}

	/** Bilinear read at pixel coordinates (i, j), clamped to the frame. */
	private float bilinearAt(double i, double j, int k)
	{
		double ci = Math.max(0, Math.min(dimI - 1, i));
		double cj = Math.max(0, Math.min(dimJ - 1, j));
		int i0 = (int) Math.floor(ci), j0 = (int) Math.floor(cj);
		int i1 = Math.min(i0 + 1, dimI - 1), j1 = Math.min(j0 + 1, dimJ - 1);
		double fi = ci - i0, fj = cj - j0;
		double v00 = getBrightness(i0, j0, k), v10 = getBrightness(i1, j0, k);
		double v01 = getBrightness(i0, j1, k), v11 = getBrightness(i1, j1, k);
		return (float) ((v00 * (1 - fi) + v10 * fi) * (1 - fj) + (v01 * (1 - fi) + v11 * fi) * fj);
	}

	/** Image value in [0,1] at texture coordinates u, v in [0,1]: i = u(dimI-1), j = v(dimJ-1) (FloatFrame: scaled from its min/max). */
	public float getBrightnessUV(double u, double v, int k, boolean bilinear)
	{
		double i = u * (dimI - 1), j = v * (dimJ - 1);
		if (bilinear)
			return bilinearAt(i, j, k);
		return getBrightness((int) Math.max(0, Math.min(dimI - 1, Math.round(i))), (int) Math.max(0, Math.min(dimJ - 1, Math.round(j))), k);
	}

	/** 8 bit value (0..255) of a channel for display; float frames are scaled by their min/max. */
	protected int to8(int i, int j, int k, float min, float max)
	{
		float v = getBrightness(i, j, k);
		if (Float.isNaN(v))
			return 0;
		float n = max > min ? (v - min) / (max - min) : 0;
		return Math.max(0, Math.min(255, Math.round(n * 255)));
	}

	/** The frame as an AWT image (top row first), grey, RGB or ARGB. */
	public BufferedImage toBufferedImage()
	{
		float min = 0, max = 1;
		if (this instanceof FloatFrame)
		{
			float[] mm = ((FloatFrame) this).getMinMax();
			min = mm[0];
			max = mm[1];
		}
		boolean alpha = hasAlpha() || (this instanceof FloatFrame && dimK == 1 && ((FloatFrame) this).hasNaN());
		BufferedImage img = new BufferedImage(dimI, dimJ, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
			{
				int r = to8(i, j, 0, min, max);
				int g = dimK >= 3 ? to8(i, j, 1, min, max) : r;
				int b = dimK >= 3 ? to8(i, j, 2, min, max) : r;
				int a = 255;
				if (hasAlpha())
					a = to8(i, j, dimK - 1, 0, 1);
				else if (alpha && Float.isNaN(getBrightness(i, j, 0)))
					a = 0;
				img.setRGB(i, dimJ - 1 - j, (a << 24) | (r << 16) | (g << 8) | b);
			}
		return img;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + dimI + "x" + dimJ + "x" + dimK + "]";
	}
}
