// Stand-in for the host's org.corebounce.video.FrameSourceSinkRegistry: working replacement (sources/sinks by file extension).
package org.corebounce.video;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Opens frame sources and sinks for files by their extension (still images only). */
public final class FrameSourceSinkRegistry
{
	private FrameSourceSinkRegistry()
	{}

	public static IFrameSource newSource(File file) throws IOException
	{
		if (!Arrays.asList(StillFrameSource.EXTENSIONS).contains(StillFrameSource.extension(file)))
			throw new IOException("no frame source for " + file);
		return new StillFrameSource(file);
	}

	public static IFrameSink newSink(File file) throws IOException
	{
		if (!Arrays.asList(StillFrameStreamSink.getPixmapExtensions()).contains(StillFrameSource.extension(file)))
			throw new IOException("no frame sink for " + file);
		return new StillFrameStreamSink(file);
	}
}
