// Stand-in for the host's com.talmetra.cemodel.CEGeometryLayer: working replacement (a layer holding shapes).
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cga.CESingleDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DObject;

public class CEGeometryLayer extends CELayer implements IC3DGraphElement, IDerivableSource
{
	private final List<CESingleDerivableSource> shapes = new ArrayList<>();

	/** Start-only: adds a shape to this layer. */
	public void addShape(CESingleDerivableSource shape)
	{
		shapes.add(shape);
		shape.setLayer(this);
	}

	/** The layer's shapes (a selected geometry layer stands for them). */
	@Override
	public IDerivable[] getDerivables(boolean includeHidden)
	{
		return shapes.toArray(new IDerivable[0]);
	}

	@Override
	public void getScene3DObjects(CELayer.IScene3DObjectFilter filter, Collection<IC3DObject> objects)
	{
		if (!filter.shapes() || (filter.visibleOnly() && !hasToBeDisplayed()))
			return;
		objects.addAll(shapes);
	}
}
