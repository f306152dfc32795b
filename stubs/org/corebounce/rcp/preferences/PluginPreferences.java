// Stand-in for the host's org.corebounce.rcp.preferences.PluginPreferences: working replacement (in-memory preferences, one store per plug-in).
package org.corebounce.rcp.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.core.runtime.Plugin;

/** A plug-in's preferences for the session; missing keys read as "" / 0 / false (as Eclipse's stores do). */
public final class PluginPreferences
{
	private static final Map<String, PluginPreferences> STORES = new ConcurrentHashMap<>();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	private PluginPreferences()
	{
	}

	public static PluginPreferences get(Plugin plugin)
	{
		return STORES.computeIfAbsent(IDUtilities.id(plugin.getClass()), id -> new PluginPreferences());
	}

	public String getString(String key)
	{
		return values.getOrDefault(key, "");
	}

	public int getInt(String key)
	{
		try
		{
			return Integer.parseInt(getString(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setValue(String key, String value)
	{
		values.put(key, value);
	}

	public void setValue(String key, int value)
	{
		values.put(key, Integer.toString(value));
	}
}
