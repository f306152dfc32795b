// Stand-in for the host's org.corebounce.lib3d2.misc.C3DGLSLProgram: plain (a named shader program; nothing is compiled).
package org.corebounce.lib3d2.misc;

public class C3DGLSLProgram
{
	private final String id;

	C3DGLSLProgram(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}
}
