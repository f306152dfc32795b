// Stand-in for the host's org.corebounce.video.IFrameSink: working replacement (interface).
package org.corebounce.video;

import java.io.IOException;

/** A sink for frames; written out at the latest on close. */
public interface IFrameSink extends AutoCloseable
{
	void setFrame(Frame frame) throws IOException;

	@Override
	void close() throws IOException;
}
