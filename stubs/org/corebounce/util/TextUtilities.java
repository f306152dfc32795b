// Stand-in for the host's org.corebounce.util.TextUtilities: working replacement.
package org.corebounce.util;

import org.eclipse.core.runtime.IPath;

public final class TextUtilities
{
	/** A workspace path in its portable form ("/project/maps/a.png"). */
	public static String toString(IPath path)
	{
		return path == null ? null : path.toPortableString();
	}

	/** "a/b/c.png" → "a/b/c" (the extension of the last segment removed). */
	public static String stripFileExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot > lastSeparator(name) ? name.substring(0, dot) : name;
	}

	/** "a/b/c.png" → "c". */
	public static String getFileNameWithoutExtension(String path)
	{
		return stripFileExtension(path.substring(lastSeparator(path) + 1));
	}

	/** "a/b/c.png" → "png", "" when there is none. */
	public static String getFileExtensionWithoutDot(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot > lastSeparator(name) ? name.substring(dot + 1) : "";
	}

	private static int lastSeparator(String path)
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}
}
