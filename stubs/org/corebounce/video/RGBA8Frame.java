// Stand-in for the host's org.corebounce.video.RGBA8Frame: working replacement (8 bit RGBA samples).
package org.corebounce.video;

/** Frame of 8 bit RGBA samples (dimK 4, k = 3 is alpha). */
public class RGBA8Frame extends RGB8Frame
{
	public RGBA8Frame(int dimI, int dimJ)
	{
		super(dimI, dimJ, 4);
	}

	/** Float to RGBA: values scaled from the frame's min/max to 0..255; NaN samples become transparent. */
	public RGBA8Frame(FloatFrame frame)
	{
		this(frame.dimI, frame.dimJ);
		float[] mm = frame.getMinMax();
		boolean alpha = frame.dimK == 4 || frame.dimK == 2;
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
			{
				boolean nan = Float.isNaN(frame.getBrightness(i, j, 0));
				for (int k = 0; k < 3; k++)
					data[index(i, j, k)] = (byte) frame.to8(i, j, frame.dimK >= 3 ? k : 0, mm[0], mm[1]);
				data[index(i, j, 3)] = (byte) (nan ? 0 : alpha ? frame.to8(i, j, frame.dimK - 1, 0, 1) : 255);
			}
	}
}
