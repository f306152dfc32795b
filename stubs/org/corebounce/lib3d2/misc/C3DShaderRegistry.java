// Stand-in for the host's org.corebounce.lib3d2.misc.C3DShaderRegistry: plain (the host's shader programs by name, the ones the plug-in asks for; nothing is compiled).
package org.corebounce.lib3d2.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class C3DShaderRegistry
{
	private static final Map<String, C3DGLSLProgram> PROGRAMS = new ConcurrentHashMap<>();

	static
	{
		for (String id : new String[] { "tv3dSimple", "tv3dSimpleAlpha", "terrain", "terrainAlpha", "terrainMask" })
			PROGRAMS.put(id, new C3DGLSLProgram(id));
	}

	/** @return the program, or null if the host has none of that name */
	public static C3DGLSLProgram getGLSLProgram(Object renderHost, String id)
	{
		return PROGRAMS.get(id);
	}
}
