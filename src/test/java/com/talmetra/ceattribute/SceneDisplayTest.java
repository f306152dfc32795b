package com.talmetra.ceattribute;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.ceattribute.terrain.AbstractTerrainBrushTool;
import com.talmetra.ceattribute.terrain.GridGeometryCreator;
import com.talmetra.ceattribute.terrain.TerrainEditBrushTool;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.ScriptInterface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.*;
import java.util.stream.Stream;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.*;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.misc.*;
import org.corebounce.lib3d2.units.*;
import org.corebounce.video.Frame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: the layers in the 3D view, through the start's render verb and the plain renderer. */
class SceneDisplayTest
{
	/**
	 * A new directory for each test, so every test opens its own workspace.
	 */
	@TempDir
	File ws;

	static CEFunctionAttributeLayer add(String name, String texture, String heightmap) throws Exception
	{
		return ScriptInterfaceAttributes.addAttributeLayer(name, texture, heightmap, false);
	}

	/** A terrain on a 257 x 257 ramp rising east from 10 to 110, textured with the ramp. */
	static CEFunctionAttributeLayer terrain(String heightmap) throws Exception
	{
		// Brightness i/256 runs from 0 at the west column to 1 at column 256, which the terrain
		// maps to 10..110.
		TestHost.image("h.png", 257, 257, (i, j) -> i / 256f, null);
		return TestHost.terrain("t", heightmap, heightmap, 10, 110);
	}

	static String program(IRenderer.Draw d)
	{
		return ((C3DGLSLProgram) d.state().program()).getID();
	}

	static void box(C3DBoundingBox b, float... minMax)
	{
		float[] got = { b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ() };
		assertArrayEquals(minMax, got, 1e-3f, Arrays.toString(got));
	}

	static List<IRenderer.Draw> draws(CEModel model) throws Exception
	{
		// The view context's renderer records draws in a list instead of issuing GL calls.
		return ((IRenderer.Plain) TestHost.viewContext(model).getRenderer()).draws;
	}

	static float u(IRenderer.Draw d, String name, int k)
	{
		Object v = d.state().uniforms().get(name);
		// Uniforms hold int[] or float[]; ints are widened so both compare as floats.
		return v instanceof int[] ? ((int[]) v)[k] : ((float[]) v)[k];
	}

	/** The draws of one frame of the terrain in the view. */
	static List<IRenderer.Draw> frame(C3DContext ctx, C3DTerrainContentUnit.ITerrainRenderer t)
	{
		// This is the renderer's own list, cleared so it holds this frame's draws only.
		List<IRenderer.Draw> draws = ((IRenderer.Plain) ctx.getRenderer()).draws;
		draws.clear();
		// Tiles are chosen in prepareTerrain before render draws them.
		t.prepareTerrain(ctx, new MatricesStack());
		t.render(null, ctx, new MatricesStack(), new IRenderer.State(IRenderer.Mode.M_TEXTURED));
		return draws;
	}

	static Frame heightMap(List<IRenderer.Draw> draws)
	{
		return ((C3DGLTexture) draws.get(0).state().bound().get("heightMap")).getFrame();
	}

	/** The model-view x scales (the quads' widths) of the draws, sorted. */
	static List<Float> widths(List<IRenderer.Draw> draws)
	{
		// mv() is column-major: [0] is the x scale and [13] the y translation.
		return draws.stream().map(d -> d.mv()[0]).sorted().toList();
	}

	/** Scale and translation of each draw's tile (or stitch when stitch is set), sorted. */
	static List<String> tiles(List<IRenderer.Draw> draws, int stitch)
	{
		// stitch 0 selects the plain tiles, stitch 1 the stitching ones.
		return draws.stream().filter(d -> program(d).equals("terrain") && u(d, "terrainIsStitching", 0) == stitch)
				.map(d -> u(d, "terrainScale", 0) + "@" + u(d, "terrainTranslation", 0) + "," + u(d, "terrainTranslation", 1)).sorted().toList();
	}

	@Test
	void functionAndImageLayersShowAsTexturedQuads() throws Exception
	{
		CEModel model = TestHost.open(ws);
		TestHost.image("t.png", 4, 2, (i, j) -> (i + 4 * j) / 8f, null);
		CEFunctionAttributeLayer f = add("f", null, null), img = add("img", "maps/t.png", null);
		ScriptInterfaceAttributes.setAttributeLayerExtents(img, new double[] { 100, 200, 40, 20 });
		ScriptInterface.render();
		draws(model).clear();
		C3DScene scene = ScriptInterface.render();
		C3DNode[] roots = scene.getSceneRoot().getChildren();
		assertEquals(2, roots.length);
		// Every layer node is in both roots.
		assertEquals(Set.of(roots), Set.of(scene.getAlphaRoot().getChildren()));
		C3DTexture tf = textureOf(roots[0]), ti = textureOf(roots[1]);
		assertTrue(tf.getChildren()[0] instanceof FunctionQuad && ti.getChildren()[0] instanceof FunctionQuad);
		assertFalse(tf.isEnabled());
		assertTrue(ti.isEnabled());
		// Pixel (1, 1) of the 4 x 2 image holds (1 + 4 * 1) / 8 = 5/8.
		assertEquals(5 / 8f, ti.getFrame().getBrightness(1, 1, 0), 1e-3);
		// Default extents are a 1000 x 1000 square centred on the origin, flat at y 0.
		box(f.getBoundingBox(), -500, 500, 0, 0, -500, 500);
		// Extents are centre x, centre z, width and depth: {100, 200, 40, 20} gives x 80..120 and
		// z 190..210.
		box(img.getBoundingBox(), 80, 120, 0, 0, 190, 210);
		// each quad drawn under its layer's transform (model-view x scale = width), in both roots
		draws(model).forEach(d -> assertTrue(program(d).equals("tv3dSimple") && d.state().polygonOffset() != null));
		// Two quads, each drawn in both roots.
		assertEquals(List.of(40f, 40f, 1000f, 1000f), widths(draws(model)));
		f.setVisible(false);
		draws(model).clear();
		ScriptInterface.render();
		assertEquals(List.of(40f, 40f), widths(draws(model)));
		// a removed layer leaves the scene
		model.removeLayer(img);
		ScriptInterface.render();
		assertEquals(List.of(roots[0]), List.of(scene.getSceneRoot().getChildren()));
		assertEquals(List.of(roots[0]), List.of(scene.getAlphaRoot().getChildren()));

		// translucent layers: in the alpha root after the opaque one, lowest first
		f.setVisible(true);
		CEFunctionAttributeLayer high = add("high", null, null), low = add("low", null, null);
		ScriptInterfaceAttributes.setElevationOffset(high, 7);
		ScriptInterfaceAttributes.setElevationOffset(low, 2);
		high.setAlpha(0.5f);
		low.setAlpha(0.5f);
		draws(model).clear();
		ScriptInterface.render();
		// f is opaque and comes first, then the offsets 2 and 7 in ascending order.
		assertEquals(List.of(f, low, high), Arrays.stream(scene.getAlphaRoot().getChildren()).map(n -> ((FunctionQuad) textureOf(n).getChildren()[0]).attribute.getLayer()).toList());
		box(high.getBoundingBox(), -500, 500, 7, 7, -500, 500);
		// the opaque pass draws the opaque layer only (once per root)
		assertEquals(List.of(1000f, 1000f), widths(draws(model)));
		// the transparent pass over the alpha root: the translucent ones, lowest first (model-view y = elevation offset), half transparent
		C3DContext ctx = new C3DContext(model.getOrigin());
		ctx.currentRenderContentType = IC3DRenderContentUnit.RenderContent.TRANSPARENT;
		scene.getAlphaRoot().renderNode(null, ctx, new MatricesStack(), new IRenderer.State(IRenderer.Mode.M_TEXTURED));
		List<IRenderer.Draw> draws = ((IRenderer.Plain) ctx.getRenderer()).draws;
		assertEquals(List.of(2f, 7f), draws.stream().map(d -> d.mv()[13]).toList());
		assertTrue(draws.stream().allMatch(d -> u(d, "color", 3) == 0.5f));
	}

	@Test
	void terrainIsTiledWithSampledHeightsUpdatedByBrushesRefinedAndTranslucent() throws Exception
	{
		CEModel model = TestHost.open(ws);
		CEFunctionAttributeLayer l = terrain("maps/h.png");
		C3DScene scene = ScriptInterface.render();
		assertEquals(1, scene.getTerrainUnit().getTerrains().size());
		box(l.getBoundingBox(), -500, 500, 10, 110, -500, 500);
		// x 250 lies 3/4 of the way across -500..500: 10 + 100 * 0.75 = 85.
		assertEquals(85f, l.sample(250, 100), 1e-2);
		// the whole terrain spans 1000 px: split once into four tiles of the finest level
		List<IRenderer.Draw> draws = draws(model);
		assertEquals(List.of("0.5@0.0,0.0", "0.5@0.0,0.5", "0.5@0.5,0.0", "0.5@0.5,0.5"), tiles(draws, 0));
		assertEquals(List.of(), tiles(draws, 1));
		IRenderer.Draw d = draws.get(0);
		// each tile: a 65 x 65 grid over the unit square
		ByteBuffer b = ((C3DBufferObjects) d.state().bound().get("buffers")).get(C3DBufferObjects.Type.VERTEX).buffer;
		// The bound buffer's position is kept, and the byte order is copied because duplicate()
		// does not keep it.
		FloatBuffer v = b.duplicate().order(b.order()).rewind().asFloatBuffer();
		int n = v.remaining();
		// 65 x 65 vertices of 3 floats; 64 x 64 quads of 2 triangles of 3 indices = 24576.
		assertEquals(65 * 65 * 3, n);
		assertEquals(64 * 64 * 6, d.count());
		assertArrayEquals(new float[] { 1, 0, 1 }, new float[] { v.get(n - 3), v.get(n - 2), v.get(n - 1) });
		// a grid announces the lines it adds: with all quads shown, each edge once
		int[] gridLines = new int[2];
		GridGeometryCreator.create(10, 10, (x, y) -> 0, (x, y) -> true, new GridGeometryCreator.IQuadGeometryContainer()
		{
			public void initQuadContainer(int vertexCount, int quadCount, int lineCount) { gridLines[0] = lineCount; }
			public void finishContainer() {}
			public void addVertex(float x, float y, float z) {}
			public void addUV(float x, float y) {}
			public void addQuad(int i0, int i1, int i2, int i3) {}
			public void addLine(int i0, int i1) { gridLines[1]++; }
		});
		// A 10 x 10 vertex grid has 10 * 9 edges each way, 180 in all; the announced count must
		// equal the lines added.
		assertArrayEquals(new int[] { 180, 180 }, gridLines);
		// the heights: the ramp sampled into the height map texture, padded with NaN
		Frame h = heightMap(draws);
		// 257 columns plus 3 of NaN padding.
		assertEquals(260, h.dimI);
		for (int i : new int[] { 0, 64, 256 })
			assertEquals(10 + 100 * i / 256f, h.getBrightness(i, 100, 0), 1e-2);
		assertTrue(Float.isNaN(h.getBrightness(258, 100, 0)));
		// the texture as colour map, and as the layer's texture frame (RGB)
		assertEquals(0.5, ((C3DGLTexture) d.state().bound().get("colorMap")).getFrame().getBrightness(128, 7, 0), 1e-3);
		assertEquals(0.5, l.getTextureFrame().getBrightness(128, 7, 1), 1e-2);

		// a brush stroke: the next frame refreshes the dirty region of the shown height map, the same as built anew
		ScriptInterface.dragTool(TerrainEditBrushTool.class.getName(), List.of(List.of(-200, 300), List.of(-100, 300)),
				Map.of(AbstractTerrainBrushTool.BRUSH_SIZE_VALUE_TOOL_OPTION_ID, 30, TerrainEditBrushTool.HEIGHT_VALUE_TOOL_OPTION_ID, 200));
		C3DTerrainContentUnit.ITerrainRenderer t = scene.getTerrainUnit().getTerrains().get(0);
		Frame inPlace = heightMap(frame(TestHost.viewContext(model), t));
		box(l.getBoundingBox(), -500, 500, 10, 200, -500, 500);
		draws.clear();
		ScriptInterface.render();
		Frame anew = heightMap(draws);
		assertNotSame(inPlace, anew);
		for (int j = 0; j < 257; j++)
			for (int i = 0; i < 257; i++)
				assertEquals(anew.getBrightness(i, j, 0), inPlace.getBrightness(i, j, 0), 1e-3, i + "," + j);
		// x -200 lies at column (-200 + 500) / 1000 * 256 ≈ 77; z 300 at row (500 - 300) / 1000 *
		// 256 ≈ 51, under the stroke.
		assertEquals(200, inPlace.getBrightness(77, 51, 0), 1e-3);

		// a view on the east half at 4 px per unit: the west half stays coarse, the east one is split to the finest level
		C3DContext ctx = new C3DContext(model.getOrigin());
		ctx.setTopView(250, 0, 0.25f, 1000, 1000);
		t = scene.getTerrainUnit().getTerrains().get(0);
		draws = frame(ctx, t);
		assertEquals(List.of("0.25@0.5,0.0", "0.25@0.5,0.25", "0.25@0.5,0.5", "0.25@0.5,0.75", "0.25@0.75,0.0", "0.25@0.75,0.25", "0.25@0.75,0.5",
				"0.25@0.75,0.75", "0.5@0.0,0.0", "0.5@0.0,0.5"), tiles(draws, 0));
		// fine tiles along the coarse west half are stitched to it, at their mipmap level 0
		assertEquals(List.of("0.25@0.5,0.0", "0.25@0.5,0.25", "0.25@0.5,0.5", "0.25@0.5,0.75"), tiles(draws, 1));
		// Mipmap level 0 for the 0.25 tiles, level 1 for the 0.5 tiles.
		assertTrue(draws.stream().allMatch(k -> u(k, "terrainMipmapLevel", 0) == (u(k, "terrainScale", 0) == 0.25f ? 0 : 1)));

		// translucent: nothing in the opaque pass; in the transparent one four tiles half transparent, then their grid lines at the wireframe's alpha
		l.setAlpha(0.5f);
		ScriptInterfaceAttributes.setWireframe(l, true);
		draws(model).clear();
		ScriptInterface.render();
		assertEquals(List.of(), draws(model));
		ctx = new C3DContext(model.getOrigin());
		ctx.currentRenderContentType = IC3DRenderContentUnit.RenderContent.TRANSPARENT;
		ctx.wireframeOnShaded = true;
		t = scene.getTerrainUnit().getTerrains().get(0);
		// 24576 = 64 * 64 * 6 triangle indices. 16640 = 65 lines * 64 segments * 2 directions * 2
		// indices.
		List<String> fill = Collections.nCopies(4, "terrain 0.5 24576 triangles"), lines = Collections.nCopies(4, "terrainLines 0.125 16640 lines");
		assertEquals(Stream.concat(fill.stream(), lines.stream()).toList(), summary(frame(ctx, t)));
		ScriptInterfaceAttributes.setWireframe(l, false);
		assertEquals(fill, summary(frame(ctx, t)));
		// a hidden layer is neither prepared nor drawn
		l.setVisible(false);
		assertEquals(List.of(), frame(ctx, t));
	}

	static List<String> summary(List<IRenderer.Draw> draws)
	{
		return draws.stream().map(d -> ((C3DBufferObjects) d.state().bound().get("buffers")).getName() + " " + u(d, "color", 3) + " " + d.count() + " " + (d.primitive() == GL4.GL_LINES ? "lines" : "triangles")).toList();
	}

	@Test
	void terrainWithoutHeightsIsAFlatQuad() throws Exception
	{
		CEModel model = TestHost.open(ws);
		terrain("maps/missing.png");
		CEFunctionAttributeLayer noCode = add("n", null, "maps/h.png");
		ScriptInterfaceAttributes.setAttributeLayerExtents(noCode, new double[] { 0, 0, 200, 100 });
		C3DScene scene = ScriptInterface.render();
		assertEquals(2, scene.getTerrainUnit().getTerrains().size());
		// Extents {0, 0, 200, 100} give x -100..100 and z -50..50.
		box(noCode.getBoundingBox(), -100, 100, 0, 0, -50, 50);
		// both drawn as quads under their layer's transform
		List<IRenderer.Draw> draws = draws(model);
		assertEquals(List.of("tv3dSimple", "tv3dSimple"), draws.stream().map(d -> program(d)).toList());
		assertEquals(List.of(200f, 1000f), widths(draws));
		model.removeLayer(noCode);
		assertEquals(1, ScriptInterface.render().getTerrainUnit().getTerrains().size());
	}

	@Test
	void gizmoMovesAndResizesTerrain() throws Exception
	{
		CEModel model = TestHost.open(ws);
		CEFunctionAttributeLayer l = terrain("maps/h.png");
		ScriptInterface.render();
		// drag: 200 east, 50 south, 5 up, east edge 300 further
		float[] moved = { -300, 5, -450, 1000, 5, 550 };
		l.updateVertices(moved, 0);
		assertEquals(List.of(350.0, 50.0, 1300.0, 1000.0), ScriptInterfaceAttributes.getAttributeLayerExtents(l));
		assertEquals(5, ScriptInterfaceAttributes.getElevationOffset(l));
		ScriptInterface.render();
		// Heights 10..110 raised by the offset 5.
		box(l.getBoundingBox(), -300, 1000, 15, 115, -450, 550);
		float[] v = new float[6];
		l.copyVertices(v, 0);
		assertArrayEquals(moved, v);
	}

	@Test
	void originRelocationMovesShownLayers() throws Exception
	{
		CEModel model = TestHost.open(ws);
		CEFunctionAttributeLayer far = terrain("maps/h.png");
		ScriptInterfaceAttributes.setAttributeLayerExtents(far, new double[] { 4e6, 0, 1000, 1000 });
		ScriptInterface.render();
		box(far.getBoundingBox(), 4e6f - 500, 4e6f + 500, 10, 110, -500, 500);
		// adding a layer (shown at once) relocates the origin to the centre of the content, 0 .. 4e6
		add("near", null, null);
		// The centre of 0 .. 4e6 becomes the origin, so the far layer is shown 2e6 closer.
		assertEquals(2e6, model.getOrigin().getOffset().x(), 1e-3);
		// the terrain is bounded and sampled round render 2e6 now, at once and when shown again
		box(far.getBoundingBox(), 2e6f - 500, 2e6f + 500, 10, 110, -500, 500);
		ScriptInterface.render();
		box(far.getBoundingBox(), 2e6f - 500, 2e6f + 500, 10, 110, -500, 500);
		// Sampling uses render coordinates: 2e6 + 250 is the layer's x 250, where the height is 85
		// as before.
		assertEquals(85f, far.sample(2e6f + 250, 100), 1e-2);
	}

	static C3DTexture textureOf(C3DNode node)
	{
		// Two node levels lie between a root's child and its texture.
		return (C3DTexture) ((C3DINode) ((C3DINode) node).getChildren()[0]).getChildren()[0];
	}
}
