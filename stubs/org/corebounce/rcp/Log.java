// Stand-in for the host's org.corebounce.rcp.Log: working replacement (java.util.logging; no error dialogs).
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;

public final class Log
{
	private final Logger logger;

	private Log(String name)
	{
		logger = Logger.getLogger(name);
	}

	/** The log of a plug-in, named by its id. */
	public static Log get(Plugin plugin)
	{
		return new Log(IDUtilities.id(plugin.getClass()));
	}

	public void info(String msg)
	{
		logger.log(Level.INFO, msg);
	}

	public void info(String msg, Throwable t)
	{
		logger.log(Level.INFO, msg, t);
	}

	public void warning(String msg)
	{
		logger.log(Level.WARNING, msg);
	}

	public void warning(Throwable t)
	{
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warning(String msg, Throwable t)
	{
		logger.log(Level.WARNING, msg, t);
	}

	public void severe(String msg)
	{
		logger.log(Level.SEVERE, msg);
	}

	public void severe(String msg, Throwable t)
	{
		logger.log(Level.SEVERE, msg, t);
	}

	public void severeNoDialog(String msg, Throwable t)
	{
		logger.log(Level.SEVERE, msg, t);
	}
}
