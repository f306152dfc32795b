// Stand-in for the host's org.corebounce.io.XFile: working replacement (a java.io.File tied to the workspace).
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/** A file on disk that may be a workspace file. */
public class XFile extends File
{
	private static final long serialVersionUID = 1L;

	public XFile(File file)
	{
		super(file.getPath());
	}

	/** The file of a workspace file, null for null. */
	public static XFile get(IFile file)
	{
		File f = WorkspaceResources.toFile(file);
		return f == null ? null : new XFile(f);
	}

	/** The workspace file of this file, null if it is not below a project of the workspace. */
	public static IResource getIResource(XFile file)
	{
		IFile[] files = file == null ? new IFile[0] : WorkspaceResources.toIFile(file);
		return files.length == 0 ? null : files[0];
	}

	public String readFullyString() throws IOException
	{
		return new String(Files.readAllBytes(toPath()), StandardCharsets.UTF_8);
	}

	public void writeString(String text) throws IOException
	{
		File parent = getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		Files.write(toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
