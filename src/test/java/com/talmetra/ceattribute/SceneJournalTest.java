/*
 * Saving and reopening a scene with a terrain layer is checked through the scripting calls and the
 * scene journal. The terrain helper builds a fresh scene with a 33 x 33 east-rising heightmap, and
 * reopen reloads "project/test" and looks the layer up by name, so each check compares a new layer
 * object with the saved one. The first test aligns the terrain to a shape, saves, reads the delta
 * image's metadata, and compares fields, bounds, deltas and sampled heights after reopening, then
 * resets the deltas and checks that the delta file is gone. The second test rewrites the saved XML
 * to older versions and checks how the code is converted on reopen.
 */
package com.talmetra.ceattribute;

import static com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceui.ScriptInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.StillFrameSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: the host's scene save and reopen (CEJournal) with terrain layers: fields, delta files, legacy function code. */
class SceneJournalTest
{
	/**
	 * JUnit gives each test its own empty workspace folder.
	 */
	@TempDir
	File ws;

	/** A 33x33 terrain "terrain" over (0, 0, 1000, 1000), heights 10..50 rising along x, with the code given (null: the current one). */
	private CEFunctionAttributeLayer terrain(String code) throws Exception
	{
		TestHost.open(ws);
		// Brightness i/32 runs from 0 at the west column to 1 at the east; mapped to 10..50 it
		// gives 30 at the centre column 16.
		TestHost.image("h.png", 33, 33, (i, j) -> i / 32f, null);
		TestHost.image("t.png", 4, 4, (i, j) -> 0.5f, null);
		CEFunctionAttributeLayer l = TestHost.terrain("terrain", "t.png", "h.png", 10, 50);
		// With null, the code that TestHost.terrain set stays as it is.
		if (code != null)
			setLayerAttributes(l, code);
		return l;
	}

	private static HeightmapAttribute hm(Object layer)
	{
		return (HeightmapAttribute)((CEFunctionAttributeLayer)layer).getFunctionAttribute();
	}

	private static CEFunctionAttributeLayer reopen() throws Exception
	{
		// Opens the scene that saveScene wrote, replacing the current one, so the layer returned
		// is a newly loaded object.
		ScriptInterface.openScene("project/test");
		return (CEFunctionAttributeLayer)ScriptInterface.getLayer("terrain");
	}

	private static double[] heights(Object l) throws Exception
	{
		// A 5 x 5 grid from -400 to 400 in steps of 200 on both axes; k = 12 is the centre (0, 0).
		double[] h = new double[25];
		for (int k = 0; k < 25; k++)
			h[k] = sampleFloatLayerAttribute(l, "elevation", -400 + k % 5 * 200, -400 + k / 5 * 200);
		return h;
	}

	private static float[] minMax(HeightmapAttribute.ImmutableDeltaFrame d)
	{
		// Starts from an inverted range, so each delta value narrows it; a frame with no cells
		// returns it inverted.
		float[] r = { Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int j = 0; j < d.getDimJ(); j++)
			for (int i = 0; i < d.getDimI(); i++)
			{
				r[0] = Math.min(r[0], d.getDelta(i, j));
				r[1] = Math.max(r[1], d.getDelta(i, j));
			}
		return r;
	}

	@Test
	void saveAndReopenKeepsTerrainFieldsAndAlignedDeltas() throws Exception
	{
		CEFunctionAttributeLayer l = terrain(null);
		setElevationOffset(l, 5);
		setAttributeLayerExtents(l, new double[] { 0, 0, 900, 1000 });
		hm(l).setTexture(2, "t.png");
		// The shape is a 300 x 300 square at height 80 centred on the origin, so alignment pulls
		// the terrain's centre to 80.
		alignTerrain(ScriptInterface.addShape(List.of(List.of(-150, 80, -150), List.of(-150, 80, 150), List.of(150, 80, 150), List.of(150, 80, -150))), null);
		double[] aligned = heights(l);
		assertEquals(80, aligned[12], 1e-3, "the centre lies at the shape's height");
		HeightmapAttribute.ImmutableDeltaFrame delta = hm(l).getDeltaFrame();
		// The range is taken before saving, so it can be compared with the metadata written to the
		// delta image.
		float[] range = minMax(delta);
		ScriptInterface.saveScene();

		// The delta file sits in the scene's data folder and is named by the layer's UUID.
		File file = new File(ws, "project/data/test_cej/elevation_delta_" + l.getUUIDString() + ".png");
		try (StillFrameSource src = (StillFrameSource)FrameSourceSinkRegistry.newSource(file))
		{
			Map<String, String> meta = src.getMetadata();
			assertEquals(range[0], Float.parseFloat(meta.get("range_min")), 1e-4);
			assertEquals(range[1], Float.parseFloat(meta.get("range_max")), 1e-4);
			Frame f = src.getFrame(0.5);
			// The deltas are saved at the heightmap's resolution of 33 x 33.
			assertEquals(List.of(33, 33), List.of(f.dimI, f.dimJ));
		}

		CEFunctionAttributeLayer m = reopen();
		assertNotSame(l, m);
		HeightmapAttribute a = hm(m);
		assertEquals(l.getUUIDString(), m.getUUIDString());
		assertEquals(List.of("h.png", "t.png", "t.png", 10.0, 50.0, 5.0), List.of(a.getPixmap(), a.getTexture(0), a.getTexture(2), a.getMinHeight(), a.getMaxHeight(), m.getYOffset()));
		assertArrayEquals(l.getBoundsWC(), m.getBoundsWC());
		assertEquals(getLayerAttributes(l), getLayerAttributes(m));
		HeightmapAttribute.ImmutableDeltaFrame back = a.getDeltaFrame();
		assertTrue(back.checkResolutionMatch(delta));
		// The tolerance is one 16-bit step over the saved range plus a small margin, as the deltas
		// are read back from quantised pixel values.
		double step = (range[1] - range[0]) / 65535 + 1e-6;
		for (int j = 0; j < 33; j++)
			for (int i = 0; i < 33; i++)
				assertEquals(delta.getDelta(i, j), back.getDelta(i, j), step, "delta " + i + "," + j);
		assertArrayEquals(aligned, heights(m), 1e-3);

		// Clears the deltas; the reopened scene below has no delta frame.
		resetTerrain(null, null);
		double[] plain = heights(m);
		// The centre must differ from the aligned 80 by more than 1.
		assertNotEquals(80, plain[12], 1);
		ScriptInterface.saveScene();
		assertFalse(file.exists(), "no deltas: the delta file is deleted");
		CEFunctionAttributeLayer n = reopen();
		assertNull(hm(n).getDeltaFrame());
		assertArrayEquals(plain, heights(n), 1e-6);
	}

	@Test
	void olderScenesAreConvertedOnReopen() throws Exception
	{
		// The scene file saveScene writes for "project/test".
		File scene = new File(ws, "project/scenes/test.cej");
		// {code, journal version, host version, code after reopen}; min/max come from the old map_01 bounds
		String[][] cases = {
				{ "attr elevation = map_01(brightness, 0, 100)", "8.1", "2009.0", "attr elevation = elevationDelta +  map_01(brightness, minHeight, maxHeight) + elevationOffset" },
				{ "attr elevation = map_01(brightness, 0, 100) + elevationDelta", "7.1", "2019.0", "attr elevation = map_01(brightness, minHeight, maxHeight) + elevationDelta + elevationOffset" },
				{ "attr elevation = map_01(brightness, 0, 100) + elevationDelta", "8.1", "2019.0", null } };
		for (String[] c : cases)
		{
			// Deleting the old scene first means each case starts from its own save.
			scene.delete();
			terrain(c[0]);
			ScriptInterface.saveScene();
			// Only the first ce/version pair is replaced, giving the journal and host versions of
			// the case.
			String xml = Files.readString(scene.toPath()).replaceFirst("ce=\"[0-9.]+\" version=\"[0-9.]+\"", "ce=\"" + c[2] + "\" version=\"" + c[1] + "\"");
			// and the single texture of old scenes instead of the texture slots
			xml = xml.replaceFirst("<f n=\"texture\">\\s*<n/>", "<f n=\"texture\"><p t=\"java.lang.String\">old.png</p>").replaceFirst("(?s)<f n=\"textures\">.*?</a>", "<f n=\"textures\"><n/>");
			Files.writeString(scene.toPath(), xml);
			CEFunctionAttributeLayer m = reopen();
			// A null expected code means the code must come back unchanged.
			boolean converted = c[3] != null;
			assertEquals(converted ? c[3] : c[0], getLayerAttributes(m), c[1] + "/" + c[2]);
			// Converted scenes take min/max 0 and 100 from the old map_01 call; unconverted ones
			// keep 10 and 50.
			assertEquals(List.of(converted ? 0.0 : 10.0, converted ? 100.0 : 50.0), List.of(getMinHeight(m), getMaxHeight(m)));
			assertEquals("old.png", hm(m).getTexture(0));
			// At the centre the brightness is 0.5, and 0.5 mapped to 0..100 is 50 in every case:
			// converted code through the new min/max, unconverted code through its literal bounds.
			assertEquals(50, sampleFloatLayerAttribute(m, "elevation", 0, 0), 0.01);
		}
	}
}
