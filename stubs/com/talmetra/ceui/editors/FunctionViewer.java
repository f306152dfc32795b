// Stand-in for the host's com.talmetra.ceui.editors.FunctionViewer: working replacement (a JFace SourceViewer on a function file; edits saved and compiled).
package com.talmetra.ceui.editors;

import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IFileEditorInput;

/**
 * Edits a function file's code. Each edit is written to the file and compiled (on the UI thread's
 * next turn, after the viewer's other text listeners), which tells the file's compiler listeners.
 */
public class FunctionViewer
{
	private final SourceViewer viewer;
	private final XFile file;
	private final ITextListener saver = e -> scheduleSave();
	private boolean savePending;

	/** @param ruler the viewer's vertical ruler, or null */
	public FunctionViewer(Composite parent, IVerticalRuler ruler, IFileEditorInput input) throws IOException
	{
		File f = WorkspaceResources.toFile(input.getFile());
		file = f instanceof XFile ? (XFile)f : new XFile(f);
		viewer = new SourceViewer(parent, ruler, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		viewer.setDocument(new Document(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : ""));
		viewer.addTextListener(saver);
	}

	public SourceViewer getSourceViewer()
	{
		return viewer;
	}

	private void scheduleSave()
	{
		if (savePending)
			return;
		savePending = true;
		viewer.getTextWidget().getDisplay().asyncExec(this::save);
	}

	/** Writes the code to the file and compiles it. */
	private void save()
	{
		if (!savePending || viewer.getDocument() == null)
			return;
		savePending = false;
		try
		{
			Files.write(file.toPath(), viewer.getDocument().get().getBytes(StandardCharsets.UTF_8));
			CGAGlobalBuildState.getDefault().compile(file);
		}
		catch (IOException e)
		{
			com.talmetra.ceui.Activator.getDefault().log.warning("Cannot save " + file, e);
		}
	}

	/** Saves a pending edit, then disposes the viewer's widget. */
	public void dispose()
	{
		if (viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed())
		{
			save();
			viewer.removeTextListener(saver);
			viewer.getTextWidget().dispose();
		}
	}
}
