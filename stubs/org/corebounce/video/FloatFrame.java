// Stand-in for the host's org.corebounce.video.FloatFrame: working replacement (float samples).
package org.corebounce.video;

import org.eclipse.swt.graphics.Rectangle;

/** Frame of float samples (e.g. elevations, deltas). */
public class FloatFrame extends Frame
{
	protected final float[] data;

	public FloatFrame(int dimI, int dimJ)
	{
		this(dimI, dimJ, 1);
	}

	public FloatFrame(int dimI, int dimJ, int dimK)
	{
		super(dimI, dimJ, dimK);
		data = new float[dimI * dimJ * dimK];
	}

	public FloatFrame(FloatFrame other)
	{
		super(other.dimI, other.dimJ, other.dimK);
		data = other.data.clone();
	}

	/** Expands the 16 bit grey values (0..1) into the range minMax[0]..minMax[1]. */
	public FloatFrame(Grey16Frame grey, float[] minMax)
	{
		this(grey.dimI, grey.dimJ, grey.dimK);
		for (int n = 0; n < data.length; n++)
			data[n] = minMax[0] + grey.get(n) * (minMax[1] - minMax[0]);
	}

	@Override
	public float getBrightness(int i, int j, int k)
	{
		return data[index(i, j, k)];
	}

	@Override
	public void setBrightness(int i, int j, int k, float value)
	{
		data[index(i, j, k)] = value;
		range = null;
	}

	private float[] range;

	/** The image value at u, v in [0,1]: the sample scaled from the frame's min/max (as the image's 8/16 bit values are). */
	@Override
	public float getBrightnessUV(double u, double v, int k, boolean bilinear)
	{
		float[] mm = range;
		if (mm == null)
			range = mm = getMinMax();
		float raw = super.getBrightnessUV(u, v, k, bilinear);
		return mm[1] > mm[0] ? (raw - mm[0]) / (mm[1] - mm[0]) : 0;
	}

	@Override
	public FloatFrame copy()
	{
		return new FloatFrame(this);
	}

	/** Min and max of all samples, NaN ignored ({0,0} if there is none). */
	public float[] getMinMax()
	{
		return getMinMax(new Rectangle(0, 0, dimI, dimJ));
	}

	/** Min and max of the samples inside region (clipped to the frame), NaN ignored. */
	public float[] getMinMax(Rectangle region)
	{
		float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
		int i1 = Math.min(dimI, region.x + region.width), j1 = Math.min(dimJ, region.y + region.height);
		for (int j = Math.max(0, region.y); j < j1; j++)
			for (int i = Math.max(0, region.x); i < i1; i++)
				for (int k = 0; k < dimK; k++)
				{
					float v = data[index(i, j, k)];
					if (v < min) min = v;
					if (v > max) max = v;
				}
		return min > max ? new float[] { 0, 0 } : new float[] { min, max };
	}

	boolean hasNaN()
	{
		for (float v : data)
			if (Float.isNaN(v))
				return true;
		return false;
	}

	/** Copy of the block starting at (offI, offJ, offK); samples outside this frame are 0. */
	public FloatFrame getSubframe(int offI, int offJ, int offK, int sizeI, int sizeJ, int sizeK)
	{
		FloatFrame sub = new FloatFrame(sizeI, sizeJ, sizeK);
		for (int j = 0; j < sizeJ; j++)
			for (int i = 0; i < sizeI; i++)
				for (int k = 0; k < sizeK; k++)
				{
					int si = offI + i, sj = offJ + j, sk = offK + k;
					if (si >= 0 && sj >= 0 && sk >= 0 && si < dimI && sj < dimJ && sk < dimK)
						sub.data[sub.index(i, j, k)] = data[index(si, sj, sk)];
				}
		return sub;
	}

	/** Writes sub into this frame at (offI, offJ, offK); parts outside this frame are dropped. */
	public void setSubframe(int offI, int offJ, int offK, FloatFrame sub)
	{
		for (int j = 0; j < sub.dimJ; j++)
			for (int i = 0; i < sub.dimI; i++)
				for (int k = 0; k < sub.dimK; k++)
				{
					int ti = offI + i, tj = offJ + j, tk = offK + k;
					if (ti >= 0 && tj >= 0 && tk >= 0 && ti < dimI && tj < dimJ && tk < dimK)
						data[index(ti, tj, tk)] = sub.data[sub.index(i, j, k)];
				}
		range = null;
	}
}
