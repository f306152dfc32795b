/*
 * Tests exporting terrain heightmaps to image files, both through the export wizard and through
 * the scripting call. Each file is read back to check its size, stored height range, every pixel's
 * height and its georeference. terrain() builds a layer from a gradient image with known bounds,
 * and check() works out each pixel's expected height from the same formula. fill() drives the
 * wizard page's widgets from the callback that openWizard runs with the dialog shell. One test
 * sets FileSaveDialogs' static hook, so unhook() clears it after every test.
 */
package com.talmetra.ceattribute;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceattribute.scripting.PythonTerrainExportAttributes;
import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.ceattribute.scripting.ScriptInterfaceExport;
import com.talmetra.ceattribute.wizards.TerrainImageExportWizardPage;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.ScriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainExportTest
{
	static final String WIZ = "com.talmetra.ceattribute.wizards.TerrainImageExportWizard";
	/**
	 * Labels exactly as listed in the page's format combo.
	 */
	static final String G8 = "png (8 Bit Grey)", G16 = "png (16 Bit Grey)", F32 = "tif (32 Bit Float)", GEO = "tif (32 Bit Float GeoTiff)";
	@TempDir
	File ws;

	@AfterEach
	void unhook()
	{
		FileSaveDialogs.setHook(null);
	}

	/** Terrain from a w x h heightmap with pixel (i, j) = (i + 2j) / (w + 2h - 3), heights lo..hi, bounds centre (100, 200), size 40 x 30. */
	static CEFunctionAttributeLayer terrain(String name, int w, int h, double lo, double hi) throws Exception
	{
		// The pixel runs from exactly 0 to 1. For 5 x 4 the divisor is 10, so (0, 0) is 0 and (4,
		// 3) is 10 / 10 = 1.
		TestHost.image(name + ".png", w, h, (i, j) -> (i + 2f * j) / (w + 2 * h - 3), null);
		CEFunctionAttributeLayer l = TestHost.terrain(name, "maps/" + name + ".png", "maps/" + name + ".png", lo, hi);
		// Centre (100, 200) with size 40 x 30 covers x 80..120 and z 185..215.
		ScriptInterfaceAttributes.setAttributeLayerExtents(l, new double[] { 100, 200, 40, 30 });
		return l;
	}

	/** Reads f back: w x h heights lo + (hi - lo) * pixel (to tol), range metadata, georeference of the bounds; returns the metadata. */
	static Map<String, String> check(File f, int w, int h, double lo, double hi, double tol) throws Exception
	{
		StillFrameSource src = new StillFrameSource(f);
		Frame fr = src.getFrame(0);
		Map<String, String> md = src.getMetadata();
		assertEquals(w + "x" + h, fr.dimI + "x" + fr.dimJ, f.getName());
		// The stored range_min and range_max must equal the layer's lo and hi.
		double min = Double.parseDouble(md.get("range_min")), max = Double.parseDouble(md.get("range_max"));
		assertEquals(lo, min, 1e-3);
		assertEquals(hi, max, 1e-3);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
			{
				// Float frames hold heights directly; the others hold brightness that is scaled
				// back through the stored range.
				double b = fr.getBrightness(i, j, 0), v = fr instanceof FloatFrame ? b : min + b * (max - min);
				// The expected height follows the 16 bit source image: round(65535 p) / 65535 of
				// the range above lo.
				assertEquals(lo + (hi - lo) * Math.round(65535f * (i + 2 * j) / (w + 2 * h - 3)) / 65535, v, tol, f.getName() + " " + i + "," + j);
			}
		// The x origin is 80 = 100 - 40 / 2 and the y origin is -185 = -(200 - 30 / 2). The pixel
		// size is 40 / w by -30 / h, which is 8.0 and -7.5 for 5 x 4.
		assertEquals("80.0," + 40.0 / w + ",0.0,-185.0,0.0," + -30.0 / h, md.get("geoTransform"));
		return md;
	}

	static String dims(File f)
	{
		// Takes the size from the width and height metadata keys, without reading pixels.
		Map<String, String> md = new StillFrameSource(f).getMetadata();
		return md.get("width") + "x" + md.get("height");
	}

	/** Sets path, name and format on the export page's widgets; presses Finish when asked. */
	static Consumer<Shell> fill(String path, String name, String format, boolean finish)
	{
		return s ->
		{
			Control page = ((WizardDialog)s.getData()).getCurrentPage().getControl();
			// By depth-first widget order, the first Text is the path and the second is the name.
			List<Text> t = TestHost.all(page, Text.class, x -> true);
			t.get(0).setText(path);
			t.get(1).setText(name);
			Combo c = TestHost.find(page, Combo.class, x -> true);
			c.select(c.indexOf(format));
			// select() sends no event, so Modify is sent for the page to take the format.
			c.notifyListeners(SWT.Modify, new Event());
			if (finish)
				TestHost.button(s, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
		};
	}

	@Test
	void wizardWritesOneFilePerTerrainInEachFormat() throws Exception
	{
		TestHost.open(ws);
		List<Object> sel = List.of(terrain("a", 5, 4, 10, 50), terrain("b", 5, 4, -5, 20));
		File out = new File(ws, "out");
		out.mkdirs();
		// Each run lists the format label, the name prefix, the image extension and the world file
		// extension.
		String[][] runs = { { G8, "g8", "png", "pgw" }, { G16, "g16", "png", "pgw" }, { F32, "f32", "tif", "tfw" }, { GEO, "geo", "tif", "tfw" } };
		for (String[] r : runs)
		{
			ScriptInterface.openWizard(WIZ, sel, fill(out.getPath(), r[1], r[0], true));
			for (String l : new String[] { "a", "b" })
			{
				boolean a = l.equals("a");
				// Files are named prefix_layer.extension. The 8 bit tolerance of 0.08 is about
				// half a step of 40 / 255 ≈ 0.157 over a's range.
				Map<String, String> md = check(new File(out, r[1] + "_" + l + "." + r[2]), 5, 4, a ? 10 : -5, a ? 50 : 20, r[1].equals("g8") ? 0.08 : 1e-3);
				// A world file is written for every format but GeoTIFF.
				assertEquals(!r[1].equals("geo"), new File(out, r[1] + "_" + l + "." + r[3]).isFile(), r[1]);
				if (r[1].equals("geo"))
					assertEquals(CEModelProvider.getDefault().getCurrentModel().getSceneCS(null).getEsriWKT(), md.get("projectionRef"));
			}
		}
		// an existing file is kept when replacing is refused
		FileSaveDialogs.setHook(f -> false);
		ScriptInterface.openWizard(WIZ, sel, fill(out.getPath(), "g16", G8, true));
		// The file still matches its 16 bit values to 1e-3, which an 8 bit rewrite would miss, so
		// it was not replaced.
		check(new File(out, "g16_a.png"), 5, 4, 10, 50, 1e-3);
	}

	@Test
	void wizardPageTellsWhyItCannotFinish() throws Exception
	{
		TestHost.open(ws);
		// f is made with neither texture nor heightmap.
		CEFunctionAttributeLayer t = terrain("a", 5, 4, 0, 1), f = ScriptInterfaceAttributes.addAttributeLayer("f", null, null, false);
		List<String> told = new ArrayList<>();
		// Records the page's message and requires Finish to be disabled at that moment.
		Consumer<Shell> tell = s ->
		{
			told.add(((WizardDialog)s.getData()).getCurrentPage().getErrorMessage());
			assertFalse(TestHost.button(s, IDialogConstants.FINISH_LABEL).isEnabled());
		};
		ScriptInterface.openWizard(WIZ, List.of(f), tell);
		ScriptInterface.openWizard(WIZ, List.of(t), s ->
		{
			// First a folder that does not exist, then a name containing "|".
			for (String[] v : new String[][] { { new File(ws, "missing").getPath(), "x" }, { ws.getPath(), "a|b" } })
			{
				fill(v[0], v[1], G16, false).accept(s);
				tell.accept(s);
			}
			// A valid folder and name enable Finish.
			fill(ws.getPath(), "ok", G16, false).accept(s);
			assertTrue(TestHost.button(s, IDialogConstants.FINISH_LABEL).isEnabled());
		});
		// With no current model, the wizard reports that no scene is open.
		CEModelProvider.getDefault().setCurrentModel(null, null);
		ScriptInterface.openWizard(WIZ, List.of(t), tell);
		// Messages in the order the four checks ran.
		assertEquals(List.of(I18N.SELECTION_IS_EMPTY_SELECT_SOME_TERRAINS_FIRST.value(), I18N.INVALID_EXPORT_PATH.value(),
				I18N.ILLEGAL_FILENAME_FORMAT.value(), I18N.NO_OPEN_SCENE_OPEN_A_AppName_APP_NAME_SCENE_FIRST.value("CityEngine")), told);
	}

	/** J9: ce.export writes the file as the wizard does, leaves its settings as set and clamps the resolution; interactive, it opens the wizard. */
	@Test
	void scriptExportWritesTheFileOrOpensTheWizard() throws Exception
	{
		TestHost.open(ws);
		CEFunctionAttributeLayer a = terrain("a", 5, 4, 10, 50), b = terrain("b", 7, 3, 0, 1);
		PythonTerrainExportAttributes s = new PythonTerrainExportAttributes();
		s.setFileName(new File(ws, "geo.tif").getPath());
		s.setFloat(true);
		s.setGeoTiff(true);
		// Float plus GeoTIFF writes a single file at the layer's own 5 x 4 size.
		ScriptInterfaceExport.export(a, s, false);
		assertEquals("5x4", dims(new File(ws, "geo.tif")));
		s.setFileName(new File(ws, "geo_b.tif").getPath()); // the same settings again: still a GeoTIFF, at b's own size
		ScriptInterfaceExport.export(b, s, false);
		assertEquals("7x3", dims(new File(ws, "geo_b.tif")));
		assertNotNull(new StillFrameSource(new File(ws, "geo_b.tif")).getMetadata().get("projectionRef"));
		assertFalse(new File(ws, "geo_b.tfw").exists());
		// The export leaves the settings' resolution at -1, -1.
		assertArrayEquals(new int[] { -1, -1 }, s.getResolution());
		s = new PythonTerrainExportAttributes();
		s.setFileName(new File(ws, "r.png").getPath());
		s.setResolution(new int[] { -1, -1 });
		// For a at 5 x 4 and b at 7 x 3, a resolution of -1, -1 gives both 7 x 4, the larger width
		// and the larger height. Several layers get _a and _b added to the name.
		ScriptInterfaceExport.export(List.of(a, b), s, false);
		assertEquals("7x4 7x4", dims(new File(ws, "r_a.png")) + " " + dims(new File(ws, "r_b.png")));
		// A width of 1 is raised to 2, and a height of 9000 is limited to 8192.
		s.setResolution(new int[] { 1, 9000 });
		ScriptInterfaceExport.export(a, s, false);
		assertEquals("2x8192", dims(new File(ws, "r.png")));

		Display d = Display.getDefault();
		List<Object> pages = new ArrayList<>();
		// Queued to run once the wizard's event loop is turning; the newest shell is the wizard.
		d.asyncExec(() ->
		{
			Shell w = d.getShells()[d.getShells().length - 1];
			pages.add(((WizardDialog)w.getData()).getCurrentPage());
			try
			{
				fill(ws.getPath(), "i", G16, true).accept(w);
			}
			finally
			{
				// Closing in finally ends the modal wizard even if filling fails, so export
				// returns.
				if (!w.isDisposed())
					w.close();
			}
		});
		// Interactive with empty settings, export opens the wizard instead of writing.
		ScriptInterfaceExport.export(a, new PythonTerrainExportAttributes(), true);
		assertInstanceOf(TerrainImageExportWizardPage.class, pages.get(0));
		assertEquals("5x4", dims(new File(ws, "i.png")));
	}

	@Test
	void scriptExportRaisesForBadSettings() throws Exception
	{
		TestHost.open(ws);
		CEFunctionAttributeLayer a = terrain("a", 5, 4, 10, 50);
		File dir = new File(ws, "out.d");
		dir.mkdirs();
		// Each case gives a file name, the format flags and a fragment of the expected message.
		String[][] bad = { { null, "", "has not been set" }, { "x.png", "", "not an absolute path" }, { dir.getPath() + "/noext", "", "missing a file extension" },
				{ dir.getPath() + "/a.jpg", "16", "not a valid 16 bit" }, { dir.getPath() + "/a.png", "float", "not a valid 32 bit float" },
				{ dir.getPath() + "/a.tif", "16geo", "not a valid geotiff" } };
		for (String[] c : bad)
		{
			PythonTerrainExportAttributes s = new PythonTerrainExportAttributes();
			s.setFileName(c[0]);
			// "16" sets 16 bit, "float" sets float, a value ending in "geo" sets GeoTIFF, and ""
			// sets none.
			s.set16Bit(c[1].startsWith("16"));
			if (c[1].equals("float"))
				s.setFloat(true);
			s.setGeoTiff(c[1].endsWith("geo"));
			ExecutionException e = assertThrows(ExecutionException.class, () -> ScriptInterfaceExport.export(a, s, false));
			assertTrue(e.getMessage().contains(c[2]), e.getMessage());
		}
		// None of the failing cases wrote a file.
		assertEquals(0, dir.list().length);
	}
}
