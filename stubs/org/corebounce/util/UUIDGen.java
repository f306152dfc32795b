// Stand-in for the host's org.corebounce.util.UUIDGen: working replacement (java.util.UUID).
package org.corebounce.util;

import java.util.UUID;

public final class UUIDGen
{
	/** A new random UUID as text. */
	public static String newUUID()
	{
		return UUID.randomUUID().toString();
	}
}
