// Stand-in for the host's org.corebounce.lib3d2.units.C3DTerrainContentUnit: plain (keeps the scene's terrain renderers for the host's render pass; draws nothing).
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

public class C3DTerrainContentUnit
{
	public interface ITerrainRenderer
	{
		void prepareTerrain(C3DContext context, MatricesStack stack);

		void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state);

		float getResolution();
	}

	private final List<ITerrainRenderer> terrains = new CopyOnWriteArrayList<>();

	public void addTerrain(ITerrainRenderer terrain)
	{
		if (!terrains.contains(terrain))
			terrains.add(terrain);
	}

	public void removeTerrain(ITerrainRenderer terrain)
	{
		terrains.remove(terrain);
	}

	/** Start-only: the terrain renderers in the order they were added. */
	public List<ITerrainRenderer> getTerrains()
	{
		return terrains;
	}
}
