// Stand-in for the host's org.corebounce.lib3d2.misc.C3DAssets: plain (the built-in texture frames: a grey frame and an "unknown texture" checker board).
package org.corebounce.lib3d2.misc;

import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;

public final class C3DAssets
{
	public enum Frames
	{
		GRAY, UNKNONW_TEXTURE;

		private Frame frame;

		public synchronized Frame getFrame()
		{
			if (frame == null)
			{
				int n = this == GRAY ? 2 : 8;
				RGB8Frame f = new RGB8Frame(n, n);
				for (int j = 0; j < n; j++)
					for (int i = 0; i < n; i++)
						for (int k = 0; k < 3; k++)
							f.setBrightness(i, j, k, this == GRAY ? 0.5f : ((i + j) % 2 == 0 ? 1f : (k == 1 ? 0f : 1f)));
				frame = f;
			}
			return frame;
		}
	}
}
