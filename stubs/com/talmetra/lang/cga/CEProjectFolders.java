// Stand-in for the host's com.talmetra.lang.cga.CEProjectFolders: working replacement (resolves workspace paths).
package com.talmetra.lang.cga;

import java.io.File;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.events.VerifyListener;

import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;

/**
 * Paths of files in a project's standard folders. "/project/maps/a.png" (workspace path), "maps/a.png" (project relative)
 * and "a.png" (in the given folder) resolve alike; {@link #toString} gives the project relative form for files of the
 * project and the workspace path for others.
 */
public final class CEProjectFolders
{
	private CEProjectFolders()
	{}

	private static IProject project(CEModelEditor editor)
	{
		return editor == null ? null : editor.getProject();
	}

	public static IFile resolveFile(CEFolder folder, CEModelEditor editor, String path, boolean mustExist)
	{
		return resolveFile(folder, project(editor), path, mustExist);
	}

	/** The file for path; null for an empty path, or if mustExist and no candidate exists. */
	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean mustExist)
	{
		if (path == null || path.trim().isEmpty())
			return null;
		String p = path.trim().replace('\\', '/');
		if (project == null)
			project = CEFolder.getCurrentProject();
		File os = new File(p);
		IFile[] inWorkspace = os.isAbsolute() && os.exists() ? WorkspaceResources.toIFile(os) : new IFile[0];
		if (inWorkspace.length > 0)
			return inWorkspace[0];
		IPath ip = new Path(p);
		IFile[] candidates;
		if (p.startsWith("/") || project == null)
			candidates = new IFile[] { ip.segmentCount() < 2 ? null : WorkspaceResources.getWorkspaceRoot().getFile(ip.makeAbsolute()) };
		else
		{
			IFile inProject = project.getFile(ip);
			IFile inFolder = folder == null ? null : project.getFolder(folder.getName()).getFile(ip);
			candidates = ip.segmentCount() == 1 ? new IFile[] { inFolder, inProject } : new IFile[] { inProject, inFolder };
		}
		IFile first = null;
		for (IFile f : candidates)
			if (f != null)
			{
				if (f.exists())
					return f;
				if (first == null)
					first = f;
			}
		return mustExist ? null : first;
	}

	/** The form stored for a resource: project relative inside the project, else its workspace path; "" for null. */
	public static String toString(CEFolder folder, IProject project, IResource resource)
	{
		if (resource == null)
			return "";
		if (project == null)
			project = CEFolder.getCurrentProject();
		if (project != null && project.equals(resource.getProject()))
			return resource.getProjectRelativePath().toString();
		return resource.getFullPath().toString();
	}

	public static String toString(CEFolder folder, CEModelEditor editor, IResource resource)
	{
		return toString(folder, project(editor), resource);
	}

	/** The folder of the project (the project itself for a null folder); null without project or if mustExist and missing. */
	public static IContainer getContainer(CEFolder folder, IProject project, boolean mustExist)
	{
		if (project == null)
			return null;
		IContainer c = folder == null ? project : project.getFolder(folder.getName());
		return mustExist && !c.exists() ? null : c;
	}

	public static IContainer getContainer(CEFolder folder, CEModelEditor editor, boolean mustExist)
	{
		return getContainer(folder, project(editor), mustExist);
	}

	/** The folder on disk; without project the workspace root folder. Null if mustExist and missing. */
	public static File getFSFolder(CEFolder folder, IProject project, boolean mustExist)
	{
		IContainer c = getContainer(folder, project, false);
		File f = WorkspaceResources.toFile(c == null ? WorkspaceResources.getWorkspaceRoot() : c);
		return mustExist && !f.isDirectory() ? null : f;
	}

	/** Verifier: the event's text must name an existing file (resolved as above); else doit = false and text = the message. */
	public static VerifyListener fileExists(CEFolder folder, CEModelEditor editor)
	{
		return e -> {
			IFile f = resolveFile(folder, editor, e.text, true);
			if (f == null)
			{
				e.text = (e.text == null || e.text.trim().isEmpty() ? "A file must be specified" : "File does not exist: " + e.text);
				e.doit = false;
			}
		};
	}
}
