/*
 * Tests Start.main in two modes. With a workspace path, a scene name and a script file, it runs
 * the script once and returns. With only the workspace path and scene name, it runs lines read
 * from standard input until the input closes. Each test swaps System.out, and the console test
 * also swaps System.in, then restores them in a finally block so later tests see the real streams.
 */
package start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.ceattribute.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.corebounce.io.WorkspaceResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
	@Test
	void runsAScriptOnAFreshWorkspace(@TempDir Path ws) throws Exception
	{
		File script = ws.resolve("s.py").toFile();
		// The script sets height to 10 + 5 * 2 = 20 and samples it at (0, 0), which prints 20.0 as
		// a float.
		Files.writeString(script.toPath(), String.join("\n",
				"l = ce.addAttributeLayer('heights')",
				"ce.setLayerAttributes(l, 'attr height = 10 + 5 * 2')",
				"print(ce.sampleFloatLayerAttribute(l, 'height', 0, 0))", ""));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each print reach buf before main returns.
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
		// A fresh workspace must get the scene file scene1.cej under project/scenes.
		assertEquals(true, ws.resolve("workspace/project/scenes/scene1.cej").toFile().exists());
	}

	@Test
	void consoleRunsEachLineAsTypedAndReloadsWatchedImages(@TempDir Path ws) throws Exception
	{
		// The workspace root is set before TestHost writes i.png.
		WorkspaceResources.setWorkspaceRoot(ws.toFile());
		File image = TestHost.image("i.png", 2, 2, (i, j) -> 0.2f, null);
		PipedOutputStream typed = new PipedOutputStream();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new PipedInputStream(typed));
		System.setOut(new PrintStream(buf, true));
		Future<?> user = Executors.newSingleThreadExecutor().submit(() -> {
			// The input includes 1 / 0, which must not end the console because later output is
			// still asserted. The empty line closes the for block.
			typed.write(String.join("\n", "i = ce.addAttributeLayer('img', 'maps/i.png')", "ce.setLayerAttributes(i, 'attr b = brightness')",
					"1 / 0", "for k in [i]:", "    print ce.sampleFloatLayerAttribute(k, 'b', 0, 0)", "", "").getBytes());
			// This waits up to 20 seconds for the first printed value before the image changes.
			for (long end = System.currentTimeMillis() + 20000; buf.size() == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			// The image is rewritten at 0.8, with its modification time pushed 5 seconds past the
			// old one.
			TestHost.image("i.png", 2, 2, (i, j) -> 0.8f, null).setLastModified(image.lastModified() + 5000);
			// This gives the watcher time to reload before sampling again.
			Thread.sleep(3000);
			typed.write("print ce.sampleFloatLayerAttribute(i, 'b', 0, 0)\n".getBytes());
			// Closing the pipe ends standard input, which lets Start.main return.
			typed.close();
			return null;
		});
		try
		{
			Start.main(new String[] { ws.toString(), "scene1" });
			// get rethrows any exception from the typing thread.
			user.get();
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		// The expected values are 0.2 before the reload and 0.8 after it.
		String[] printed = buf.toString().trim().split("\\s+");
		assertEquals(0.2, Double.parseDouble(printed[0]), 1e-3);
		assertEquals(0.8, Double.parseDouble(printed[1]), 1e-3);
	}
}
