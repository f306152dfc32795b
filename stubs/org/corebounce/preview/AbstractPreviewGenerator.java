// Stand-in for the host's org.corebounce.preview.AbstractPreviewGenerator: working replacement (preview properties of files).
package org.corebounce.preview;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/** Properties found while making previews, kept per file and dropped when the file's time stamp changes. */
public abstract class AbstractPreviewGenerator
{
	private static final Map<IFile, Object[]> PROPERTIES = new HashMap<>(); // {time stamp, Map<String, String>}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, String> properties(IFile file, boolean create)
	{
		Object[] entry = PROPERTIES.get(file);
		long stamp = file.getLocalTimeStamp();
		if (entry == null || (Long) entry[0] != stamp)
		{
			if (!create)
				return null;
			entry = new Object[] { stamp, new HashMap<String, String>() };
			PROPERTIES.put(file, entry);
		}
		return (Map<String, String>) entry[1];
	}

	public static synchronized boolean hasProperty(IFile file, String key)
	{
		Map<String, String> p = properties(file, false);
		return p != null && p.containsKey(key);
	}

	public static synchronized boolean getBooleanProperty(IFile file, String key)
	{
		Map<String, String> p = properties(file, false);
		return p != null && Boolean.parseBoolean(p.get(key));
	}

	protected static synchronized void setProperty(IFile file, String key, String value)
	{
		properties(file, true).put(key, value);
	}
}
