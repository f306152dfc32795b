// Stand-in for the host's org.corebounce.threads.EXE: working replacement (SWT Display threads).
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public final class EXE
{
	/** True on the SWT UI thread. */
	public static boolean isSWTThread()
	{
		return Display.getCurrent() != null;
	}
}
