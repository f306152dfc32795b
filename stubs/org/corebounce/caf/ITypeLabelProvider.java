// Stand-in for the host's org.corebounce.caf.ITypeLabelProvider: working replacement.
package org.corebounce.caf;

import org.eclipse.swt.graphics.Image;

/** Names and pictures the kind of an object (e.g. a layer type). */
public interface ITypeLabelProvider
{
	enum ImageSize
	{
		SMALL_16x16
	}

	String getTypeLabel();

	Image getTypeImage(ImageSize size);
}
