// Stand-in for the host's org.corebounce.threads.EXE: working replacement (SWT Display threads).
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public final class EXE
{
	private static volatile Display ui;

	private EXE()
	{
	}

	/** True on the SWT UI thread. */
	public static boolean isSWTThread()
	{
		return Display.getCurrent() != null;
	}

	/** The live default display, or null when no UI thread was started. */
	static Display display()
	{
		Display d = Display.getCurrent();
		if (d == null && (d = ui) == null)
		{
			// Display.getDefault() would create one on this thread: only look it up
			Thread t = Thread.getAllStackTraces().keySet().stream().filter(x -> Display.findDisplay(x) != null).findFirst().orElse(null);
			d = t == null ? null : (ui = Display.findDisplay(t));
		}
		return d == null || d.isDisposed() ? null : d;
	}
}
