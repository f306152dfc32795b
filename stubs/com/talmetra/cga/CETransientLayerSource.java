// Stand-in for the host's com.talmetra.cga.CETransientLayerSource: working replacement (a layer's mesh as a derivable: keeps mesh and start rule).
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;

import java.util.UUID;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

/** A derivable made for export and CGA from a layer's mesh; not part of the scene. Its attributes are keyed by the layer's UUID, sub-object 0. */
public class CETransientLayerSource implements IDerivable
{
	private final CELayer layer;
	private final CEGeometry geometry;
	private String startRule;

	/** An untextured mesh: positions x,y,z..., vertex indices face after face, vertex count per face. */
	public CETransientLayerSource(CELayer layer, float[] positions, int[] indices, int[] counts)
	{
		this(layer, new float[][] { positions }, new int[][] { indices }, new int[][] { counts }, new CEGeometry.Material[0]);
	}

	/** A mesh with more vertex attributes (part 1: u,v) and materials. */
	public CETransientLayerSource(CELayer layer, float[][] vertexAttr, int[][] indices, int[][] faces, CEGeometry.Material[] materials)
	{
		this.layer = layer;
		this.geometry = new CEGeometry(vertexAttr, indices, faces, materials);
	}

	@Override
	public IC3DGeometryContainer getGeometryContainer()
	{
		return geometry;
	}

	/** The layer it was made from. */
	@Override
	public Object getDerivableSource()
	{
		return layer;
	}

	@Override
	public void setStartRule(String startRule)
	{
		this.startRule = startRule;
	}

	public String getStartRule()
	{
		return startRule;
	}

	@Override
	public UUID getUUID()
	{
		return layer.getUUID();
	}

	@Override
	public int getSubObjId()
	{
		return 0;
	}
}
