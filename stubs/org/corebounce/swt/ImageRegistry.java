// Stand-in for the host's org.corebounce.swt.ImageRegistry: working replacement (plug-in images from the class path).
package org.corebounce.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/** Images of the plug-ins, read from the class path (the plug-in id is not needed to find them); null where SWT cannot read the file (e.g. SVG). */
public final class ImageRegistry
{
	private static final Map<String, ImageData> DATA = new HashMap<>();
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private static synchronized ImageData data(String path)
	{
		if (DATA.containsKey(path))
			return DATA.get(path);
		ImageData d = null;
		try (InputStream in = ImageRegistry.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path))
		{
			if (in != null)
				d = new ImageData(in);
		}
		catch (SWTException | java.io.IOException e)
		{
			d = null; // not a format SWT reads
		}
		DATA.put(path, d);
		return d;
	}

	/** @return the shared image (do not dispose), or null */
	public static synchronized Image getPluginImage(String pluginId, String path)
	{
		Image i = IMAGES.get(path);
		if (i == null || i.isDisposed())
		{
			ImageData d = data(path);
			if (d == null)
				return null;
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			i = new Image(display, d);
			IMAGES.put(path, i);
		}
		return i;
	}

	/** @return a descriptor of the image, or null */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path)
	{
		ImageData d = data(path);
		return d == null ? null : ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? d : null);
	}
}
