// Stand-in for the host's org.corebounce.video.RGB8Frame: working replacement (8 bit per channel samples).
package org.corebounce.video;

/** Frame of 8 bit RGB samples (dimK 3); brightness is value / 255. */
public class RGB8Frame extends Frame
{
	protected final byte[] data;

	public RGB8Frame(int dimI, int dimJ)
	{
		this(dimI, dimJ, 3);
	}

	protected RGB8Frame(int dimI, int dimJ, int dimK)
	{
		super(dimI, dimJ, dimK);
		data = new byte[dimI * dimJ * dimK];
	}

	/** Grey to RGB: each channel the upper 8 bits of the 16 bit value. */
	public RGB8Frame(Grey16Frame grey)
	{
		this(grey.dimI, grey.dimJ);
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
			{
				byte v = (byte) (grey.getValue16(i, j) >> 8);
				for (int k = 0; k < 3; k++)
					data[index(i, j, k)] = v;
			}
	}

	public void setValue8(int i, int j, int k, int value)
	{
		data[index(i, j, k)] = (byte) value;
	}

	@Override
	public float getBrightness(int i, int j, int k)
	{
		return (data[index(i, j, k)] & 0xFF) / 255f;
	}

	@Override
	public void setBrightness(int i, int j, int k, float value)
	{
		data[index(i, j, k)] = (byte) Math.round(Math.max(0, Math.min(1, value)) * 255);
	}

	@Override
	public RGB8Frame copy()
	{
		RGB8Frame c = dimK == 4 ? new RGBA8Frame(dimI, dimJ) : new RGB8Frame(dimI, dimJ);
		System.arraycopy(data, 0, c.data, 0, data.length);
		return c;
	}
}
