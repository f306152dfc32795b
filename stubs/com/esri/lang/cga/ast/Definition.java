// Stand-in for the host's com.esri.lang.cga.ast.Definition: working replacement (a definition in layer function code).
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo;

/** One definition of function code, e.g. {@code attr height = u * 10}. */
public class Definition
{
	private final String name;
	private final boolean attribute;
	private final CGABackendInfo.Type type;

	public Definition(String name, boolean attribute, CGABackendInfo.Type type)
	{
		this.name = name;
		this.attribute = attribute;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	/** @return true for {@code attr} definitions */
	public boolean isAttribute()
	{
		return attribute;
	}

	public CGABackendInfo.Type getType()
	{
		return type;
	}
}
