/*
 * Tests for the attribute scripting calls, each in a fresh scene within its own temporary
 * workspace set up through TestHost. They cover adding function, image and heightmap layers (from
 * plain, offset or georeferenced images, and with missing files), setting and sampling layer code
 * inside and outside the extents, and a terrain's elevation offset, deltas, alignment, filter and
 * extents. They also cover object attributes and their sources on shapes, the geometry that layers
 * derive as terrain mesh or textured quad, and reloading when a layer's images are rewritten on
 * disk.
 */
package com.talmetra.ceattribute;

import static com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CETransientLayerSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.corebounce.io.ResourceMonitor;
import org.corebounce.video.FloatFrame;
import org.eclipse.core.commands.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptSceneTest
{
	@TempDir
	File ws;

	/**
	 * Tolerance for the floating-point comparisons below.
	 */
	static final double E = 1e-3;

	/** J8: the three kinds of addAttributeLayer, georeference and offX.. metadata, a missing file; code set/get and sampling in/out. */
	@Test
	void addAttributeLayerKindsAndSampling() throws Exception
	{
		CEModel model = TestHost.open(ws);
		// Pixel values are 0 at (0,0), 0.25 at (1,0), 0.5 at (0,1) and 0.75 at (1,1). The
		// offX/offZ/sizeX/sizeZ metadata is read only when the last argument of addAttributeLayer
		// is true.
		TestHost.image("ramp.png", 2, 2, (i, j) -> 0.25f * i + 0.5f * j, Map.of("offX", "100", "offZ", "-50", "sizeX", "40", "sizeZ", "20"));
		// A projected georeference: origin (1000, 3000), 2 units per pixel, so the 4 x 2 image
		// covers 8 x 4 units centred at x 1004, z -2998, as asserted below. range_min/range_max
		// give the heights.
		TestHost.image("geo.png", 4, 2, (i, j) -> 0.5f, Map.of("geoTransform", "1000,2,0,3000,0,-2", "projectionRef", "PROJCS[\"t\",UNIT[\"metre\",1]]",
				"range_min", "5", "range_max", "25"));
		TestHost.image("geog.png", 4, 2, (i, j) -> 0.5f, Map.of("geoTransform", "8,0.001,0,47,0,-0.001", "projectionRef", "GEOGCS[\"WGS 84\"]",
				"range_min", "5", "range_max", "25"));

		// With neither texture nor heightmap, the layer is a plain function layer.
		CEFunctionAttributeLayer fn = addAttributeLayer("fn", null, null, false);
		assertFalse(fn.getFunctionAttribute() instanceof PixmapAttribute);
		String code = "attr a = u * 10\nattr north = v > 0.5\nattr s = \"x\"";
		setLayerAttributes(fn, code);
		assertEquals(code, getLayerAttributes(fn));
		// u runs from 0 to 1 across x -500..500, so x = 250 gives u = 0.75 and a = 7.5.
		assertEquals(7.5, sampleFloatLayerAttribute(fn, "a", 250, 0), E);
		// v is above 0.5 on the negative-z (north) side.
		assertEquals(true, sampleBooleanLayerAttribute(fn, "north", 0, -250));
		assertEquals(false, sampleBooleanLayerAttribute(fn, "north", 0, 250));
		assertEquals("x", sampleStringLayerAttribute(fn, "s", 0, 0));
		// Outside the default 1000 x 1000 extents every sample is null.
		assertNull(sampleFloatLayerAttribute(fn, "a", 600, 0));
		assertNull(sampleBooleanLayerAttribute(fn, "north", 0, -600));
		assertNull(sampleStringLayerAttribute(fn, "s", -600, 0));

		CEFunctionAttributeLayer tex = addAttributeLayer("tex", "maps/ramp.png", null, false);
		assertTrue(tex.getFunctionAttribute() instanceof PixmapAttribute && !(tex.getFunctionAttribute() instanceof HeightmapAttribute));
		// Extents are centre x, centre z, width and depth.
		assertEquals(List.of(0.0, 0.0, 1000.0, 1000.0), getAttributeLayerExtents(tex));
		setLayerAttributes(tex, "attr g = brightness");
		assertEquals(0, sampleFloatLayerAttribute(tex, "g", -500, 500), E); // south-west = pixel (0, 0)
		assertEquals(0.75, sampleFloatLayerAttribute(tex, "g", 500, -500), E); // north-east = pixel (1, 1)
		// The centre lies between all four pixels: (0 + 0.25 + 0.5 + 0.75) / 4 = 0.375.
		assertEquals(0.375, sampleFloatLayerAttribute(tex, "g", 0, 0), E);

		assertEquals(List.of(100.0, -50.0, 40.0, 20.0), getAttributeLayerExtents(addAttributeLayer("meta", "maps/ramp.png", null, true)));
		CEFunctionAttributeLayer geo = addAttributeLayer("geo", null, "maps/geo.png", true);
		assertTrue(geo.getFunctionAttribute() instanceof HeightmapAttribute);
		assertEquals(List.of(1004.0, -2998.0, 8.0, 4.0), getAttributeLayerExtents(geo));
		assertEquals(5, getMinHeight(geo), E);
		assertEquals(25, getMaxHeight(geo), E);
		// Brightness 0.5 over the range 5..25 gives 5 + 0.5 * 20 = 15.
		assertEquals(15, sampleFloatLayerAttribute(geo, "elevation", 1004, -2998), E); // georef ctor brings the elevation code
		CEFunctionAttributeLayer geog = addAttributeLayer("geog", null, "maps/geog.png", true); // not projected: default bounds, range as given
		assertEquals(List.of(0.0, 0.0, 1000.0, 1000.0), getAttributeLayerExtents(geog));
		assertEquals(25, getMaxHeight(geog), E);

		int layers = model.getLayers().size();
		List<String> log = new ArrayList<>();
		// Collects the messages of WARNING records only, to count the failures reported for
		// missing files.
		Handler h = new Handler()
		{
			public void publish(LogRecord r) { if (r.getLevel() == Level.WARNING) log.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("").addHandler(h);
		try
		{
			assertNull(addAttributeLayer("gone", "maps/none.png", null, true));
			assertNull(addAttributeLayer("gone", null, "maps/none.png", true));
		}
		finally
		{
			// Removed in finally, so the handler does not outlive the test on the root logger.
			Logger.getLogger("").removeHandler(h);
		}
		// One warning for each failed call, both naming the missing file.
		assertEquals(2, log.stream().filter(m -> m.contains("Unable to addAttributeLayer") && m.contains("none.png")).count(), log::toString);
		assertEquals(layers, model.getLayers().size());
		// A list where a single layer is expected, and a null layer, both raise
		// ExecutionException.
		assertThrows(ExecutionException.class, () -> getLayerAttributes(List.of(fn)));
		assertThrows(ExecutionException.class, () -> sampleFloatLayerAttribute(null, "a", 0, 0));
	}

	/** A terrain on a 3 x 3 heightmap rising east (0, 0.5, 1), white texture, heights min..max, in a new scene. */
	CEFunctionAttributeLayer ramp(double min, double max) throws Exception
	{
		TestHost.open(ws);
		TestHost.image("h.png", 3, 3, (i, j) -> 0.5f * i, null);
		TestHost.image("t.png", 2, 2, (i, j) -> 1, null);
		return TestHost.terrain("terrain", "maps/t.png", "maps/h.png", min, max);
	}

	/** J8 terrain settings + CEFunctionAttributeLayer.sample: elevation = map_01(brightness, min, max) + delta + offset; filter, extents. */
	@Test
	void terrainElevationSettingsAndSample() throws Exception
	{
		// Heightmap pixels 0, 0.5 and 1 give heights 10, 60 and 110 from west to east.
		CEFunctionAttributeLayer t = ramp(10, 110);
		HeightmapAttribute ha = (HeightmapAttribute) t.getFunctionAttribute();
		assertEquals(10, sampleFloatLayerAttribute(t, "elevation", -500, 0), E);
		assertEquals(110, sampleFloatLayerAttribute(t, "elevation", 500, 0), E);
		assertEquals(35, t.sample(-250, 100), E); // bilinear between pixel 0 (10) and 1 (60)

		setElevationOffset(t, 5);
		HeightmapAttribute.DeltaFrame d = ha.createMutableDeltaFrame();
		for (int j = 0; j < d.getDimJ(); j++)
			for (int i = 0; i < d.getDimI(); i++)
				d.setDelta(i, j, 2);
		ha.setDeltaFrame(d);
		assertTrue(getApplyAlignment(t));
		// At the centre: 60 + delta 2 + offset 5 = 67.
		assertEquals(67, t.sample(0, 0), E);
		setApplyAlignment(t, false);
		assertFalse(getApplyAlignment(t));
		// With alignment off the delta is ignored: 60 + 5 = 65.
		assertEquals(65, t.sample(0, 0), E);

		setSamplingMethod(t, PixmapAttribute.PixmapFilter.NONE);
		assertEquals("NONE", getSamplingMethod(t));
		assertEquals(65, t.sample(-200, 0), E); // nearest pixel 1 instead of 50
		assertEquals(45, ha.sampleHeight(-200, 0, null, true), E); // the brushes' bilinear sampling all the same

		setAttributeLayerExtents(t, new double[] { 100, 0, 200, 1000 });
		assertEquals(List.of(100.0, 0.0, 200.0, 1000.0), getAttributeLayerExtents(t));
		// Extents centred at x 100 with width 200 cover x 0..200, so x = 200 is the east edge: 110
		// + 5 = 115.
		assertEquals(115, t.sample(200, 0), E);
		// x = -200 now lies outside, giving NaN from sample and null from the scripting call.
		assertTrue(Float.isNaN(t.sample(-200, 0)));
		assertNull(sampleFloatLayerAttribute(t, "elevation", -200, 0));
		// a delta of another size (an older scene's) on code without elevation: a new one at the heightmap's size
		ha.setDeltaFrame(new HeightmapAttribute.ImmutableDeltaFrame(new FloatFrame(2, 2)));
		setLayerAttributes(t, "attr x = 1");
		// The new delta frame matches the heightmap's width of 3, not the 2 x 2 frame set before.
		assertEquals(3, ha.createMutableDeltaFrame().getDimI());
	}

	/** J8 object attributes and attribute sources on a shape. */
	@Test
	void objectAttributesAndSources() throws Exception
	{
		CEModel model = TestHost.open(ws);
		// Two shapes of three points each, 20 units apart along x.
		CESingleDerivableSource s = TestHost.shape(model, 0, 0, 0, 10, 0, 0, 10, 0, 10), s2 = TestHost.shape(model, 20, 0, 0, 30, 0, 0, 30, 0, 10);
		setAttributes(List.of(s, s2), "n", 7);
		// Numbers come back as doubles.
		assertEquals(7.0, getAttribute(s2, "n"));
		setAttributes(s, "b", true);
		setAttributes(s, "n", 3);
		setAttributes(s, "t", "txt");
		setAttributes(s, "l", List.of(1, 2.5));
		// A map with integer keys comes back as an array in key order; a list comes back as
		// double[].
		setAttributes(s, "m", Map.of(0, "a", 1, "b"));
		assertEquals(true, getAttribute(s, "b"));
		assertEquals(3.0, getAttribute(s, "n"));
		assertEquals("txt", getAttribute(s, "t"));
		assertArrayEquals(new double[] { 1, 2.5 }, (double[]) getAttribute(s, "l"));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) getAttribute(s, "m"));
		// As a dict, the array's indices become double keys.
		assertEquals(Map.of(0.0, 1.0, 1.0, 2.5), getAttributeArrayAsDict(s, "l"));

		CEFunctionAttributeLayer layer = addAttributeLayer("fn", null, null, false);
		for (String src : new String[] { "object", "USER", "SHAPE", "DEFAULT" })
		{
			// Source names are case-insensitive; each reads back in upper case.
			setAttributeSource(s, "n", src);
			assertEquals(src.toUpperCase(), String.valueOf(getAttributeSource(s, "n")));
		}
		setAttributeSource(s, "b", "RULE");
		// Setting RULE leaves the source reading DEFAULT.
		assertEquals("DEFAULT", String.valueOf(getAttributeSource(s, "b")));
		setAttributeSource(s, "t", layer);
		// A layer given as source reads back as its UUID.
		assertEquals(layer.getUUID(), getAttributeSource(s, "t"));
		assertThrows(ExecutionException.class, () -> setAttributeSource(s, "n", "nowhere"));

		// The names come back sorted.
		assertEquals(List.of("b", "l", "m", "n", "t"), List.copyOf(listAttributes(s)));
		deleteAttribute(s, "n");
		assertNull(getAttribute(s, "n"));
		assertFalse(listAttributes(s).contains("n"));
	}

	/** J13: a terrain as grid mesh of sampled heights with UVs and texture material; an image layer as textured quad. */
	@Test
	void createDerivableOfTerrainAndImage() throws Exception
	{
		CEFunctionAttributeLayer t = ramp(0, 100);
		// A 3 x 2 vertex grid: 6 vertices with 3 coordinates each (18 values), 2 UVs each (12
		// values), and 2 faces.
		CETransientLayerSource g = (CETransientLayerSource) t.createDerivable("Start", 3, 2);
		assertEquals("Start", g.getStartRule());
		CEGeometry geo = (CEGeometry) g.getGeometryContainer();
		float[] v = geo.getVertexAttr()[0], uv = geo.getVertexAttr()[1];
		assertEquals(18, v.length);
		assertEquals(12, uv.length);
		assertEquals(2, geo.getFaces()[0].length);
		for (int k = 0; k < 6; k++)
		{
			// x is -500, 0 or 500; heights 0, 50, 100 follow the ramp; z is -500 for the first row
			// and 500 for the second.
			assertEquals(-500 + 500 * (k % 3), v[3 * k], E);
			assertEquals(50 * (k % 3), v[3 * k + 1], E);
			assertEquals(-500 + 1000 * (k / 3), v[3 * k + 2], E);
			assertEquals((k % 3) / 2f, uv[2 * k], E);
			// u is 0, 0.5 or 1 across the row, and v is 1 on the first row and 0 on the second.
			assertEquals(1 - k / 3, uv[2 * k + 1], E);
		}
		assertEquals("/project/maps/t.png", geo.getMaterials()[0].getName());

		CEFunctionAttributeLayer img = addAttributeLayer("img", "maps/t.png", null, false);
		setAttributeLayerExtents(img, new double[] { 10, 20, 100, 50 });
		CEGeometry q = (CEGeometry) ((CETransientLayerSource) img.createDerivable(null, 0, 0)).getGeometryContainer();
		// Extents centred at (10, 20) with size 100 x 50 give x -40..60 and z -5..45 at height 0,
		// as one face of 4 vertices.
		assertArrayEquals(new float[] { -40, 0, -5, 60, 0, -5, 60, 0, 45, -40, 0, 45 }, q.getVertexAttr()[0], (float) E);
		assertArrayEquals(new int[] { 4 }, q.getFaces()[0]);
		assertEquals(8, q.getVertexAttr()[1].length);
		assertEquals("/project/maps/t.png", q.getMaterials()[0].getName());
	}

	/** J15: rewriting a layer's image (heightmap and terrain texture) on disk makes the layer reload it. */
	@Test
	void rewrittenImagesReload() throws Exception
	{
		TestHost.open(ws);
		File h = TestHost.image("h.png", 2, 2, (i, j) -> 0.2f, null);
		File tx = TestHost.image("t.png", 2, 2, (i, j) -> 0.1f, null);
		CEFunctionAttributeLayer t = TestHost.terrain("terrain", "maps/t.png", "maps/h.png", 0, 100);
		HeightmapAttribute ha = (HeightmapAttribute) t.getFunctionAttribute();
		// Heightmap brightness 0.2 over 0..100 gives 20.
		assertEquals(20, t.sample(0, 0), E);
		assertEquals(0.1f, ha.getTextureFrame().getBrightness(0, 0, 0), E);
		TestHost.image("h.png", 2, 2, (i, j) -> 0.7f, null);
		TestHost.image("t.png", 2, 2, (i, j) -> 0.9f, null);
		// The modification times are pushed 5 seconds ahead, so the rewritten files read as newer.
		h.setLastModified(h.lastModified() + 5000);
		tx.setLastModified(tx.lastModified() + 5000);
		// Checking the monitored resources makes the layer reload both images; the height becomes
		// 0.7 * 100 = 70.
		ResourceMonitor.checkAll();
		assertEquals(70, t.sample(0, 0), E);
		assertEquals(0.9f, ha.getTextureFrame().getBrightness(0, 0, 0), E);
	}
}
