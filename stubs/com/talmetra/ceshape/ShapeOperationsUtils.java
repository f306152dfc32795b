// Stand-in for the host's com.talmetra.ceshape.ShapeOperationsUtils: working replacement (layers of a variant).
package com.talmetra.ceshape;

import com.talmetra.cemodel.CELayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ShapeOperationsUtils
{
	/** The layers that belong to the variant (layers without a variant belong to all; a null variant takes all). */
	public static <T extends CELayer> Collection<T> filterLayers(Collection<T> layers, String variant)
	{
		List<T> r = new ArrayList<>();
		for (T l : layers)
			if (variant == null || l.getVariant() == null || variant.equals(l.getVariant()))
				r.add(l);
		return r;
	}
}
