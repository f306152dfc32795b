// Stand-in for the host's com.talmetra.ceui.Activator: working replacement (the UI plug-in's instance, id and log).
package com.talmetra.ceui;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin
{
	public static final String ID = IDUtilities.id(Activator.class);

	private static Activator plugin;

	public final Log log;

	public Activator()
	{
		log = Log.get(this);
	}

	public static synchronized Activator getDefault()
	{
		if (plugin == null)
			plugin = new Activator();
		return plugin;
	}
}
