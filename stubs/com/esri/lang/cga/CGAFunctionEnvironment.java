// Stand-in for the host's com.esri.lang.cga.CGAFunctionEnvironment: working replacement (compiled function code: its styles).
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Style;

import java.util.LinkedHashMap;
import java.util.Map;

/** The result of compiling a layer's function code: the styles by name (function code has only "Default"). */
public class CGAFunctionEnvironment
{
	private final Map<String, Style> styles = new LinkedHashMap<>();

	public CGAFunctionEnvironment(Style... styles)
	{
		for (Style s : styles)
			this.styles.put(s.getName(), s);
	}

	/** @return the style of that name, or null */
	public Style getStyle(String name)
	{
		return styles.get(name);
	}
}
