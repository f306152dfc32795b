// Stand-in for the host's org.corebounce.util.Version: working replacement (the running OS from os.name).
package org.corebounce.util;

import java.util.Locale;

public final class Version
{
	public enum OS
	{
		WINDOWS, MACOSX, LINUX, OTHER
	}

	public static OS getOS()
	{
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows"))
			return OS.WINDOWS;
		if (os.startsWith("mac"))
			return OS.MACOSX;
		if (os.contains("linux"))
			return OS.LINUX;
		return OS.OTHER;
	}
}
