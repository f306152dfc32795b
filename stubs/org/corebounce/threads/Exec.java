// Stand-in for the host's org.corebounce.threads.Exec: working replacement (runs on the SWT UI thread when one exists, else directly).
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public enum Exec
{
	SYNC, ASYNC;

	/** Runs r on the UI thread (waiting for it when SYNC); directly when there is no UI thread or we are on it (SYNC). */
	public void exec(Runnable r)
	{
		Display d = EXE.display();
		if (d == null || (this == SYNC && d.getThread() == Thread.currentThread()))
			r.run();
		else if (this == SYNC)
			d.syncExec(r);
		else
			d.asyncExec(r);
	}
}
