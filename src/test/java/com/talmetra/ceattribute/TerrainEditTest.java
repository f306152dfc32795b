package com.talmetra.ceattribute;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.ceui.ScriptInterface;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainEditTest
{
	@TempDir File ws;

	@Test
	void explore() throws Exception
	{
		CEModel model = TestHost.open(ws);
		TestHost.image("h.png", 11, 11, (i, j) -> i / 10f, null);
		TestHost.image("t.png", 11, 11, (i, j) -> 0.5f, null);
		CEFunctionAttributeLayer l = ScriptInterfaceAttributes.addAttributeLayer("terrain", "maps/t.png", "maps/h.png", false);
		System.out.println("layer " + l + " code " + ScriptInterfaceAttributes.getLayerAttributes(l));
		ScriptInterfaceAttributes.setLayerAttributes(l, HeightmapAttribute.getFunctionCode(org.corebounce.video.FunctionEvaluation.Channel.BRIGHTNESS));
		ScriptInterfaceAttributes.setMinHeight(l, 0);
		ScriptInterfaceAttributes.setMaxHeight(l, 100);
		System.out.println("ext " + ScriptInterfaceAttributes.getAttributeLayerExtents(l));
		ScriptInterfaceAttributes.setAttributeLayerExtents(l, new double[] { 0, 0, 100, 100 });
		System.out.println("ext " + ScriptInterfaceAttributes.getAttributeLayerExtents(l));
		for (double x = -60; x <= 160; x += 20)
			System.out.println("x " + x + " " + ScriptInterfaceAttributes.sampleFloatLayerAttribute(l, "elevation", x, 50));
		HeightmapAttribute h = (HeightmapAttribute) l.getFunctionAttribute();
		System.out.println("tr " + h.getTranslation() + " sc " + h.getScale() + " res " + h.getHeightMapResolutionU());
		CESingleDerivableSource s = TestHost.shape(model, 20, 30, 20, 60, 30, 20, 60, 30, 60, 20, 30, 60);
		ScriptInterface.setSelection(s);
		ScriptInterface.runCommand("com.talmetra.ceattribute.commands.AlignTerrainCommand", null, null);
		HeightmapAttribute.ImmutableDeltaFrame d = h.getDeltaFrame();
		for (int j = 0; j < 11; j++)
		{
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 11; i++)
				b.append(String.format("%6.1f", d.getDelta(i, j)));
			System.out.println(b);
		}
		for (double x = 0; x <= 100; x += 10)
			System.out.println("x " + x + " " + ScriptInterfaceAttributes.sampleFloatLayerAttribute(l, "elevation", x, 40));
	}
}
