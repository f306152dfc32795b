// Stand-in for the host's org.corebounce.io.IOUtilities: working replacement (file deletion).
package org.corebounce.io;

import java.io.File;
import java.io.IOException;

public final class IOUtilities
{
	private IOUtilities()
	{}

	/** Deletes the file, or the folder with its contents; nothing if it does not exist. */
	public static void delete(File file) throws IOException
	{
		if (file == null || !file.exists())
			return;
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null)
			for (File c : children)
				delete(c);
		if (!file.delete())
			throw new IOException("cannot delete " + file);
	}
}
