// Stand-in for the host's org.corebounce.ui.FileSaveDialogs: working replacement (JFace question dialog).
package org.corebounce.ui;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class FileSaveDialogs
{
	private FileSaveDialogs()
	{}

	/** @return true if the file may be written: it does not exist, or the user agrees to replace it */
	public static boolean replace(Shell shell, File file)
	{
		if (!file.exists())
			return true;
		return MessageDialog.openQuestion(shell, "File exists", "Replace " + file.getAbsolutePath() + "?");
	}
}
