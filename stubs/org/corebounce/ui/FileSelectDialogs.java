// Stand-in for the host's org.corebounce.ui.FileSelectDialogs: working replacement (SWT DirectoryDialog).
package org.corebounce.ui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public final class FileSelectDialogs
{
	private static final Map<String, String> LAST = new HashMap<>();

	/**
	 * Asks for a folder, starting at the one last chosen under the key (else at startPath).
	 * @return the folder, null if cancelled
	 */
	public static File selectFolder(Shell shell, String key, String startPath, String message)
	{
		DirectoryDialog d = new DirectoryDialog(shell);
		d.setMessage(message);
		String start = LAST.getOrDefault(key, startPath);
		if (start != null)
			d.setFilterPath(start);
		String r = d.open();
		if (r == null)
			return null;
		LAST.put(key, r);
		return new File(r);
	}
}
