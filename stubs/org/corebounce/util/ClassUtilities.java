// Stand-in for the host's org.corebounce.util.ClassUtilities: working replacement.
package org.corebounce.util;

import java.util.concurrent.atomic.AtomicLong;

public final class ClassUtilities
{
	public static final Class<String> CLS_String = String.class;
	public static final Class<Double> CLS_double = double.class;

	private static final AtomicLong OIDS = new AtomicLong();

	/** A process-wide unique, increasing object id. */
	public static long getNewObjectID()
	{
		return OIDS.incrementAndGet();
	}
}
