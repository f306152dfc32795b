// Stand-in for the host's org.corebounce.caf.Flags: working replacement (flag set with per-flag data).
package org.corebounce.caf;

import java.util.EnumMap;
import java.util.Map;

/** The flags of a field, each with optional data (e.g. WS_FILE: the file extensions, RECTANGLE: the row labels). */
public class Flags
{
	public enum Flag
	{
		/** Shown among the visibility options of a layer. */
		VISIBLE_OPTION,
		/** double[] bounds (x, z, width, depth, anchor) edited as a rectangle; data: row labels. */
		RECTANGLE,
		/** A workspace file path; data: the allowed extensions. */
		WS_FILE,
		/** No image preview beside a file field. */
		NO_PREVIEW,
		/** Value chosen from a list; data: an array, a collection or a java.util.function.Supplier of the choices (enums list their constants). */
		FIXED_LIST,
		/** Shown but not editable. */
		GUI_READONLY
	}

	public enum Style
	{
		/** The fields of a nested object shown as a group. */
		GROUP
	}

	private final Map<Flag, Object> flags = new EnumMap<>(Flag.class);

	public Flags(Flag... set)
	{
		for (Flag f : set)
			flags.put(f, null);
	}

	public boolean has(Flag flag)
	{
		return flags.containsKey(flag);
	}

	/** Sets the flag with its data. */
	public void set(Flag flag, Object data)
	{
		flags.put(flag, data);
	}

	public Object get(Flag flag)
	{
		return flags.get(flag);
	}
}
