// The start: plays the host's part for the plug-in: workspace, display, plug-in, current scene, and a Python console with `ce`.
package start;

import com.talmetra.ceattribute.scripting.ScriptInterfaceAttributes;
import com.talmetra.ceattribute.scripting.ScriptInterfaceExport;
import com.talmetra.ceui.ScriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.swt.widgets.Display;
import org.python.util.InteractiveConsole;

/**
 * Main opens the workspace and scene, builds the Python object `ce` from PRELUDE, then either runs
 * a script file or reads statements from standard input until it ends.
 */
public class Start
{
	/** Binds ce.<name> to every static @ScriptMethod of the given classes, by its script name; omitted arguments take their defaults. */
	private static final String PRELUDE = String.join("\n",
			"from java.lang.reflect import Modifier",
			"from org.corebounce.script import ScriptMethod, ScriptArgument",
			"class _CE(object):",
			"    pass",
			"def _defaults(m):",
			"    ds = [[eval(a.defaultValue()) for a in anns if isinstance(a, ScriptArgument) and a.defaultValue()] for anns in m.getParameterAnnotations()]",
			"    return [d[0] if d else _CE for d in ds]",
			"def _bind(fs):",
			"    def call(*args):",
			"        err = None",
			"        for f, ds in fs:",
			"            full = list(args) + ds[len(args):]",
			"            if _CE in full or len(full) != len(ds):",
			"                continue",
			"            try:",
			"                return f(*full)",
			"            except TypeError, e:",
			"                err = e",
			"        raise err or TypeError('wrong number of arguments')",
			"    return call",
			"def _make(classes):",
			"    ce, byName = _CE(), {}",
			"    for c in classes:",
			"        for m in c.getMethods():",
			"            a = m.getAnnotation(ScriptMethod)",
			"            if a is not None and Modifier.isStatic(m.getModifiers()):",
			"                byName.setdefault(a.name(), []).append((getattr(c, m.getName()), _defaults(m)))",
			"    for n, fs in byName.items():",
			"        setattr(ce, n, _bind(fs))",
			"    return ce",
			"def _alias(classes):",
			"    for c in classes:",
			"        for m in c.getDeclaredMethods():",
			"            a = m.getAnnotation(ScriptMethod)",
			"            if a is not None and not Modifier.isStatic(m.getModifiers()) and a.name() != m.getName():",
			"                setattr(c, a.name(), getattr(c, m.getName()))",
			"");

	/** The plug-in's classes, from its class folder or jar: their objects answer their instance script methods by script name too. */
	private static List<Class<?>> pluginClasses() throws Exception
	{
		// The folder or jar that holds the plug-in's classes; going through the URI decodes
		// escaped characters in the path.
		Path loc = Paths.get(ScriptInterfaceAttributes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A jar is mounted as a zip file system so that it can be walked like a folder; a folder
		// is used directly and leaves jar null.
		FileSystem jar = Files.isDirectory(loc) ? null : FileSystems.newFileSystem(loc);
		Path root = jar == null ? loc : jar.getPath("/");
		List<Class<?>> classes = new ArrayList<>();
		// The try closes the zip file system only when one was opened, because a null resource is
		// skipped on close.
		try (jar; Stream<Path> files = Files.walk(root.resolve("com/talmetra/ceattribute")))
		{
			// The cast to Iterable allows a plain for-each over the stream, so the checked
			// exception from Class.forName can leave the method, which a forEach lambda would not
			// allow.
			for (Path f : (Iterable<Path>)files.filter(f -> f.toString().endsWith(".class"))::iterator)
			{
				// The root-relative path becomes a dotted name, e.g.
				// com/talmetra/ceattribute/X.class gives com.talmetra.ceattribute.X.class.
				String name = root.relativize(f).toString().replace(root.getFileSystem().getSeparator(), ".");
				// Six characters drop ".class". With initialize false, static initializers do not
				// run on load. Nested class files are walked too, so they are listed under their $
				// names.
				classes.add(Class.forName(name.substring(0, name.length() - 6), false, Start.class.getClassLoader()));
			}
		}
		return classes;
	}

	/** Runs each statement typed on standard input as soon as it is complete, turning the UI's event loop while it waits; ends with the input. */
	private static void console(InteractiveConsole py, Display display) throws InterruptedException
	{
		// An empty Optional marks the end of input, so the UI thread needs no separate end signal.
		BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
		// Reading runs on its own thread because readLine blocks, and the main thread must keep
		// turning the UI's event loop.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
			{
				// Each line is followed by display.wake, so a display.sleep in the main loop
				// returns and sees the new line.
				for (String line; (line = in.readLine()) != null; display.wake())
					lines.add(Optional.of(line));
			}
			catch (IOException e)
			{
				// A read error still falls through to the end marker, so the console loop returns
				// instead of waiting forever.
				e.printStackTrace();
			}
			lines.add(Optional.empty());
			display.wake();
		});
		// As a daemon, a reader still blocked on input does not keep the JVM alive once main is
		// done.
		reader.setDaemon(true);
		reader.start();
		// The update clause runs only after a line has been taken, so push gets each line in
		// order; InteractiveConsole buffers lines until they form a complete statement.
		for (Optional<String> line; ; py.push(line.get()))
		{
			// While no line is waiting, UI events are dispatched; when none are pending the thread
			// sleeps until the reader's wake.
			while (lines.isEmpty())
				if (!display.readAndDispatch())
					display.sleep();
			// take cannot block here, because this thread is the only consumer and the queue is
			// not empty.
			if ((line = lines.take()).isEmpty())
				return;
		}
	}

	/** args: WORKSPACE SCENE [script.py]; SCENE is [project/]name (project "project" when omitted). */
	public static void main(String[] args) throws Exception
	{
		// Fewer than two arguments prints the usage and exits with status 2.
		if (args.length < 2)
		{
			System.err.println("usage: Start WORKSPACE SCENE [script.py]");
			System.exit(2);
		}
		Display display = Display.getDefault();
		// Made absolute and created if missing, so a new folder can serve as the workspace.
		File root = new File(args[0]).getAbsoluteFile();
		root.mkdirs();
		// The workspace root is set before the activator and the scene, which resolve their
		// resources against it.
		WorkspaceResources.setWorkspaceRoot(root);
		new com.talmetra.ceattribute.Activator();
		// A bare name goes into the project "project": "test" opens "project/test", while
		// "other/test" is used as given.
		ScriptInterface.openScene(args[1].contains("/") ? args[1] : "project/" + args[1]);
		// The interpreter is closed when the script or the console ends, before the final event
		// drain.
		try (InteractiveConsole py = new InteractiveConsole())
		{
			py.setOut(System.out);
			// This only defines _CE and the helper functions; _make and _alias run below, once
			// their class arguments are set.
			py.exec(PRELUDE);
			py.set("_classes", new Class<?>[] { ScriptInterfaceAttributes.class, ScriptInterfaceExport.class, ScriptInterface.class });
			// ce.<name>(args) tries each static method with that script name, in class order.
			// Omitted trailing arguments take their evaluated ScriptArgument defaults. A method is
			// skipped when an argument without a default is still missing or too many are given,
			// and a TypeError moves on to the next method. For a three-parameter method with a
			// default only on the third, two arguments are completed by that default.
			py.exec("ce = _make(_classes)");
			py.set("_plugin", pluginClasses());
			// Each non-static script method whose script name differs from its Java name gets a
			// class attribute under the script name, so plug-in objects answer to both names.
			py.exec("_alias(_plugin)");
			if (args.length > 2)
				try (InputStream in = new FileInputStream(args[2]))
				{
					// Passing the file name makes tracebacks show the script's path.
					py.execfile(in, args[2]);
				}
			else
				console(py, display);
		}
		// Events still pending are dispatched before the display is disposed; readAndDispatch
		// returns false once none are left.
		while (display.readAndDispatch())
			;
		display.dispose();
	}
}
