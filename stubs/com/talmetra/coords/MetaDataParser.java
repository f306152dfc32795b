// Stand-in for the host's com.talmetra.coords.MetaDataParser: working replacement (georeference metadata of images to scene bounds).
package com.talmetra.coords;

import java.io.File;
import java.util.Map;

/**
 * Reads the georeference of an image's metadata ("geoTransform" = "x0,sx,rx,y0,ry,sy" of the image's upper left corner
 * and pixel sizes, "projectionRef" = WKT, as StillFrameSource gives them; width/height from "width"/"height" or the
 * image file) and converts it into scene bounds: world x = easting, world z = -northing, in scene units.
 */
public class MetaDataParser
{
	public static final String GEO_TRANSFORM = "geoTransform", PROJECTION = "projectionRef";

	private final double[] gt;
	private final int width, height;
	private final double scale;

	/** imageCS: the metadata's system; sceneCS: the scene's (same projection; units may differ). */
	public MetaDataParser(Map<String, String> metadata, CoordSys imageCS, CoordSys sceneCS)
	{
		if (!isGeoreferenced(metadata))
			throw new IllegalArgumentException("metadata without georeference");
		gt = parse(metadata.get(GEO_TRANSFORM));
		if (gt[2] != 0 || gt[4] != 0)
			throw new UnsupportedOperationException("rotated georeference is not supported");
		int[] size = size(metadata);
		width = size[0];
		height = size[1];
		if (imageCS != null && sceneCS != null && imageCS.isPCS() && sceneCS.isPCS() && !imageCS.equals(sceneCS)
				&& !imageCS.getName().equals(sceneCS.getName()))
			throw new UnsupportedOperationException("reprojection from " + imageCS.getName() + " to " + sceneCS.getName() + " is not available");
		scale = (imageCS == null ? 1 : imageCS.getToMeter()) / (sceneCS == null ? 1 : sceneCS.getToMeter());
	}

	public static boolean isGeoreferenced(Map<String, String> metadata)
	{
		if (metadata == null || metadata.get(GEO_TRANSFORM) == null)
			return false;
		try
		{
			return parse(metadata.get(GEO_TRANSFORM)).length == 6;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/** The image's coordinate system from its WKT; null if the metadata names none (the caller falls back to the scene's). */
	public static CoordSys getCS(File file, Map<String, String> metadata, CoordSys sceneCS)
	{
		String wkt = metadata == null ? null : metadata.get(PROJECTION);
		return wkt == null || wkt.trim().isEmpty() ? null : new CoordSys(wkt);
	}

	private static double[] parse(String s)
	{
		String[] parts = s.trim().split("[,\\s]+");
		double[] v = new double[parts.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Double.parseDouble(parts[i]);
		return v;
	}

	private static int[] size(Map<String, String> md)
	{
		if (md.get("width") != null && md.get("height") != null)
			return new int[] { Integer.parseInt(md.get("width").trim()), Integer.parseInt(md.get("height").trim()) };
		throw new IllegalArgumentException("metadata without image size");
	}

	/** Sets bounds {centre x, centre z, size x, size z, CENTER} in scene coordinates. */
	public void setBounds(double[] bounds)
	{
		double w = Math.abs(gt[1]) * width * scale, d = Math.abs(gt[5]) * height * scale;
		double west = Math.min(gt[0], gt[0] + gt[1] * width) * scale;
		double north = Math.max(gt[3], gt[3] + gt[5] * height) * scale;
		bounds[0] = west + w / 2;
		bounds[1] = -north + d / 2;
		bounds[2] = w;
		bounds[3] = d;
		if (bounds.length > 4)
			bounds[4] = org.corebounce.ui.WidgetFactory.Location.CENTER.ordinal();
	}

	/** A height in the image's units in scene units. */
	public float convertHeight(float height)
	{
		return (float) (height * scale);
	}
}
