// Stand-in for the host's org.corebounce.rcp.IDUtilities: working replacement (plug-in id = the activator's package).
package org.corebounce.rcp;

public final class IDUtilities
{
	/** The id of the plug-in whose activator is cls: its package name. */
	public static String id(Class<?> cls)
	{
		return cls.getPackage().getName();
	}
}
