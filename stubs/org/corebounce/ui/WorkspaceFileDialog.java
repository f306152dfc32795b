// Stand-in for the host's org.corebounce.ui.WorkspaceFileDialog: working replacement (JFace tree of the workspace folder, files by extension).
package org.corebounce.ui;

import java.io.File;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Lets the user pick a workspace file with one of the given extensions. */
public class WorkspaceFileDialog extends Dialog
{
	private static BiFunction<String[], IResource, IResource> hook;

	private final String title;
	private final IContainer root;
	private final IResource start;
	private final String[] extensions;
	private final int style;
	private TreeViewer viewer;
	private IResource result;

	public WorkspaceFileDialog(Shell shell, int style, String title, IContainer root, IResource start, String[] extensions)
	{
		super(shell);
		this.style = style;
		this.title = title;
		this.root = root;
		this.start = start;
		this.extensions = extensions;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Start/test hook: while set, open() shows nothing and asks the hook (extensions, start resource) for the chosen
	 * resource: OK with it, or CANCEL when the hook answers null. Pass null to show the dialog again.
	 */
	public static void setHook(BiFunction<String[], IResource, IResource> answer)
	{
		hook = answer;
	}

	@Override
	public int open()
	{
		if (hook != null)
		{
			result = hook.apply(extensions, start);
			return result == null ? Window.CANCEL : Window.OK;
		}
		return super.open();
	}

	/** @return the chosen resource, null if none */
	public Object getSingleResult()
	{
		return result;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title);
	}

	private boolean accepted(File f)
	{
		if (f.isHidden())
			return false;
		if (f.isDirectory())
			return true;
		String n = f.getName().toLowerCase();
		return extensions == null || Arrays.stream(extensions).anyMatch(x -> n.endsWith("." + x.toLowerCase()));
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		viewer = new TreeViewer(area, SWT.BORDER | (style & (SWT.SINGLE | SWT.MULTI)));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 400;
		gd.heightHint = 400;
		viewer.getControl().setLayoutData(gd);
		viewer.setContentProvider(new ITreeContentProvider()
		{
			@Override
			public Object[] getElements(Object input)
			{
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object parentElement)
			{
				File[] files = ((File) parentElement).listFiles(WorkspaceFileDialog.this::accepted);
				if (files == null)
					return new Object[0];
				Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
				return files;
			}

			@Override
			public Object getParent(Object element)
			{
				return ((File) element).getParentFile();
			}

			@Override
			public boolean hasChildren(Object element)
			{
				return ((File) element).isDirectory();
			}
		});
		viewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return ((File) element).getName();
			}
		});
		viewer.setInput(root.getLocation().toFile());
		if (start != null && start.getLocation() != null)
		{
			File s = start.getLocation().toFile();
			viewer.setSelection(new StructuredSelection(s), true);
			viewer.setExpandedState(s, true);
		}
		viewer.addSelectionChangedListener(e -> updateOk());
		viewer.addDoubleClickListener(e -> {
			if (getButton(IDialogConstants.OK_ID).isEnabled())
				okPressed();
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		updateOk();
	}

	private void updateOk()
	{
		Object f = viewer.getStructuredSelection().getFirstElement();
		getButton(IDialogConstants.OK_ID).setEnabled(f instanceof File && ((File) f).isFile());
	}

	@Override
	protected void okPressed()
	{
		Object f = viewer.getStructuredSelection().getFirstElement();
		IFile[] files = f instanceof File ? WorkspaceResources.toIFile((File) f) : new IFile[0];
		result = files.length > 0 ? files[0] : null;
		super.okPressed();
	}
}
