package start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
	@Test
	void runsAScriptOnAFreshWorkspace(@TempDir Path ws) throws Exception
	{
		File script = ws.resolve("s.py").toFile();
		Files.writeString(script.toPath(), String.join("\n",
				"l = ce.addAttributeLayer('heights')",
				"ce.setLayerAttributes(l, 'attr height = 10 + 5 * 2')",
				"print(ce.sampleFloatLayerAttribute(l, 'height', 0, 0))", ""));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			Start.main(new String[] { ws.resolve("workspace").toString(), "scene1", script.toString() });
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("20.0", buf.toString().trim());
		assertEquals(true, ws.resolve("workspace/project/scenes/scene1.cej").toFile().exists());
	}
}
