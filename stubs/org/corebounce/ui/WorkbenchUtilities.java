// Stand-in for the host's org.corebounce.ui.WorkbenchUtilities: plain (the real workbench is absent; a Proxy answers display, active window and shell).
package org.corebounce.ui;

import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;

public final class WorkbenchUtilities
{
	private static final IWorkbenchWindow WINDOW = proxy(IWorkbenchWindow.class);
	private static final IWorkbench WORKBENCH = proxy(IWorkbench.class);

	/**
	 * @return a stand-in workbench answering getDisplay(), getActiveWorkbenchWindow(), getWorkbenchWindows() and, on the window,
	 *         getShell() (the display's active shell), getWorkbench(); anything else throws UnsupportedOperationException
	 */
	public static IWorkbench getWorkbench()
	{
		return WORKBENCH;
	}

	private static <T> T proxy(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(WorkbenchUtilities.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName())
			{
				case "getDisplay":
					return Display.getDefault();
				case "getActiveWorkbenchWindow":
					return WINDOW;
				case "getWorkbenchWindows":
					return new IWorkbenchWindow[] { WINDOW };
				case "getWorkbench":
					return WORKBENCH;
				case "getShell":
					// Null when no shell is active; an Eclipse workbench window returns its own
					// shell instead.
					return Display.getDefault().getActiveShell();
				case "hashCode":
					return System.identityHashCode(p);
				case "equals":
					return p == a[0];
				case "toString":
					return "stand-in " + type.getSimpleName();
				default:
					throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " (no workbench in the stand-in host)");
			}
		}));
	}
}
