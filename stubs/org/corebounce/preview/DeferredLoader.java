// Stand-in for the host's org.corebounce.preview.DeferredLoader: working replacement (image preview loaded in the background).
package org.corebounce.preview;

import java.awt.image.BufferedImage;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Shows a preview of an image file in a label or tool item: the image is read on a background thread, scaled to fit the
 * preview size (the label's layout size hint, else 64 pixels) keeping its aspect, and set on the UI thread.
 */
public class DeferredLoader
{
	private static final int DEFAULT_SIZE = 64;

	private final Widget widget;
	private final Display display;
	private Image created;
	private int generation;

	public DeferredLoader(Label label, IFile file)
	{
		this((Widget) label, file);
	}

	public DeferredLoader(ToolItem item, IFile file)
	{
		this((Widget) item, file);
	}

	private DeferredLoader(Widget widget, IFile file)
	{
		this.widget = widget;
		this.display = widget.getDisplay();
		widget.addListener(org.eclipse.swt.SWT.Dispose, e -> disposeCreated());
		setResource(file);
	}

	/** Loads the preview of another file (null: no image). */
	public void setResource(IFile file)
	{
		int gen = ++generation;
		if (file == null || !file.exists())
		{
			show(gen, null);
			return;
		}
		int[] size = previewSize();
		Thread t = new Thread(() -> {
			ImageData data = null;
			try (IFrameSource source = FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(file)))
			{
				data = scaled(source.getFrame(0.5).toBufferedImage(), size[0], size[1]);
			}
			catch (Exception e)
			{
				// unreadable image: no preview
			}
			ImageData d = data;
			if (!display.isDisposed())
				display.asyncExec(() -> show(gen, d));
		}, "preview " + file.getName());
		t.setDaemon(true);
		t.start();
	}

	private int[] previewSize()
	{
		if (widget instanceof Label && ((Label) widget).getLayoutData() instanceof GridData)
		{
			GridData gd = (GridData) ((Label) widget).getLayoutData();
			if (gd.widthHint > 0 && gd.heightHint > 0)
				return new int[] { gd.widthHint, gd.heightHint };
		}
		return new int[] { DEFAULT_SIZE, DEFAULT_SIZE };
	}

	private void show(int gen, ImageData data)
	{
		if (gen != generation || widget.isDisposed())
			return;
		Image old = created;
		created = data == null ? null : new Image(display, data);
		setImage(created);
		if (old != null)
			old.dispose();
	}

	/** Sets the image on the widget (null clears it). */
	protected void setImage(Image image)
	{
		if (widget.isDisposed())
			return;
		if (widget instanceof Label)
		{
			((Label) widget).setImage(image);
			((Label) widget).getParent().layout(true);
		}
		else if (widget instanceof ToolItem)
			((ToolItem) widget).setImage(image);
	}

	private void disposeCreated()
	{
		if (created != null)
			created.dispose();
		created = null;
	}

	/** The image scaled (nearest pixel) to fit w x h, as SWT image data with alpha. */
	static ImageData scaled(BufferedImage img, int w, int h)
	{
		double s = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
		int sw = Math.max(1, (int) Math.round(img.getWidth() * s)), sh = Math.max(1, (int) Math.round(img.getHeight() * s));
		ImageData data = new ImageData(sw, sh, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < sh; y++)
			for (int x = 0; x < sw; x++)
			{
				int argb = img.getRGB(Math.min(img.getWidth() - 1, (int) (x / s)), Math.min(img.getHeight() - 1, (int) (y / s)));
				data.setPixel(x, y, argb & 0xFFFFFF);
				data.setAlpha(x, y, argb >>> 24);
			}
		return data;
	}
}
