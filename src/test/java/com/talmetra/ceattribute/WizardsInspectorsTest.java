/*
 * Tests the layer wizards, the import wizards, the layer inspectors and the select-by-attribute
 * menu. Each test drives the SWT widgets from callbacks that receive the dialog or inspector
 * shell, then samples the layers that result. Widgets are found through TestHost by their "field"
 * data, button text or tooltip. WorkspaceFileDialog's static hook makes each Browse return a
 * chosen workspace file, and unhook() clears it after every test. image() writes an 8 x 8 image
 * that is 0.2 in its left half and 0.8 in its right, so samples at negative and positive x tell
 * the halves apart.
 */
package com.talmetra.ceattribute;

import static com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes.*;
import static com.talmetra.ceattribute.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.ceui.ScriptInterface;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.corebounce.caf.ControlDecorations;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.WorkspaceFileDialog;
import javax.imageio.ImageIO;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardsInspectorsTest
{
	static final String CMD = "com.talmetra.ceattribute.commands.NewAttributeLayerCommand";
	@TempDir File ws;

	@AfterEach
	void unhook()
	{
		WorkspaceFileDialog.setHook(null);
	}

	static IWizardPage page(Shell s)
	{
		// The wizard dialog is stored as the shell's data.
		return ((WizardDialog) s.getData()).getCurrentPage();
	}

	IFile image(String name, Map<String, String> md) throws Exception
	{
		// toIFile returns an array, and its first entry is the file just written. The hook then
		// hands that file to every later Browse.
		IFile f = WorkspaceResources.toIFile(TestHost.image(name, 8, 8, (i, j) -> i < 4 ? 0.2f : 0.8f, md))[0];
		WorkspaceFileDialog.setHook((ext, start) -> f);
		return f;
	}

	/** J1: each layer type through its page; Finish off without a type, without a file, and until the function code defines an attribute. */
	@Test
	void newLayerWizardMakesEachType() throws Throwable
	{
		CEModel m = TestHost.open(ws);
		image("a.png", null);
		// Each type is a separate run of the command.
		for (String type : List.of("Texture", "Obstacle", "Terrain", "Function"))
			ScriptInterface.runCommand(CMD, null, s -> {
				Button next = button(s, IDialogConstants.NEXT_LABEL), finish = button(s, IDialogConstants.FINISH_LABEL);
				// Both buttons stay off, with this message, until a type is picked.
				assertFalse(next.isEnabled() || finish.isEnabled());
				assertEquals("A layer type must be selected.", page(s).getErrorMessage());
				// Type buttons have no label and are found by tooltip.
				click(find(s, Button.class, b -> type.equals(b.getToolTipText())));
				// The page's first Text is the name, which defaults to "New " plus the type.
				assertEquals("New " + type, find(page(s).getControl(), Text.class, t -> true).getText());
				click(next);
				assertFalse(finish.isEnabled());
				if (type.equals("Function"))
				{
					assertEquals("At least one attribute must be defined.", page(s).getErrorMessage());
					// spin() handles the pending events so the page checks the typed code before
					// Finish is tested.
					find(s, StyledText.class, t -> true).setText("attr h = u * 10\n");
					spin();
				}
				else
					click(button(page(s).getControl(), ControlDecorations.BROWSE));
				if (type.equals("Obstacle"))
					field(s, Text.class, "Obstacle Threshold").setText("0.3");
				assertTrue(finish.isEnabled(), page(s).getErrorMessage());
				click(finish);
			});
		PixmapAttribute tex = (PixmapAttribute) m.findLayer("New Texture").getFunctionAttribute();
		// The frame's (0, 0) lies in the left half, 0.2.
		assertEquals(0.2, tex.getPixmapFrame().getBrightness(0, 0, 0), 0.01);
		CEFunctionAttributeLayer obst = (CEFunctionAttributeLayer) m.findLayer("New Obstacle");
		assertEquals("attr obstacle = brightness < 0.3", obst.getFunctionAttribute().getFunctionsCode());
		// x = -250 samples the 0.2 half, below the 0.3 threshold, so it is true; x = 250 samples
		// 0.8, so it is false.
		assertEquals(List.of(true, false), List.of(sampleBooleanLayerAttribute(obst, "obstacle", -250, 0), sampleBooleanLayerAttribute(obst, "obstacle", 250, 0)));
		CEFunctionAttributeLayer ter = (CEFunctionAttributeLayer) m.findLayer("New Terrain");
		assertTrue(ter.isTerrainLayer());
		// The 0.8 half reads as an elevation of 80.
		assertEquals(80, sampleFloatLayerAttribute(ter, "elevation", 250, 0), 0.5);
		CEFunctionAttributeLayer fn = (CEFunctionAttributeLayer) m.findLayer("New Function");
		assertEquals("attr h = u * 10\n", fn.getFunctionAttribute().getFunctionsCode());
		// 7.5 means u is 0.75 at x = 250.
		assertEquals(7.5, sampleFloatLayerAttribute(fn, "h", 250, 0), 0.01);
	}

	/** J1 with an attribute source row: the Mapping and Function pages start with its attribute; an empty name keeps Finish off. */
	@Test
	void newLayerWizardWithRow() throws Throwable
	{
		CEModel m = TestHost.open(ws);
		image("a.png", null);
		// The row offers the attribute "height" of type FLOAT, which both pages start from.
		IAttributeSourceRow row = new IAttributeSourceRow()
		{
			public String getName()
			{
				return "height";
			}

			public CGABackendInfo.Type getType()
			{
				return CGABackendInfo.Type.FLOAT;
			}
		};
		for (String type : List.of("Mapping", "Function"))
			ScriptInterface.runCommand(CMD, row, s -> {
				Button next = button(s, IDialogConstants.NEXT_LABEL), finish = button(s, IDialogConstants.FINISH_LABEL);
				click(find(s, Button.class, b -> type.equals(b.getToolTipText())));
				Text name = find(page(s).getControl(), Text.class, t -> true);
				// An empty name blocks Next with an error.
				name.setText("");
				assertEquals("Name must be specified", page(s).getErrorMessage());
				assertFalse(next.isEnabled());
				name.setText(type);
				click(next);
				Control p = page(s).getControl();
				if (type.equals("Mapping"))
				{
					Table t = field(p, Table.class, "Mappings");
					assertEquals("height", t.getItem(0).getText(0));
					Event e = new Event(); // edit the maximum in place
					// A mouse down two pixels inside column 3 of the first row opens an in-place
					// Text editor there, and FocusOut commits the value 10.
					e.x = t.getItem(0).getBounds(3).x + 2;
					e.y = t.getItem(0).getBounds(3).y + 2;
					t.notifyListeners(SWT.MouseDown, e);
					Text max = find(t, Text.class, x -> true);
					max.setText("10");
					max.notifyListeners(SWT.FocusOut, new Event());
					click(button(p, ControlDecorations.BROWSE));
					// Add inserts an empty mapping that blocks Finish until Remove takes it out.
					click(button(p, "Add"));
					assertEquals("Mapping: Attribute cannot be empty.", page(s).getErrorMessage());
					assertFalse(finish.isEnabled());
					click(button(p, "Remove"));
				}
				else
					assertEquals("attr height = 0\n", find(p, StyledText.class, t -> true).getText());
				assertTrue(finish.isEnabled(), page(s).getErrorMessage());
				// Going back and clearing the name turns Finish off even though the next page is
				// complete.
				click(button(s, IDialogConstants.BACK_LABEL));
				name.setText("");
				assertFalse(finish.isEnabled());
				name.setText(type);
				click(finish);
			});
		// 0.8 from the right half, with the maximum of 10, reads as 8; the Function layer's
		// constant is 0.
		assertEquals(8, sampleFloatLayerAttribute(m.findLayer("Mapping"), "height", 250, 0), 0.01);
		assertEquals(0, sampleFloatLayerAttribute(m.findLayer("Function"), "height", 250, 0));
	}

	/** J2: a heightmap with offX/offZ/sizeX/sizeZ: terrain at those bounds, elevation range and channel from the page. */
	@Test
	void heightmapImport() throws Throwable
	{
		CEModel m = TestHost.open(ws);
		// The image's offX, offZ, sizeX and sizeZ metadata set the terrain's bounds.
		IFile f = image("a.png", Map.of("offX", "100", "offZ", "200", "sizeX", "80", "sizeZ", "40"));
		ScriptInterface.openWizard("com.talmetra.ceattribute.wizards.HeightmapImportWizard", f, s -> {
			Control p = page(s).getControl();
			field(p, Text.class, "Min. elevation").setText("10");
			field(p, Text.class, "Max. elevation").setText("50");
			Combo c = field(p, Combo.class, "Channel");
			c.select(c.indexOf("red"));
			click(c);
			click(button(s, IDialogConstants.FINISH_LABEL));
		});
		CEFunctionAttributeLayer l = (CEFunctionAttributeLayer) m.findLayer("Terrain a");
		// Only the first four bound values, offset and size, are compared.
		assertArrayEquals(new double[] { 100, 200, 80, 40 }, Arrays.copyOf(l.getBoundsWC(), 4));
		assertTrue(l.getFunctionAttribute().getFunctionsCode().startsWith("attr elevation = map_01(red, minHeight, maxHeight)"));
		// The bounds span x 60..140. x = 80 is in the 0.2 half, giving 10 + 40 × 0.2 = 18, and x =
		// 120 is in the 0.8 half, giving 10 + 40 × 0.8 = 42.
		assertEquals(18, sampleFloatLayerAttribute(l, "elevation", 80, 200), 0.1);
		assertEquals(42, sampleFloatLayerAttribute(l, "elevation", 120, 200), 0.1);
		BufferedImage c = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB); // a colour image: flat terrain with it as texture
		// Only pixel (0, 7) is set; every other pixel stays black.
		c.setRGB(0, 7, 0xff3080);
		File cf = new File(ws, "project/maps/c.png");
		ImageIO.write(c, "png", cf);
		// Finish with the page's defaults gives an elevation of 0 at the centre.
		ScriptInterface.openWizard("com.talmetra.ceattribute.wizards.HeightmapImportWizard", WorkspaceResources.toIFile(cf)[0],
			s -> click(button(s, IDialogConstants.FINISH_LABEL)));
		l = (CEFunctionAttributeLayer) m.findLayer("Terrain c");
		assertEquals(List.of(0.0, 1.0f), List.of(sampleFloatLayerAttribute(l, "elevation", 0, 0), l.getTextureFrame().getBrightness(0, 0, 0)));
	}

	/** J3: an image layer at the bounds typed on the page. */
	@Test
	void textureImport() throws Throwable
	{
		CEModel m = TestHost.open(ws);
		IFile f = image("a.png", null);
		ScriptInterface.openWizard("com.talmetra.ceattribute.wizards.TextureImportWizard", f, s -> {
			// Each Bounds field carries its index as data, so 10 × (1 + index) types 10, 20, 30
			// and 40.
			for (Text t : all(page(s).getControl(), Text.class, t -> "Bounds".equals(t.getData("field"))))
				t.setText(String.valueOf(10 * (1 + (Integer) t.getData("index"))));
			click(button(s, IDialogConstants.FINISH_LABEL));
		});
		CEFunctionAttributeLayer l = (CEFunctionAttributeLayer) m.findLayer("Texture a");
		assertFalse(l.getFunctionAttribute() instanceof HeightmapAttribute);
		assertArrayEquals(new double[] { 10, 20, 30, 40 }, Arrays.copyOf(l.getBoundsWC(), 4));
		// Pixel (7, 0) lies in the right half, 0.8.
		assertEquals(0.8, ((PixmapAttribute) l.getFunctionAttribute()).getPixmapFrame().getBrightness(7, 0, 0), 0.01);
	}

	/** J10: each inspector shows for its kind of layer only and its edits change the layer; an empty texture slot asks for its file. */
	@Test
	void inspectors() throws Throwable
	{
		TestHost.open(ws);
		TestHost.image("h.png", 8, 8, (i, j) -> 0.5f, null);
		image("a.png", null);
		IFile u = WorkspaceResources.toIFile(TestHost.image("u.png", 8, 8, (i, j) -> 0.9f, null))[0];
		// This replaces the hook image() set, so every later Browse returns u.png at 0.9.
		WorkspaceFileDialog.setHook((ext, start) -> u);
		// ter has a heightmap, img only a texture, fn neither.
		CEFunctionAttributeLayer ter = addAttributeLayer("ter", "maps/a.png", "maps/h.png", false), img = addAttributeLayer("img", "maps/a.png", null, false),
			fn = addAttributeLayer("fn", null, null, false);
		List<String> ins = List.of("TerrainInspector", "ImageInspector", "TerrainImageInspector", "PositioningInspector");
		List<Object> names = new ArrayList<>(ins.stream().map(n -> "com.talmetra.ceattribute." + n).toList());
		HeightmapAttribute h = (HeightmapAttribute) ter.getFunctionAttribute();
		// showInspectors returns the names of the inspectors it showed. ter gets every one except
		// ImageInspector.
		assertEquals(List.of(names.get(0), names.get(2), names.get(3)), ScriptInterface.showInspectors(ter, names, s -> {
			field(s, Text.class, "Maximum Height").setText("77");
			field(s, Text.class, "Elevation Offset").setText("5");
			ToolItem[] slots = find(s, ToolBar.class, t -> true).getItems();
			// Five texture slots. Selecting the empty slot 2 asks for a file, which the hook
			// supplies.
			assertEquals(5, slots.length);
			slots[2].setSelection(true);
			click(slots[2]);
		}));
		assertEquals(List.of(77.0, 5.0, 2), List.of(getMaxHeight(ter), ter.getYOffset(), h.getSelectedTextureIndex()));
		assertEquals("maps/u.png", h.getTexture(2));
		assertEquals(0.9, ter.getTextureFrame().getBrightness(0, 0, 0), 0.01);
		assertEquals(List.of(names.get(1), names.get(3)), ScriptInterface.showInspectors(img, names, s -> {
			Combo c = field(s, Combo.class, "Image Sampling");
			c.select(c.indexOf(PixmapAttribute.PixmapFilter.NONE.toString()));
			click(c);
			// The Bounds field with index 2 is the size along x, read back as getBoundsWC()[2].
			find(s, Text.class, t -> Integer.valueOf(2).equals(t.getData("index"))).setText("500");
		}));
		assertEquals(PixmapAttribute.PixmapFilter.NONE, ((PixmapAttribute) img.getFunctionAttribute()).getFilter());
		assertEquals(500, img.getBoundsWC()[2]);
		// fn gets only the positioning inspector, and no callback is needed.
		assertEquals(List.of(names.get(3)), ScriptInterface.showInspectors(fn, names, null));
	}

	static CESingleDerivableSource square(CEGeometryLayer l, float cx)
	{
		// A 20 x 20 square at y 0 centred on (cx, 0), given as x, y, z corners.
		CESingleDerivableSource s = new CESingleDerivableSource(new float[] { cx - 10, 0, -10, cx + 10, 0, -10, cx + 10, 0, 10, cx - 10, 0, 10 });
		l.addShape(s);
		return s;
	}

	/** J11: one item per boolean attribute of each layer; choosing one selects the shapes whose centre samples true, only in a selected layer. */
	@Test
	void selectByBooleanAttribute() throws Throwable
	{
		CEModel m = TestHost.open(ws);
		// h is a float, so it gets no menu item.
		setLayerAttributes(addAttributeLayer("sel", null, null, false), "attr left = u < 0.5\nattr h = 3\nattr all = true");
		setLayerAttributes(addAttributeLayer("f", null, null, false), "attr right = u > 0.5");
		CEGeometryLayer shapes = (CEGeometryLayer) CELayerFactory.createLayer(CEGeometryLayer.class), other = (CEGeometryLayer) CELayerFactory.createLayer(CEGeometryLayer.class);
		m.addLayer(shapes);
		m.addLayer(other);
		CESingleDerivableSource a = square(shapes, -100), b = square(shapes, 100), c = square(other, -200);
		String menu = "com.talmetra.ceattribute.SelectContribution";
		// With no layer selected, "left" picks a and c across both geometry layers, since u < 0.5
		// at their centres.
		assertEquals(List.of("sel: left", "sel: all", "f: right"), ScriptInterface.chooseMenuItem(menu, "sel: left"));
		assertEquals(Set.of(a, c), Set.copyOf(ScriptInterface.getSelection()));
		ScriptInterface.chooseMenuItem(menu, "f: right");
		assertEquals(List.of(b), ScriptInterface.getSelection());
		// Once the layer other is selected, only its shapes can be chosen, even for an attribute
		// true everywhere.
		m.getSelectionProvider().setSelection(new StructuredSelection(other));
		ScriptInterface.chooseMenuItem(menu, "sel: all");
		assertEquals(List.of(c), ScriptInterface.getSelection());
	}
}
