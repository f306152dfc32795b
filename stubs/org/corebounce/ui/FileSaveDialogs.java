// Stand-in for the host's org.corebounce.ui.FileSaveDialogs: working replacement (JFace question dialog).
package org.corebounce.ui;

import java.io.File;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public final class FileSaveDialogs
{
	private static Predicate<File> hook;

	/** Start/test hook: while set, replace() asks it instead of the user whether an existing file may be replaced; null restores the dialog. */
	public static void setHook(Predicate<File> answer)
	{
		hook = answer;
	}

	/** @return true if the file may be written: it does not exist, or the user agrees to replace it */
	public static boolean replace(Shell shell, File file)
	{
		if (!file.exists())
			return true;
		if (hook != null)
			return hook.test(file);
		return MessageDialog.openQuestion(shell, "File exists", "Replace " + file.getAbsolutePath() + "?");
	}
}
