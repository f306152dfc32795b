package com.talmetra.ceattribute;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * Plugin activator that registers itself as the shared instance when it is constructed, so
 * getDefault returns the same object afterwards.
 */
public class Activator extends Plugin
{
	/**
	 * Plugin ID.
	 */
	public static final String ID = IDUtilities.id(Activator.class);
	/**
	 * Cache the plugin instance.
	 */
	private static Activator plugin;
	/**
	 * Convenience object for logging.
	 */
	public Log log;
	
	/**
	 * Constructor.
	 */
	public Activator()
	{
		super();
		this.log = Log.get(this);
		setPlugin(this);
	}
	
	/**
	 * Sets the shared instance.
	 */
	private static void setPlugin(Activator plugin)
	{
		Activator.plugin = plugin;
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault()
	{
		if (plugin == null)
		{
			System.err.println(Activator.class.getName()+".getDefault called before plugin initialization.");
			// Creates and registers an instance if none exists, so callers such as static log
			// fields never receive null.
			setPlugin(new Activator());
		}
		return plugin;
	}
	
}
