// Stand-in for the host's com.talmetra.cga.CESingleDerivableSource: working replacement (a shape: one polygon, selectable, with attributes and a mesh).
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

/** A shape of a geometry layer: one polygon face (x,y,z per vertex, render coordinates), its own derivable. */
public class CESingleDerivableSource implements IUIDerivable, IDerivableSource, IAttributeSourceProvider, ICEModelProvider, IC3DObject
{
	private final UUID uuid = UUID.randomUUID();
	private final CEGeometry geometry;
	private CEGeometryLayer layer;

	/** Start-only: a shape from a polygon x0,y0,z0, x1,y1,z1, ... (at least three vertices). */
	public CESingleDerivableSource(float[] polygon)
	{
		int n = polygon.length / 3;
		if (n < 3 || polygon.length % 3 != 0)
			throw new IllegalArgumentException("a polygon needs x,y,z for at least three vertices");
		int[] indices = new int[n];
		for (int i = 0; i < n; i++)
			indices[i] = i;
		geometry = new CEGeometry(new float[][] { polygon.clone() }, new int[][] { indices }, new int[][] { { n } }, new CEGeometry.Material[0]);
	}

	/** Set by CEGeometryLayer.addShape. */
	public void setLayer(CEGeometryLayer layer)
	{
		this.layer = layer;
	}

	@Override
	public CEModel getModel()
	{
		return layer == null ? null : layer.getModel();
	}

	@Override
	public UUID getUUID()
	{
		return uuid;
	}

	@Override
	public int getSubObjId()
	{
		return 0;
	}

	@Override
	public IC3DGeometryContainer getGeometryContainer()
	{
		return geometry;
	}

	@Override
	public Object getDerivableSource()
	{
		return this;
	}

	@Override
	public IDerivable[] getDerivables(boolean includeHidden)
	{
		return new IDerivable[] { this };
	}

	@Override
	public C3DBoundingBox getBoundingBox()
	{
		C3DBoundingBox box = new C3DBoundingBox();
		float[] v = geometry.getVertexAttr()[0];
		for (int i = 0; i + 2 < v.length; i += 3)
			box.add(v[i], v[i + 1], v[i + 2]);
		return box;
	}
}
