// Stand-in for the host's com.talmetra.cemodel.CEModelUtilities: working replacement (attribute sources, visible objects, model bounds).
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.util.Collection;
import java.util.UUID;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;

public final class CEModelUtilities
{
	private static final CELayer.IScene3DObjectFilter VISIBLE = new CELayer.DefaultScene3DObjectFilter(true, true);

	/** The source of the object's attribute (kept as "name.src" in the map), or null for the default (rule) source. */
	public static UUID getAttributeSource(IAttributeSourceProvider object, String name, CEObjectAttributeMap map)
	{
		Object v = map.get(object, name + CEObjectAttributeMap.SOURCE_SUFFIX);
		return v instanceof String ? UUID.fromString((String) v) : null;
	}

	/** Sets the source of the object's attribute (null: back to the default source). */
	public static void setAttributeSource(IAttributeSourceProvider object, String name, UUID source, CEModel model)
	{
		CEObjectAttributeMap map = model.getAttributeMap();
		if (source == null)
			map.remove(object, name + CEObjectAttributeMap.SOURCE_SUFFIX);
		else
			map.put(object, name + CEObjectAttributeMap.SOURCE_SUFFIX, source.toString());
	}

	/** Adds to result the objects of selection that are of type and visible in the model (layers: shown in the active variant). */
	public static <T> void filterObjectsVisible(Collection<?> selection, Class<T> type, Collection<? super T> result, CEModel model)
	{
		for (Object o : selection)
		{
			if (!type.isInstance(o))
				continue;
			if (o instanceof CELayer && (!((CELayer) o).hasToBeDisplayed() || (model != null && ((CELayer) o).getModel() != model)))
				continue;
			result.add(type.cast(o));
		}
	}

	/** The render-coordinate bounds of the model's visible objects (an invalid box if there are none). */
	public static C3DBoundingBox compModelBoundingBox(CEModel model)
	{
		C3DBoundingBox box = new C3DBoundingBox();
		for (CELayer l : model.getLayers())
			for (IC3DObject o : l.getScene3DObjects(VISIBLE))
			{
				C3DBoundingBox b = o.getBoundingBox();
				if (b != null && b.isValid())
				{
					box.add(b.getMinX(), b.getMinY(), b.getMinZ());
					box.add(b.getMaxX(), b.getMaxY(), b.getMaxZ());
				}
			}
		return box;
	}
}
