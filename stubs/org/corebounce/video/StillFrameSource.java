// Stand-in for the host's org.corebounce.video.StillFrameSource: working replacement (javax.imageio PNG/JPEG/TIFF reader).
package org.corebounce.video;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Still image (PNG, JPEG, TIFF) as frame source. Grey 8/16 bit → Grey16Frame, RGB → RGB8Frame, with alpha → RGBA8Frame,
 * float/32 bit samples → FloatFrame. Metadata: PNG text chunks, TIFF GDAL_METADATA items, JPEG comment "key=value" lines,
 * GeoTIFF tags or a world file (+ .prj) as "geoTransform" ("x0,sx,rx,y0,ry,sy") and "projectionRef" (WKT); "width", "height".
 */
public class StillFrameSource implements IMetaDataFrameSource
{
	static final String[] EXTENSIONS = { "png", "jpg", "jpeg", "tif", "tiff" };
	static final String GEO_TRANSFORM = "geoTransform", PROJECTION = "projectionRef";
	static final int TAG_PIXEL_SCALE = 33550, TAG_TIEPOINT = 33922, TAG_TRANSFORMATION = 34264, TAG_GEO_KEYS = 34735, TAG_GEO_ASCII = 34737, TAG_GDAL_METADATA = 42112;
	static final String ESRI_PE = "ESRI PE String = ";

	private final File file;
	private Frame frame;
	private Map<String, String> metadata;

	public StillFrameSource(File file)
	{
		this.file = file;
	}

	/** Extensions of the readable image files (lower case, without dot). */
	public static String[] getPixmapExtensions()
	{
		return EXTENSIONS.clone();
	}

	static String extension(File file)
	{
		String n = file.getName();
		int p = n.lastIndexOf('.');
		return p < 0 ? "" : n.substring(p + 1).toLowerCase(Locale.ROOT);
	}

	/** The image; the same frame for every time (callers copy it to modify it). */
	@Override
	public synchronized Frame getFrame(double time) throws IOException
	{
		if (frame == null)
			read(true);
		return frame;
	}

	@Override
	public synchronized Map<String, String> getMetadata()
	{
		if (metadata == null)
			try
			{
				read(false);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		return metadata;
	}

	@Override
	public void close()
	{}

	private void read(boolean pixels) throws IOException
	{
		if (!file.isFile())
			throw new IOException("no such image file: " + file);
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new IOException("unreadable image file: " + file);
			ImageReader reader = readers.next();
			try
			{
				reader.setInput(in);
				ImageReadParam param = reader.getDefaultReadParam();
				if (param instanceof TIFFImageReadParam) // TIFF metadata with unknown tags (GDAL_METADATA) comes with the pixels
				{
					((TIFFImageReadParam) param).setReadUnknownTags(true);
					pixels = true;
				}
				if (pixels)
					frame = toFrame(reader.read(0, param));
				if (metadata == null)
				{
					Map<String, String> md = new LinkedHashMap<>();
					IIOMetadata iio = reader.getImageMetadata(0);
					if (iio != null)
						readMetadata(iio, md);
					readSidecars(md);
					md.put("width", Integer.toString(reader.getWidth(0)));
					md.put("height", Integer.toString(reader.getHeight(0)));
					metadata = md;
				}
			}
			finally
			{
				reader.dispose();
			}
		}
	}

	static Frame toFrame(BufferedImage img)
	{
		Raster r = img.getRaster();
		int w = img.getWidth(), h = img.getHeight(), bands = r.getNumBands(), type = r.getDataBuffer().getDataType();
		int bits = r.getSampleModel().getSampleSize(0);
		if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE || (type == DataBuffer.TYPE_INT && bits == 32) || type == DataBuffer.TYPE_SHORT)
		{
			FloatFrame f = new FloatFrame(w, h, bands);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					for (int b = 0; b < bands; b++)
						f.setBrightness(x, h - 1 - y, b, r.getSampleFloat(x, y, b));
			return f;
		}
		if (bands == 1 && !(img.getColorModel() instanceof IndexColorModel) && img.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY)
		{
			Grey16Frame g = new Grey16Frame(w, h);
			double scale = 65535.0 / ((1L << bits) - 1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					g.setValue16(x, h - 1 - y, (int) Math.round(r.getSample(x, y, 0) * scale));
			return g;
		}
		boolean alpha = img.getColorModel().hasAlpha();
		RGB8Frame f = alpha ? new RGBA8Frame(w, h) : new RGB8Frame(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int argb = img.getRGB(x, y), j = h - 1 - y;
				f.setValue8(x, j, 0, argb >> 16 & 0xFF);
				f.setValue8(x, j, 1, argb >> 8 & 0xFF);
				f.setValue8(x, j, 2, argb & 0xFF);
				if (alpha)
					f.setValue8(x, j, 3, argb >>> 24);
			}
		return f;
	}

	private static void readMetadata(IIOMetadata iio, Map<String, String> md)
	{
		String format = iio.getNativeMetadataFormatName();
		if (format == null)
			return;
		if (format.startsWith("javax_imageio_tiff"))
		{
			readTiff(iio, md);
			return;
		}
		Node root = iio.getAsTree(format);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			for (Node e = n.getFirstChild(); e != null; e = e.getNextSibling())
			{
				String name = e.getNodeName();
				if (name.equals("tEXtEntry") || name.equals("iTXtEntry") || name.equals("zTXtEntry"))
					md.put(attr(e, "keyword"), attr(e, name.equals("tEXtEntry") ? "value" : "text"));
				else if (name.equals("com") && attr(e, "comment") != null)
					for (String line : attr(e, "comment").split("\n"))
						if (line.indexOf('=') > 0)
							md.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
	}

	private static String attr(Node n, String name)
	{
		Node a = n.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	private static void readTiff(IIOMetadata iio, Map<String, String> md)
	{
		TIFFDirectory dir;
		try
		{
			dir = TIFFDirectory.createFromMetadata(iio);
		}
		catch (Exception e)
		{
			return;
		}
		TIFFField items = dir.getTIFFField(TAG_GDAL_METADATA);
		if (items != null)
		{
			Matcher m = Pattern.compile("<Item\\s+name=\"([^\"]*)\"[^>]*>([^<]*)</Item>").matcher(items.getAsString(0));
			while (m.find())
				md.put(unescape(m.group(1)), unescape(m.group(2)));
		}
		TIFFField scale = dir.getTIFFField(TAG_PIXEL_SCALE), tie = dir.getTIFFField(TAG_TIEPOINT), trafo = dir.getTIFFField(TAG_TRANSFORMATION);
		double[] gt = null;
		if (scale != null && tie != null && tie.getCount() >= 6)
		{
			double sx = scale.getAsDouble(0), sy = scale.getAsDouble(1);
			gt = new double[] { tie.getAsDouble(3) - tie.getAsDouble(0) * sx, sx, 0, tie.getAsDouble(4) + tie.getAsDouble(1) * sy, 0, -sy };
		}
		else if (trafo != null && trafo.getCount() >= 8)
			gt = new double[] { trafo.getAsDouble(3), trafo.getAsDouble(0), trafo.getAsDouble(1), trafo.getAsDouble(7), trafo.getAsDouble(4), trafo.getAsDouble(5) };
		if (gt != null)
			md.put(GEO_TRANSFORM, join(gt));
		TIFFField ascii = dir.getTIFFField(TAG_GEO_ASCII);
		if (ascii != null)
		{
			String s = ascii.getAsString(0);
			int p = s.indexOf(ESRI_PE);
			p = p >= 0 ? p + ESRI_PE.length() : Math.max(s.indexOf("PROJCS["), s.indexOf("GEOGCS["));
			if (p >= 0)
			{
				int e = s.indexOf('|', p);
				md.put(PROJECTION, s.substring(p, e < 0 ? s.length() : e));
			}
		}
	}

	/** World file (e.g. .pgw, .tfw, .jgw, .wld) and .prj beside the image, unless the image itself is georeferenced. */
	private void readSidecars(Map<String, String> md) throws IOException
	{
		String name = file.getName(), ext = extension(file);
		String base = name.substring(0, name.length() - ext.length() - (ext.isEmpty() ? 0 : 1));
		if (!md.containsKey(GEO_TRANSFORM) && ext.length() > 0)
			for (String we : new String[] { ext.charAt(0) + ext.substring(ext.length() - 1) + "w", ext + "w", "wld" })
			{
				File wf = new File(file.getParentFile(), base + "." + we);
				if (!wf.isFile())
					continue;
				List<String> lines = Files.readAllLines(wf.toPath(), StandardCharsets.UTF_8);
				double[] v = new double[6];
				for (int n = 0, i = 0; n < lines.size() && i < 6; n++)
					if (!lines.get(n).trim().isEmpty())
						v[i++] = Double.parseDouble(lines.get(n).trim());
				// A, D, B, E, C, F with C, F the centre of the upper left pixel
				md.put(GEO_TRANSFORM, join(new double[] { v[4] - v[0] / 2 - v[2] / 2, v[0], v[2], v[5] - v[1] / 2 - v[3] / 2, v[1], v[3] }));
				break;
			}
		File prj = new File(file.getParentFile(), base + ".prj");
		if (!md.containsKey(PROJECTION) && prj.isFile())
			md.put(PROJECTION, new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim());
	}

	static String join(double[] v)
	{
		StringBuilder b = new StringBuilder();
		for (double d : v)
			b.append(b.length() == 0 ? "" : ",").append(d);
		return b.toString();
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
