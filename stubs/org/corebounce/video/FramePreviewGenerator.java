// Stand-in for the host's org.corebounce.video.FramePreviewGenerator: working replacement (colour property of image files).
package org.corebounce.video;

import java.awt.image.BufferedImage;

import org.corebounce.preview.AbstractPreviewGenerator;
import org.eclipse.core.resources.IFile;

/** Preview facts of image files. */
public class FramePreviewGenerator extends AbstractPreviewGenerator
{
	/** Sets the file's "color" property: true if any pixel's red, green and blue differ (a colour image, not grey). */
	public static void setColorPropeties(BufferedImage image, IFile file)
	{
		boolean color = false;
		for (int y = 0; y < image.getHeight() && !color; y++)
			for (int x = 0; x < image.getWidth() && !color; x++)
			{
				int rgb = image.getRGB(x, y);
				color = (rgb >> 16 & 0xFF) != (rgb >> 8 & 0xFF) || (rgb >> 8 & 0xFF) != (rgb & 0xFF);
			}
		setProperty(file, "color", Boolean.toString(color));
	}
}
