package com.talmetra.ceattribute;

import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.ScriptInterface;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/** Test fixture: plays the host as the start does, on a fresh workspace folder with images and shapes made for the test. */
public final class TestHost
{
	public interface Pixel
	{
		float value(int i, int j);
	}

	/** Sets up the display, the plug-in and an open scene "project/test" in the workspace folder ws. */
	public static CEModel open(File ws) throws Exception
	{
		// The display is created on this thread before any widget is made.
		Display.getDefault();
		WorkspaceResources.setWorkspaceRoot(ws);
		new Activator();
		ScriptInterface.openScene("project/test");
		return CEModelProvider.getDefault().getCurrentModel();
	}

	/** Writes the 16 bit grey image project/maps/name whose pixel (i, j) (j = 0 the bottom row) is f in [0, 1], with the metadata given. */
	public static File image(String name, int w, int h, Pixel f, Map<String, String> metadata) throws Exception
	{
		// f must stay in [0, 1], and the frame holds 16 bit grey.
		Grey16Frame frame = new Grey16Frame(w, h);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				frame.setBrightness(i, j, 0, f.value(i, j));
		// Files go under project/maps, and layers refer to them as maps/name.
		File file = new File(WorkspaceResources.toFile(WorkspaceResources.getWorkspaceRoot()), "project/maps/" + name);
		file.getParentFile().mkdirs();
		StillFrameStreamSink sink = new StillFrameStreamSink(file);
		if (metadata != null)
			sink.setMetadata(metadata);
		sink.setFrame(frame);
		sink.close();
		return file;
	}

	/** A terrain layer as a script makes one: heightmap and texture (workspace paths), elevation from the brightness in min..max. */
	public static CEFunctionAttributeLayer terrain(String name, String texture, String heightmap, double min, double max) throws Exception
	{
		CEFunctionAttributeLayer l = ScriptInterfaceAttributes.addAttributeLayer(name, texture, heightmap, false);
		// Elevation comes from the brightness channel, with min and max setting its range.
		ScriptInterfaceAttributes.setLayerAttributes(l, HeightmapAttribute.getFunctionCode(FunctionEvaluation.Channel.BRIGHTNESS));
		ScriptInterfaceAttributes.setMinHeight(l, min);
		ScriptInterfaceAttributes.setMaxHeight(l, max);
		return l;
	}

	/** A shape from x, y, z points, made as the start's addShape verb does. */
	public static CESingleDerivableSource shape(CEModel model, float... xyz) throws Exception
	{
		return ScriptInterface.addShape(xyz);
	}

	/** tdisplay: the top-view context of the scene's 3D view that ce.render() drew with (its getRenderer() is the plain renderer). */
	public static org.corebounce.lib3d2.C3DContext viewContext(CEModel model) throws Exception
	{
		// This reads the UI object's private field "context"; if the field is renamed, it throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = model.getUI().getClass().getDeclaredField("context");
		f.setAccessible(true);
		return (org.corebounce.lib3d2.C3DContext) f.get(model.getUI());
	}

	/** The controls of type under c (c included) that p accepts, depth first. */
	public static <T> List<T> all(Control c, Class<T> type, Predicate<T> p)
	{
		List<T> r = new ArrayList<>();
		// A parent comes before its children in the result.
		if (type.isInstance(c) && p.test(type.cast(c)))
			r.add(type.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren())
				r.addAll(all(k, type, p));
		return r;
	}

	public static <T> T find(Control c, Class<T> type, Predicate<T> p)
	{
		// This throws IndexOutOfBoundsException when nothing matches.
		return all(c, type, p).get(0);
	}

	public static <T extends Control> T field(Control c, Class<T> type, String name)
	{
		// Matching uses the widget's "field" data, not its label.
		return find(c, type, k -> name.equals(k.getData("field")));
	}

	public static Button button(Control c, String text)
	{
		return find(c, Button.class, b -> text.equals(b.getText()));
	}

	public static void click(Widget w)
	{
		// notifyListeners does not change the widget, so a radio button is selected by hand first.
		if (w instanceof Button && (w.getStyle() & SWT.RADIO) != 0)
			((Button) w).setSelection(true);
		w.notifyListeners(SWT.Selection, new Event());
	}

	public static void spin()
	{
		// This handles pending events until none are left. It works only on the display thread,
		// because Display.getCurrent() is null anywhere else.
		while (Display.getCurrent().readAndDispatch())
			;
	}
}
