// Stand-in for the host's com.esri.lang.cga.ast.Style: working replacement (the definitions of a style of function code).
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named group of definitions; function code has the one style "Default". */
public class Style
{
	/** Kind bits for {@link #getDeclaredDefinitions(int, int)}. */
	public static final int ATTRIBUTES = 1, CONSTANTS = 8;
	/** Origin bits for {@link #getDeclaredDefinitions(int, int)}: definitions written in this file. */
	public static final int LOCAL = 1;

	private final String name;
	private final List<Definition> definitions;

	public Style(String name, List<Definition> definitions)
	{
		this.name = name;
		this.definitions = Collections.unmodifiableList(new ArrayList<>(definitions));
	}

	public String getName()
	{
		return name;
	}

	/** @return the attribute definitions in code order */
	public List<Definition> getDeclaredAttributes()
	{
		return getDeclaredDefinitions(ATTRIBUTES, LOCAL);
	}

	/**
	 * @param kinds bit set of ATTRIBUTES and CONSTANTS ({@code const} definitions)
	 * @param origins bit set of origins; function code has only LOCAL definitions (it imports nothing)
	 * @return the matching definitions in code order
	 */
	public List<Definition> getDeclaredDefinitions(int kinds, int origins)
	{
		List<Definition> result = new ArrayList<>();
		if ((origins & LOCAL) == 0)
			return result;
		for (Definition d : definitions)
			if ((kinds & (d.isAttribute() ? ATTRIBUTES : CONSTANTS)) != 0)
				result.add(d);
		return result;
	}

	/**
	 * Turns any text into a CGA identifier: letters, digits and '_' kept, a leading digit prefixed with '_' (empty stays empty).
	 * @param replace true: other characters become '_'; false: they are dropped
	 */
	public static String makeCGAname(String text, boolean replace)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			if (Character.isLetterOrDigit(c) || c == '_')
				sb.append(c);
			else if (replace)
				sb.append('_');
		if (sb.length() > 0 && Character.isDigit(sb.charAt(0)))
			sb.insert(0, '_');
		return sb.toString();
	}
}
