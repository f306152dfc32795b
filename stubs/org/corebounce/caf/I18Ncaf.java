// Stand-in for the host's org.corebounce.caf.I18Ncaf: working replacement.
package org.corebounce.caf;

public final class I18Ncaf
{
	/** The text shown for a key without translation: the key, flagged as untranslated. */
	public static String flagText(String key)
	{
		return "!" + key + "!";
	}
}
