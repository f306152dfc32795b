/*
 * Tests aligning terrain to shapes, resetting terrain and the terrain brush tools on small
 * synthetic heightmaps. Each test checks sampled elevations after every edit and again after undo
 * or redo. Helpers build a terrain from a pixel function, place square shapes and stroke points in
 * world coordinates through the scene origin, and compare rows of samples. The model field is
 * shared by these helpers: terrain() opens a scene only when no model exists, so moved() has to
 * run before terrain() in tests that need the shifted origin. Most tests undo between cases, so
 * each case starts again from the unedited heightmap.
 */
package com.talmetra.ceattribute;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceattribute.algos.AlignTerrainAttributes;
import com.talmetra.ceattribute.algos.ResetTerrainAttributes;
import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.ceattribute.terrain.AbstractTerrainBrushTool;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo.BorderAlgo;
import com.talmetra.ceattribute.terrain.TerrainEditBrushTool;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.ceui.ScriptInterface;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5-J7 on an 11 x 11 heightmap spread over x, z in [-50, 50] (a sample every 10), elevation = 100 * brightness. */
class TerrainEditTest
{
	static final String PKG = "com.talmetra.ceattribute.";
	/**
	 * Column i has brightness i / 10. With x = -50 + 10 i and elevation 100 × brightness, the
	 * elevation is 10 i. For example x = -20 is i = 3, which gives 30.
	 */
	static final TestHost.Pixel SLOPE = (i, j) -> i / 10f; // elevation x + 50

	@TempDir
	File ws;
	/**
	 * Set by terrain() on first use or by moved(), and read by square() and at() for coordinate
	 * conversion, so those need one of the two to have run first.
	 */
	CEModel model;

	CEFunctionAttributeLayer terrain(String name, TestHost.Pixel f) throws Exception
	{
		if (model == null)
			model = TestHost.open(ws);
		// The image serves as both texture and heightmap of the layer made below, with its
		// brightness mapped onto the elevation range 0..100.
		TestHost.image(name + ".png", 11, 11, f, null);
		String p = "maps/" + name + ".png";
		CEFunctionAttributeLayer l = TestHost.terrain(name, p, p, 0, 100);
		// Bounds of 100 by 100 around the origin put the 11 samples 10 apart, from -50 to 50,
		// which is the spacing every row() call assumes.
		ScriptInterfaceAttributes.setAttributeLayerExtents(l, new double[] { 0, 0, 100, 100 });
		return l;
	}

	/** Moves the scene's origin: render = world - (1000, 100, 1000). */
	void moved() throws Exception
	{
		// Reopens the scene and replaces any earlier model. terrain() then keeps this model,
		// because it opens a scene only while model is null.
		model = TestHost.open(ws);
		model.setOriginOffset(1000, 100, 1000);
	}

	/** A square shape over world x, z in [a, b], at height y (ya at x = a to yb at x = b when tilted). */
	CESingleDerivableSource square(float a, float b, float... y) throws Exception
	{
		C3DOrigin<?> o = model.getOrigin();
		// Only the first and last y are used, so one y gives a flat square and two give a plane
		// tilted along x. The same a and b bound z as well as x.
		float ya = o.wc2renderY(y[0]), yb = o.wc2renderY(y[y.length - 1]), ra = o.wc2renderX(a), rb = o.wc2renderX(b);
		// Corners in x, y, z order: (a, a), (b, a), (b, b), (a, b) in world x, z, with ya on the x
		// = a side and yb on the x = b side.
		return TestHost.shape(model, ra, ya, ra, rb, yb, ra, rb, yb, rb, ra, ya, rb);
	}

	/** The world x, z points as the render x, z pairs dragTool takes. */
	List<List<Float>> at(float... xz)
	{
		List<List<Float>> p = new java.util.ArrayList<>();
		for (int k = 0; k < xz.length; k += 2)
			p.add(List.of(model.getOrigin().wc2renderX(xz[k]), model.getOrigin().wc2renderZ(xz[k + 1])));
		return p;
	}

	/** Checks the elevations along z from x = x0 in steps of 10. */
	static void row(CEFunctionAttributeLayer l, double z, double x0, double... expected) throws Exception
	{
		// Samples go along x at the fixed z, one expected value per step of 10, to within 0.01.
		// The message names the point that failed.
		for (int k = 0; k < expected.length; k++)
			assertEquals(expected[k], ScriptInterfaceAttributes.sampleFloatLayerAttribute(l, "elevation", x0 + 10 * k, z), 0.01, "x " + (x0 + 10 * k) + " z " + z);
	}

	@Test
	void alignCommandOnSelectionWithUndoRedo() throws Exception
	{
		CEFunctionAttributeLayer l = terrain("t", SLOPE);
		String cmd = PKG + "commands.AlignTerrainCommand";
		// With nothing selected the command fails, and with only the terrain layer selected it
		// still fails, so it needs a shape in the selection.
		assertThrows(ExecutionException.class, () -> ScriptInterface.runCommand(cmd, null, null));
		ScriptInterface.setSelection(l);
		assertThrows(ExecutionException.class, () -> ScriptInterface.runCommand(cmd, null, null));
		// Tilted square from y 60 at x = -20 down to y 40 at x = 20.
		ScriptInterface.setSelection(square(-20, 20, 60, 40));
		// The callback gets the dialog's shell; Apply runs the align with a raise limit of 20.
		ScriptInterface.runCommand(cmd, null, s -> {
			TestHost.field(s, Text.class, "Maximal raise distance").setText("20");
			TestHost.click(TestHost.button(s, "Apply"));
		});
		// the shape's plane y = 50 - x / 2 where the terrain is at most 20 below it, and a border of one sample at its edges' heights
		row(l, 0, -50, 0, 10, 20, 30, 55, 50, 45, 40, 40, 90, 100);
		// z = 30 is one sample outside the square, so this is the border row, with the same values
		// as inside.
		row(l, 30, -20, 30, 55, 50, 45, 40);
		// Two samples out, at z = 40, nothing changes.
		row(l, 40, -10, 40, 50, 60);
		// A single undo reverts the whole command.
		assertTrue(ScriptInterface.undo());
		row(l, 0, -30, 20, 30, 40, 50, 60, 70, 80);
		assertTrue(ScriptInterface.redo());
		// Redo applies it again, checked here at z = -20 on the square's other edge.
		row(l, -20, -30, 20, 30, 55, 50, 45, 40, 40);
	}

	@Test
	void alignLimitsBorderCutFillAndLegacyTerrain() throws Exception
	{
		// Two identical terrains. setTerrain("b") limits the first run to b, which row(a, …)
		// confirms afterwards.
		CEFunctionAttributeLayer a = terrain("a", SLOPE), b = terrain("b", SLOPE);
		CESingleDerivableSource s = square(-20, 20, 50);
		AlignTerrainAttributes set = new AlignTerrainAttributes();
		set.setTerrain("b");
		set.setDoRaise(false);
		set.MAX_LOWER_DIST = 15;
		set.BORDER = false;
		set.WRITE_CUT_FILL = true;
		// Trace for b at z = 0: x = 10 is 60, 10 above the square, so it is lowered to 50. x = 20
		// is 70, 20 above and past the limit of 15, so it stays.
		ScriptInterfaceAttributes.alignTerrain(List.of(s), set);
		// only x = 10 (10 above the shape) is lowered: no raise, x = 20 too far, no border at z = 30
		row(b, 0, -30, 20, 30, 40, 50, 50, 70, 80);
		row(b, 20, -10, 40, 50, 50, 70);
		row(b, 30, 0, 50, 60);
		row(a, 0, -10, 40, 50, 60);
		// 5 samples (z = -20..20) lowered by 10, 10 x 10 each
		assertEquals(5000.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "cutVolume"), 1);
		assertEquals(0.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "fillVolume"), 1);
		// Second run on all terrains, raising only, with a limit of 25.
		set.setTerrain(AlignTerrainAttributes.ALL);
		set.setDoRaise(true);
		set.setDoLower(false);
		set.MAX_RAISE_DIST = 25;
		ScriptInterfaceAttributes.alignTerrain(List.of(s), set);
		// On a, x = -20 and -10 rise by 20 and 10 to 50, and x = 10 keeps 60 because lowering is
		// off.
		row(a, 0, -30, 20, 50, 50, 50, 60, 70, 80);
		assertEquals(0.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "cutVolume"), 1);
		// Fill counts both terrains. Each z row adds 20 + 10 over samples of 10 × 10, which is
		// 3000, and five rows give 15000 per terrain, 30000 in all. On b, x = 10 already stands at
		// 50.
		assertEquals(30000.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "fillVolume"), 1);
		// Undo reverts the terrain and also the cut and fill attributes written on the shape, back
		// to the first run's values.
		assertTrue(ScriptInterface.undo());
		row(a, 0, -20, 30, 40, 50);
		assertEquals(5000.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "cutVolume"), 1);
		assertEquals(0.0, (Double)ScriptInterfaceAttributes.getAttribute(s, "fillVolume"), 1);
	}

	@Test
	void alignBorderSmoothing() throws Exception
	{
		moved();
		// Flat terrain at 50 under the moved origin, so every coordinate conversion is exercised.
		CEFunctionAttributeLayer l = terrain("t", (i, j) -> 0.5f);
		List<CESingleDerivableSource> s = List.of(square(-10, 10, 70));
		AlignTerrainAttributes set = new AlignTerrainAttributes();
		set.BORDER = false;
		// With BORDER off, the smoothing spans 30 past the square's edge at x = 10. Samples at x =
		// 20, 30 and 40 are at d = 10, 20 and 30.
		set.borderRange = 30;
		Object[][] cases = { { BorderAlgo.NONE, false, new double[] { 70, 70, 50, 50, 50 } },
				// linear: 20 * (30 - d) / 30 above the ground at distance d from the edge
				{ BorderAlgo.SMOOTH_RANGE, false, new double[] { 70, 70, 63.333, 56.667, 50 } },
				// quadratic easing of (30 - d) / 30
				{ BorderAlgo.SMOOTH_RANGE, true, new double[] { 70, 70, 65.556, 54.444, 50 } },
				// 45 degrees: down 1 per 1 from the edge
				{ BorderAlgo.CONSTANT_GRADIENT, false, new double[] { 70, 70, 60, 50, 50 } } };
		// Worked values: linear at d = 10 gives 50 + 20 × 20 / 30 = 63.333. With easing at t = (30
		// - 20) / 30 = 1/3, 2t² = 2/9 gives 50 + 20 × 2/9 = 54.444.
		for (Object[] c : cases)
		{
			set.setBorderSmoothing((BorderAlgo)c[0]);
			set.borderEasing = (Boolean)c[1];
			ScriptInterfaceAttributes.alignTerrain(s, set);
			row(l, 0, 0, (double[])c[2]);
			// The undo puts the terrain back to flat before the next case.
			assertTrue(ScriptInterface.undo());
			row(l, 0, 0, 50, 50, 50);
		}
	}

	@Test
	void resetSelectionBorderAndEverywhere() throws Exception
	{
		CEFunctionAttributeLayer l = terrain("t", SLOPE);
		// Null settings align with defaults. They flatten x = -30..30 to 50, and the undo at the
		// end shows that x = ±40 were set to 50 as well.
		ScriptInterfaceAttributes.alignTerrain(square(-30, 30, 50), null);
		ResetTerrainAttributes set = new ResetTerrainAttributes();
		set.setConstraint(ResetTerrainAttributes.Constraint.SELECTION);
		CESingleDerivableSource small = square(-10, 10, 0);
		// With the SELECTION constraint, only the part under the small square (x, z = -10..10) is
		// reset.
		ScriptInterfaceAttributes.resetTerrain(small, set);
		// Inside the small square the heightmap's x + 50 comes back, and everywhere else stays at
		// 50.
		row(l, 0, -30, 50, 50, 40, 50, 60, 50, 50);
		row(l, 20, -10, 50, 50, 50);
		// from the command's dialog, with a border; the dialog keeps the settings for the next run
		ScriptInterface.setSelection(small);
		String cmd = PKG + "commands.ResetTerrainCommand";
		ScriptInterface.runCommand(cmd, null, s -> {
			constraint(s, ResetTerrainAttributes.Constraint.SELECTION);
			Button border = TestHost.field(s, Button.class, "Add border");
			border.setSelection(true);
			TestHost.click(border);
			TestHost.click(TestHost.button(s, "Apply"));
		});
		// The border resets one more sample on each side: x = -20 and 20 return to 30 and 70, and
		// z = 20 returns to the slope, while z = 30 keeps 50.
		row(l, 0, -30, 50, 30, 40, 50, 60, 70, 50);
		row(l, 20, -10, 40, 50, 60);
		row(l, 30, -30, 50, 50);
		assertTrue(ScriptInterface.undo());
		row(l, 0, -30, 50, 50, 40, 50, 60, 50, 50);
		// Second run: the checkbox is still checked from the last run, and switching to EVERYWHERE
		// disables it.
		ScriptInterface.runCommand(cmd, null, s -> {
			assertTrue(TestHost.field(s, Button.class, "Add border").getSelection());
			constraint(s, ResetTerrainAttributes.Constraint.EVERYWHERE);
			assertFalse(TestHost.field(s, Button.class, "Add border").isEnabled());
			TestHost.click(TestHost.button(s, "Apply"));
		});
		// EVERYWHERE restores the full slope x + 50 along the whole row, ignoring the selection.
		row(l, 0, -40, 10, 20, 30, 40, 50, 60, 70, 80, 90);
		assertTrue(ScriptInterface.undo());
		row(l, 0, -40, 50, 50, 50, 40, 50, 60, 50, 50, 50);
	}

	/** Chooses the constraint in the reset dialog's combo. */
	static void constraint(Shell s, ResetTerrainAttributes.Constraint c)
	{
		Combo combo = TestHost.field(s, Combo.class, "Constraint");
		// A programmatic select sends no event in SWT, so click() fires Selection for the dialog
		// to read the choice.
		combo.select(combo.indexOf(c.toString()));
		TestHost.click(combo);
	}

	/**
	 * Map.of gives an immutable map, so the tests copy it into a HashMap before adding the height
	 * option.
	 */
	static Map<String, Object> options(float size, BorderAlgo border)
	{
		return Map.of(AbstractTerrainBrushTool.BRUSH_SIZE_VALUE_TOOL_OPTION_ID, size, AbstractTerrainBrushTool.BORDER_SMOOTHING_VALUE_TOOL_OPTION_ID,
				border.getName(), AbstractTerrainBrushTool.BORDER_RANGE_VALUE_TOOL_OPTION_ID, 20);
	}

	static IToolOptionRow height(AbstractTool<?> t)
	{
		// get() throws if the tool has no height row.
		return t.getToolOptions().stream().filter(r -> TerrainEditBrushTool.HEIGHT_VALUE_TOOL_OPTION_ID.equals(r.getValueId())).findFirst().get();
	}

	@Test
	void editBrushStrokeOneUndoStepAndPicker() throws Exception
	{
		CEFunctionAttributeLayer l = terrain("t", SLOPE);
		String tool = PKG + "terrain.TerrainEditBrushTool";
		Map<String, Object> o = new java.util.HashMap<>(options(12, BorderAlgo.NONE));
		o.put(TerrainEditBrushTool.HEIGHT_VALUE_TOOL_OPTION_ID, 5);
		// Stroke along z = 0 from x = -20 to 20, with a brush size of 12 and a target height of 5.
		ScriptInterface.dragTool(tool, at(-20, 0, 0, 0, 20, 0), o);
		// within 12 of the stroke: 5; (-30, 10) is 14 away
		row(l, 0, -40, 10, 5, 5, 5, 5, 5, 5, 5, 90);
		// At z = 10, x = -20 is 10 from the stroke's start and is set, while x = -30 at about 14.1
		// stays 20.
		row(l, 10, -30, 20, 5, 5, 5, 5, 5, 80);
		row(l, 20, -10, 40, 50, 60);
		// The whole drag is one undo step.
		assertTrue(ScriptInterface.undo());
		row(l, 0, -30, 20, 30, 40, 50, 60, 70, 80);
		assertTrue(ScriptInterface.redo());
		row(l, 10, -20, 5, 5, 5, 5, 5);
		// the picker takes the elevation under the click as target height and edits nothing
		AbstractTool<?> picker = ScriptInterface.dragTool(tool, at(30, -40), Map.of(TerrainEditBrushTool.ELEVATION_PICKER_TOGGLE_TOOL_OPTION_ID, true));
		IToolOptionRow height = height(picker);
		// The terrain at x = 30 is 80, so the height row now holds 80 and its toggle has been
		// switched off.
		assertEquals(80, (Float)height.getValue(), 0.01);
		assertFalse(height.getToggleValue());
		row(l, -40, 20, 70, 80, 90);
	}

	@Test
	void brushBordersCancelSmoothAndReset() throws Exception
	{
		moved();
		CEFunctionAttributeLayer l = terrain("t", (i, j) -> 0.5f);
		String edit = PKG + "terrain.TerrainEditBrushTool";
		Map<String, Object> o = new java.util.HashMap<>(options(5, BorderAlgo.SMOOTH_RANGE));
		o.put(TerrainEditBrushTool.HEIGHT_VALUE_TOOL_OPTION_ID, 90);
		ScriptInterface.dragTool(edit, at(0, 0), o);
		// brush 5 then 20 of range: linear from 90 down to 50
		row(l, 0, 0, 90, 80, 60, 50);
		assertTrue(ScriptInterface.undo());
		o.put(AbstractTerrainBrushTool.BORDER_SMOOTHING_VALUE_TOOL_OPTION_ID, BorderAlgo.CONSTANT_GRADIENT.getName());
		ScriptInterface.dragTool(edit, at(0, 0), o);
		// The height drops 1 per unit from the brush edge: 85 at 5 and 75 at 15. x = 30 is 25 from
		// the edge, outside the range of 20, so it stays 50.
		row(l, 0, 0, 90, 85, 75, 50);
		// a stroke cancelled restores the terrain
		TerrainEditBrushTool t = new TerrainEditBrushTool();
		// Tool driven directly on the scene's view context. press and dragTo take render
		// coordinates, here world - 1000.
		t.activate(TestHost.viewContext(model));
		height(t).setStringValue("90");
		t.press(-1030, -970); // world (-30, 30)
		// Drags to world (-30, 0).
		t.dragTo(-1030, -1000);
		// The edit is visible while the stroke is still in progress.
		row(l, 20, -30, 90);
		t.cancel();
		// cancel() undoes only this stroke; the earlier one remains.
		row(l, 20, -30, 50);
		row(l, 0, 0, 90, 85, 75, 50);
		// smoothing pulls the peak down and its foot up, nothing outside the brush
		ScriptInterface.dragTool(PKG + "terrain.TerrainSmoothBrushTool", at(0, 0), Map.of(AbstractTerrainBrushTool.BRUSH_SIZE_VALUE_TOOL_OPTION_ID, 35, "strengthValue", 100));
		double[] e = new double[6];
		for (int k = 0; k < 6; k++)
			e[k] = ScriptInterfaceAttributes.sampleFloatLayerAttribute(l, "elevation", 10 * k, 0);
		// The peak ends below 89, the profile falls from x = 0 to 30, the foot at x = 30 rises
		// past 50.5, and x = 40 and 50 stay equal.
		assertTrue(e[0] < 89 && e[0] > e[1] && e[1] > e[2] && e[2] > e[3] && e[3] > 50.5 && Math.abs(e[4] - e[5]) < 1e-3, java.util.Arrays.toString(e));
		// reset brush clears the deltas under it
		ScriptInterface.dragTool(PKG + "terrain.TerrainResetBrushTool", at(-10, 0, 0, 0), options(12, BorderAlgo.NONE));
		// x = -20 and x = 10 are 10 from the stroke, so they go back to 50. x = 20 is 20 away,
		// outside 12, and keeps its smoothed 62.38.
		row(l, 0, -20, 50, 50, 50, 50, 62.38);
	}
}
