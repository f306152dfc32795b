// Stand-in for the host's org.corebounce.video.IMetaDataFrameSource: working replacement (interface).
package org.corebounce.video;

import java.util.Map;

/** A frame source with text metadata (key to value). */
public interface IMetaDataFrameSource extends IFrameSource
{
	/** The metadata; an unreadable file gives java.io.UncheckedIOException. */
	Map<String, String> getMetadata();
}
