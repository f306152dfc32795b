// Stand-in for the host's org.corebounce.lib3d2.C3DScene: plain (scene root, alpha root and terrain unit kept for the host's render pass; nothing is drawn).
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.units.C3DTerrainContentUnit;

public class C3DScene
{
	private final C3DINode sceneRoot = new C3DINode("scene");
	private final C3DINode alphaRoot = new C3DINode("alpha");
	private final C3DTerrainContentUnit terrainUnit = new C3DTerrainContentUnit();

	public C3DINode getSceneRoot()
	{
		return sceneRoot;
	}

	public C3DINode getAlphaRoot()
	{
		return alphaRoot;
	}

	public C3DTerrainContentUnit getTerrainUnit()
	{
		return terrainUnit;
	}
}
