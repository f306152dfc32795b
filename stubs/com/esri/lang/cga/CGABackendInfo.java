// Stand-in for the host's com.esri.lang.cga.CGABackendInfo: working replacement (the value types of layer function attributes).
package com.esri.lang.cga;

public final class CGABackendInfo
{
	/** Type of a definition in function code. */
	public enum Type
	{
		BOOL("false"), FLOAT("0"), STRING("\"\"");

		private final String defaultValue;

		private Type(String defaultValue)
		{
			this.defaultValue = defaultValue;
		}

		/** @return the CGA literal of this type's default value */
		public String getDefaultValueString()
		{
			return defaultValue;
		}
	}

	/** Type of a stored attribute value (only FLOAT is asked for). */
	public enum SimpleType
	{
		FLOAT
	}
}
