// Stand-in for the host's org.corebounce.video.Grey16Frame: working replacement (16 bit grey samples).
package org.corebounce.video;

/** Frame of unsigned 16 bit grey samples; brightness is value / 65535. 8 bit grey images load as this too. */
public class Grey16Frame extends Frame
{
	protected final short[] data;

	public Grey16Frame(int dimI, int dimJ)
	{
		super(dimI, dimJ, 1);
		data = new short[dimI * dimJ];
	}

	/** Grey values of the float frame scaled from its min/max to 0..65535 (NaN gives 0); colour channels are averaged. */
	public Grey16Frame(FloatFrame frame)
	{
		this(frame.dimI, frame.dimJ);
		float[] mm = frame.getMinMax();
		float range = mm[1] - mm[0];
		int nk = Math.min(3, frame.dimK);
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
			{
				float v = 0;
				for (int k = 0; k < nk; k++)
					v += frame.getBrightness(i, j, k);
				v /= nk;
				setBrightness(i, j, 0, Float.isNaN(v) || range <= 0 ? 0 : (v - mm[0]) / range);
			}
	}

	private Grey16Frame(Grey16Frame other)
	{
		super(other.dimI, other.dimJ, 1);
		data = other.data.clone();
	}

	float get(int n)
	{
		return (data[n] & 0xFFFF) / 65535f;
	}

	public int getValue16(int i, int j)
	{
		return data[index(i, j, 0)] & 0xFFFF;
	}

	public void setValue16(int i, int j, int value)
	{
		data[index(i, j, 0)] = (short) value;
	}

	@Override
	public float getBrightness(int i, int j, int k)
	{
		return get(index(i, j, k));
	}

	@Override
	public void setBrightness(int i, int j, int k, float value)
	{
		data[index(i, j, k)] = (short) Math.round(Math.max(0, Math.min(1, value)) * 65535);
	}

	@Override
	public Grey16Frame copy()
	{
		return new Grey16Frame(this);
	}
}
