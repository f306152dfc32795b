// Stand-in for the host's org.corebounce.video.IFrameSource: working replacement (interface).
package org.corebounce.video;

import java.io.IOException;

/** A source of frames; still images have one frame for every time. */
public interface IFrameSource extends AutoCloseable
{
	Frame getFrame(double time) throws IOException;

	@Override
	void close() throws IOException;
}
