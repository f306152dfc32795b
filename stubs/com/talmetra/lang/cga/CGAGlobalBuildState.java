// Stand-in for the host's com.talmetra.lang.cga.CGAGlobalBuildState: working replacement (compiles function files on demand and tells their listeners).
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.io.XFile;

/** The compiled state of every function file, recompiled when the file changed on disk. */
public final class CGAGlobalBuildState
{
	private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();
	private static final long CHECK_MS = 100;

	private final Map<String, CGABuildState> states = new HashMap<>();
	private final Map<String, long[]> stamps = new HashMap<>();
	private final Map<String, CopyOnWriteArrayList<ICGACompilerListener>> listeners = new HashMap<>();

	private CGAGlobalBuildState()
	{
	}

	public static CGAGlobalBuildState getDefault()
	{
		return DEFAULT;
	}

	/**
	 * @return the file's compiled state; the file is (re)compiled first if it is new or changed on disk (its time stamp and
	 *         length are looked at once per {@link #CHECK_MS} ms)
	 */
	public CGABuildState getBuildState(XFile file)
	{
		synchronized (this)
		{
			CGABuildState state = states.get(key(file));
			long[] stamp = stamps.get(key(file));
			long now = System.currentTimeMillis();
			if (state != null && (now - stamp[2] < CHECK_MS || stamp[0] == file.lastModified() && stamp[1] == file.length()))
			{
				stamp[2] = now - stamp[2] < CHECK_MS ? stamp[2] : now;
				return state;
			}
		}
		return compile(file);
	}

	/** @return the compiled definitions of the file (see {@link #getBuildState(XFile)}) */
	public CGAFunctionEnvironment getCGAEnvironment(XFile file)
	{
		return getBuildState(file).getEnvironment();
	}

	/** Compiles the file now (e.g. after it was saved) and tells the file's compiler listeners. */
	public CGABuildState compile(XFile file)
	{
		String code;
		try
		{
			code = file.isFile() ? file.readFullyString() : "";
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		CGABuildState state;
		List<ICGACompilerListener> told;
		synchronized (this)
		{
			state = states.get(key(file));
			if (state == null || !state.getCode().equals(code))
				state = new CGABuildState(code);
			states.put(key(file), state);
			stamps.put(key(file), new long[] { file.lastModified(), file.length(), System.currentTimeMillis() });
			told = listeners.get(key(file));
		}
		if (told != null)
			for (ICGACompilerListener l : told)
				l.compiled(file, state.getError(), state.getEnvironment());
		return state;
	}

	/** Adds a listener of the file's compilations and tells it the file's current state at once. */
	public void addCompilerListener(XFile file, ICGACompilerListener listener)
	{
		CGABuildState state = getBuildState(file);
		synchronized (this)
		{
			listeners.computeIfAbsent(key(file), k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
		}
		listener.compiled(file, state.getError(), state.getEnvironment());
	}

	/** Removes the listener from every file. */
	public synchronized void removeCompilerListener(ICGACompilerListener listener)
	{
		for (List<ICGACompilerListener> l : listeners.values())
			l.remove(listener);
	}

	private static String key(XFile file)
	{
		return file.getAbsolutePath();
	}
}
