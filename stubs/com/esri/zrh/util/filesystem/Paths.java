// Stand-in for the host's com.esri.zrh.util.filesystem.Paths: working replacement (file system path checks).
package com.esri.zrh.util.filesystem;

import java.nio.file.InvalidPathException;

/** Checks whether strings are usable folder paths and file names. */
public final class Paths
{
	private static final String ILLEGAL = "<>\"|?*";

	private Paths()
	{}

	/** A non-empty path without control characters or any of <>"|?* (and a colon only as drive letter). */
	public static boolean isValidPath(String path)
	{
		if (path == null || path.trim().isEmpty())
			return false;
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			if (c < 32 || ILLEGAL.indexOf(c) >= 0 || (c == ':' && i != 1))
				return false;
		}
		try
		{
			java.nio.file.Paths.get(path);
			return true;
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/** A valid folder path and a file name without separators, not "." or "..", not ending in a dot or blank. */
	public static boolean isValidPath(String path, String fileName)
	{
		if (!isValidPath(path) || fileName == null || fileName.trim().isEmpty() || fileName.equals(".") || fileName.equals(".."))
			return false;
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf(':') >= 0 || fileName.endsWith(".") || fileName.endsWith(" "))
			return false;
		return isValidPath(path + "/" + fileName);
	}
}
