// Stand-in for the host's org.corebounce.video.StillFrameStreamSink: working replacement (javax.imageio PNG/JPEG/TIFF writer, GeoTIFF tags).
package org.corebounce.video;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the frame set last into a still image when closed. PNG: 8/16 bit grey, RGB(A), metadata as tEXt chunks;
 * JPEG: 8 bit grey/RGB, metadata as comment lines; TIFF: also 32 bit float, metadata as GDAL_METADATA, geo metadata as
 * GeoTIFF tags (ModelPixelScale, ModelTiepoint, GeoKeyDirectory with the WKT as ESRI PE citation in GeoAsciiParams).
 * Float frames go to PNG/JPEG as grey scaled from their min/max.
 */
public class StillFrameStreamSink implements IFrameSink
{
	private final File file;
	private Frame frame;
	private Map<String, String> metadata = new HashMap<>();
	private Map<String, Object> geoMetadata;
	private boolean grey16as8;

	public StillFrameStreamSink(File file)
	{
		this.file = file;
	}

	/** Extensions of the writable image files (lower case, without dot). */
	public static String[] getPixmapExtensions()
	{
		return StillFrameSource.EXTENSIONS.clone();
	}

	public void setMetadata(Map<String, String> metadata)
	{
		this.metadata = new HashMap<>(metadata);
	}

	/** "projectionRef": WKT string; "geoTransform": double[] {x0, pixel width, row rotation, y0, column rotation, pixel height}. */
	public void setGeoMetadata(Map<String, Object> geoMetadata)
	{
		this.geoMetadata = new HashMap<>(geoMetadata);
	}

	/** Write 16 bit grey frames with 8 bits. */
	public void writeGREY16asGREY8(boolean on)
	{
		grey16as8 = on;
	}

	@Override
	public void setFrame(Frame frame)
	{
		this.frame = frame;
	}

	@Override
	public void close() throws IOException
	{
		if (frame == null)
			return;
		String ext = StillFrameSource.extension(file);
		boolean tiff = ext.startsWith("tif"), jpeg = ext.startsWith("jp");
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(ext);
		if (!writers.hasNext())
			throw new IOException("no image writer for " + file);
		ImageWriter writer = writers.next();
		Frame f = frame;
		frame = null;
		BufferedImage img;
		if (f instanceof FloatFrame && tiff)
			img = floatImage((FloatFrame) f);
		else
		{
			if (f instanceof FloatFrame)
				f = new Grey16Frame((FloatFrame) f);
			img = f instanceof Grey16Frame ? greyImage((Grey16Frame) f, grey16as8 || jpeg) : rgbImage(f, f.hasAlpha() && !jpeg);
		}
		try
		{
			ImageWriteParam param = writer.getDefaultWriteParam();
			IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
			md = tiff ? tiffMetadata(md) : textMetadata(md, jpeg);
			file.delete();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
			{
				writer.setOutput(out);
				writer.write(null, new IIOImage(img, null, md), param);
			}
		}
		finally
		{
			writer.dispose();
		}
		if (geoMetadata != null && !tiff)
			writeSidecars();
	}

	private static BufferedImage floatImage(FloatFrame f) throws IOException
	{
		if (f.dimK != 1 && f.dimK != 3)
			throw new IOException("float images need 1 or 3 channels, not " + f.dimK);
		ColorSpace cs = ColorSpace.getInstance(f.dimK == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		ComponentColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		WritableRaster r = cm.createCompatibleWritableRaster(f.dimI, f.dimJ);
		for (int j = 0; j < f.dimJ; j++)
			for (int i = 0; i < f.dimI; i++)
				for (int k = 0; k < f.dimK; k++)
					r.setSample(i, f.dimJ - 1 - j, k, f.getBrightness(i, j, k));
		return new BufferedImage(cm, r, false, null);
	}

	private static BufferedImage greyImage(Grey16Frame g, boolean eightBit)
	{
		BufferedImage img = new BufferedImage(g.dimI, g.dimJ, eightBit ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		for (int j = 0; j < g.dimJ; j++)
			for (int i = 0; i < g.dimI; i++)
				r.setSample(i, g.dimJ - 1 - j, 0, eightBit ? Math.round(g.getValue16(i, j) / 257f) : g.getValue16(i, j));
		return img;
	}

	private static BufferedImage rgbImage(Frame f, boolean alpha)
	{
		BufferedImage img = new BufferedImage(f.dimI, f.dimJ, alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		WritableRaster r = img.getRaster();
		for (int j = 0; j < f.dimJ; j++)
			for (int i = 0; i < f.dimI; i++)
				for (int k = 0; k < (alpha ? 4 : 3); k++)
					r.setSample(i, f.dimJ - 1 - j, k, f.to8(i, j, Math.min(k, f.dimK - 1), 0, 1));
		return img;
	}

	private IIOMetadata textMetadata(IIOMetadata md, boolean jpeg) throws IOException
	{
		if (metadata.isEmpty() || md == null)
			return md;
		String format = md.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(format);
		if (jpeg)
		{
			StringBuilder b = new StringBuilder();
			metadata.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
			IIOMetadataNode com = new IIOMetadataNode("com");
			com.setAttribute("comment", b.toString());
			((IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0)).appendChild(com);
			md.setFromTree(format, root);
		}
		else
		{
			IIOMetadataNode text = new IIOMetadataNode("tEXt");
			metadata.forEach((k, v) -> {
				IIOMetadataNode e = new IIOMetadataNode("tEXtEntry");
				e.setAttribute("keyword", k);
				e.setAttribute("value", v);
				text.appendChild(e);
			});
			IIOMetadataNode add = new IIOMetadataNode(format);
			add.appendChild(text);
			md.mergeTree(format, add);
		}
		return md;
	}

	private IIOMetadata tiffMetadata(IIOMetadata md) throws IOException
	{
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
		if (!metadata.isEmpty())
		{
			StringBuilder b = new StringBuilder("<GDALMetadata>\n");
			metadata.forEach((k, v) -> b.append("  <Item name=\"").append(StillFrameSource.escape(k)).append("\">")
					.append(StillFrameSource.escape(v)).append("</Item>\n"));
			dir.addTIFFField(ascii(StillFrameSource.TAG_GDAL_METADATA, "GDAL_METADATA", b.append("</GDALMetadata>").toString()));
		}
		if (geoMetadata != null)
		{
			double[] gt = (double[]) geoMetadata.get(StillFrameSource.GEO_TRANSFORM);
			String wkt = (String) geoMetadata.get(StillFrameSource.PROJECTION);
			if (gt != null && gt[2] == 0 && gt[4] == 0)
			{
				dir.addTIFFField(doubles(StillFrameSource.TAG_PIXEL_SCALE, "ModelPixelScaleTag", gt[1], -gt[5], 0));
				dir.addTIFFField(doubles(StillFrameSource.TAG_TIEPOINT, "ModelTiepointTag", 0, 0, 0, gt[0], gt[3], 0));
			}
			else if (gt != null)
				dir.addTIFFField(doubles(StillFrameSource.TAG_TRANSFORMATION, "ModelTransformationTag",
						gt[1], gt[2], 0, gt[0], gt[4], gt[5], 0, gt[3], 0, 0, 0, 0, 0, 0, 0, 1));
			boolean geographic = wkt != null && wkt.trim().startsWith("GEOGCS");
			String citation = wkt == null ? null : StillFrameSource.ESRI_PE + wkt + "|";
			// GeoKeyDirectory: header, model type, raster type (pixel is area), user-defined CS with ESRI PE citation
			char[] keys = citation == null ? new char[] { 1, 1, 0, 2, 1024, 0, 1, 1, 1025, 0, 1, 1 }
					: new char[] { 1, 1, 0, 4, 1024, 0, 1, (char) (geographic ? 2 : 1), 1025, 0, 1, 1,
							(char) (geographic ? 2048 : 3072), 0, 1, 32767,
							(char) (geographic ? 2049 : 3073), StillFrameSource.TAG_GEO_ASCII, (char) citation.length(), 0 };
			dir.addTIFFField(new TIFFField(new TIFFTag("GeoKeyDirectoryTag", StillFrameSource.TAG_GEO_KEYS, 1 << TIFFTag.TIFF_SHORT),
					TIFFTag.TIFF_SHORT, keys.length, keys));
			if (citation != null)
				dir.addTIFFField(ascii(StillFrameSource.TAG_GEO_ASCII, "GeoAsciiParamsTag", citation));
		}
		return dir.getAsMetadata();
	}

	private static TIFFField ascii(int number, String name, String value)
	{
		return new TIFFField(new TIFFTag(name, number, 1 << TIFFTag.TIFF_ASCII), TIFFTag.TIFF_ASCII, 1, new String[] { value });
	}

	private static TIFFField doubles(int number, String name, double... values)
	{
		return new TIFFField(new TIFFTag(name, number, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, values.length, values);
	}

	/** World file (centre of the upper left pixel) and .prj beside non-TIFF images. */
	private void writeSidecars() throws IOException
	{
		double[] gt = (double[]) geoMetadata.get(StillFrameSource.GEO_TRANSFORM);
		String name = file.getName(), ext = StillFrameSource.extension(file);
		String base = name.substring(0, name.length() - ext.length() - 1);
		if (gt != null)
			try (PrintWriter w = new PrintWriter(new File(file.getParentFile(), base + "." + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w"), "UTF-8"))
			{
				for (double v : new double[] { gt[1], gt[4], gt[2], gt[5], gt[0] + gt[1] / 2 + gt[2] / 2, gt[3] + gt[4] / 2 + gt[5] / 2 })
					w.println(v);
			}
		Object wkt = geoMetadata.get(StillFrameSource.PROJECTION);
		if (wkt != null)
			Files.write(new File(file.getParentFile(), base + ".prj").toPath(), wkt.toString().getBytes(StandardCharsets.UTF_8));
	}
}
