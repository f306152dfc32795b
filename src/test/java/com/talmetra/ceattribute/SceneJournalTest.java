package com.talmetra.ceattribute;

import static com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.ScriptInterface;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneJournalTest
{
	@TempDir
	File ws;

	@Test
	void explore() throws Exception
	{
		CEModel model = TestHost.open(ws);
		TestHost.image("h.png", 33, 33, (i, j) -> i / 32f, null);
		TestHost.image("t.png", 4, 4, (i, j) -> 0.5f, null);
		CEFunctionAttributeLayer l = addAttributeLayer("terrain", "t.png", "h.png", false);
		setLayerAttributes(l, HeightmapAttribute.getFunctionCode(com.talmetra.lang.cga.FunctionEvaluation.Channel.BRIGHTNESS));
		setMinHeight(l, 10);
		setMaxHeight(l, 50);
		System.out.println("bounds " + getAttributeLayerExtents(l));
		for (double x = -600; x <= 600; x += 100)
			System.out.println(x + " " + sampleFloatLayerAttribute(l, "elevation", x, 0) + " " + sampleFloatLayerAttribute(l, "elevation", 0, x));
		Object s = ScriptInterface.addShape(List.of(List.of(-100, 80, -100), List.of(-100, 80, 100), List.of(100, 80, 100), List.of(100, 80, -100)));
		alignTerrain(s, null);
		for (double x = -600; x <= 600; x += 100)
			System.out.println(x + " " + sampleFloatLayerAttribute(l, "elevation", x, 0) + " " + sampleFloatLayerAttribute(l, "elevation", 0, x));
		ScriptInterface.saveScene();
		ScriptInterface.openScene("project/test");
		CEFunctionAttributeLayer m = (CEFunctionAttributeLayer) ScriptInterface.getLayer("terrain");
		System.out.println(m + " " + (m == l) + " " + getLayerAttributes(m));
		for (double x = -600; x <= 600; x += 100)
			System.out.println(x + " " + sampleFloatLayerAttribute(m, "elevation", x, 0) + " " + sampleFloatLayerAttribute(m, "elevation", 0, x));
		try (var w = java.nio.file.Files.walk(ws.toPath())) { w.forEach(System.out::println); }
		System.out.println(java.nio.file.Files.readString(new File(ws, "project/scenes/test.cej").toPath()));
	}
}
