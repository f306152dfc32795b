// Stand-in for the host's org.corebounce.io.WorkspaceResources: working replacement (workspace = a folder on disk, resources = Proxies over java.io.File).
package org.corebounce.io;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * The workspace: a root folder on disk whose sub-folders are the projects. IResource handles are Proxies over the files;
 * they answer the resource methods listed in {@link Res#invoke} and throw UnsupportedOperationException for the others.
 */
public final class WorkspaceResources
{
	private static File root;

	private WorkspaceResources()
	{}

	/** Start-only: sets the workspace root folder (created if missing). */
	public static void setWorkspaceRoot(File folder)
	{
		folder.mkdirs();
		root = folder.getAbsoluteFile();
	}

	static File root()
	{
		if (root == null)
			throw new IllegalStateException("workspace root not set (WorkspaceResources.setWorkspaceRoot)");
		return root;
	}

	public static IWorkspaceRoot getWorkspaceRoot()
	{
		return (IWorkspaceRoot) handle(Path.ROOT, IResource.ROOT);
	}

	/** The file or folder on disk of a resource, null for null. */
	public static File toFile(IResource resource)
	{
		return resource == null ? null : ((Res) Proxy.getInvocationHandler(resource)).file();
	}

	/** The workspace files for a file on disk (empty if it is not a file below a project of the workspace). */
	public static IFile[] toIFile(File file)
	{
		IPath path = toFullPath(file);
		if (path == null || path.segmentCount() < 2 || file.isDirectory())
			return new IFile[0];
		return new IFile[] { (IFile) handle(path, IResource.FILE) };
	}

	/** The workspace file for a full path ("/project/maps/a.png"); null if mustExist and there is no such file. */
	public static IFile toIFile(String fullPath, boolean mustExist)
	{
		if (fullPath == null || new Path(fullPath).segmentCount() < 2)
			return null;
		IFile file = (IFile) handle(new Path(fullPath).makeAbsolute(), IResource.FILE);
		return mustExist && !file.exists() ? null : file;
	}

	/** Workspace path of a file on disk below the root, or null. */
	static IPath toFullPath(File file)
	{
		java.nio.file.Path r = root().toPath().normalize(), f = file.getAbsoluteFile().toPath().normalize();
		if (!f.startsWith(r))
			return null;
		IPath p = Path.ROOT;
		for (java.nio.file.Path seg : r.relativize(f))
			if (!seg.toString().isEmpty())
				p = p.append(seg.toString());
		return p;
	}

	/** The disk is the workspace's truth: refreshing checks the watched resources for changes. */
	public static void refresh(IResource resource, org.corebounce.threads.Exec mode)
	{
		ResourceMonitor.checkAll();
	}

	/** Creates the folder and its parents on disk. */
	public static void createFolder(IFolder folder) throws CoreException
	{
		File f = toFile(folder);
		if (!f.isDirectory() && !f.mkdirs())
			throw new CoreException(new Status(IStatus.ERROR, "org.corebounce.io", "cannot create folder " + f));
	}

	static IResource handle(IPath fullPath, int type)
	{
		Class<?> iface = type == IResource.FILE ? IFile.class : type == IResource.FOLDER ? IFolder.class
				: type == IResource.PROJECT ? IProject.class : IWorkspaceRoot.class;
		return (IResource) Proxy.newProxyInstance(WorkspaceResources.class.getClassLoader(), new Class<?>[] { iface }, new Res(fullPath, type));
	}

	/** A resource handle's state: full workspace path and type. */
	private static final class Res implements InvocationHandler
	{
		final IPath path;
		final int type;

		Res(IPath path, int type)
		{
			this.path = path.makeAbsolute();
			this.type = type;
		}

		File file()
		{
			File f = root();
			for (String s : path.segments())
				f = new File(f, s);
			return f;
		}

		boolean exists()
		{
			File f = file();
			return type == IResource.FILE ? f.isFile() : f.isDirectory();
		}

		/** Child of a container by a relative path (or, on the root, a full path). */
		IResource child(Object p, int childType)
		{
			IPath rel = p instanceof IPath ? (IPath) p : new Path(p.toString());
			IPath full = type == IResource.ROOT ? rel.makeAbsolute() : path.append(rel.makeRelative());
			if (childType != IResource.PROJECT && full.segmentCount() < 2)
				throw new IllegalArgumentException("path needs a project and a name: " + full);
			return handle(full, childType);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
		{
			switch (m.getName())
			{
			case "equals":
				return a[0] != null && Proxy.isProxyClass(a[0].getClass()) && Proxy.getInvocationHandler(a[0]) instanceof Res
						&& ((Res) Proxy.getInvocationHandler(a[0])).type == type && ((Res) Proxy.getInvocationHandler(a[0])).path.equals(path);
			case "hashCode":
				return path.hashCode() * 31 + type;
			case "toString":
				return (type == IResource.FILE ? "L" : type == IResource.FOLDER ? "F" : type == IResource.PROJECT ? "P" : "R") + path;
			case "exists":
				if (a == null)
					return exists();
				break;
			case "getName":
				return type == IResource.ROOT ? "" : path.lastSegment();
			case "getFullPath":
				return path;
			case "getProjectRelativePath":
				return path.removeFirstSegments(1).makeRelative();
			case "getLocation":
				return Path.fromOSString(file().getAbsolutePath());
			case "getLocalTimeStamp":
				return exists() ? file().lastModified() : IResource.NULL_STAMP;
			case "getProject":
				if (type == IResource.ROOT)
					return handle(Path.ROOT.append(a[0].toString()), IResource.PROJECT);
				return handle(path.uptoSegment(1), IResource.PROJECT);
			case "getParent":
				return type == IResource.ROOT ? null : handle(path.removeLastSegments(1), path.segmentCount() == 1 ? IResource.ROOT
						: path.segmentCount() == 2 ? IResource.PROJECT : IResource.FOLDER);
			case "getFile":
				return child(a[0], IResource.FILE);
			case "getFolder":
				return child(a[0], IResource.FOLDER);
			case "getAdapter":
				return ((Class<?>) a[0]).isInstance(proxy) ? proxy : null;
			default:
			}
			throw new UnsupportedOperationException(m.getDeclaringClass().getSimpleName() + "." + m.getName() + " is not available on the stand-in workspace");
		}
	}
}
