// Stand-in for the host's com.talmetra.ceui.algos.AttributeLayerProvider: working replacement (the choices of a layer field: "all" and the current scene's attribute layers).
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Choices for a FIXED_LIST field: the given "all" value first, then the current model's attribute layers. */
public class AttributeLayerProvider implements Supplier<Object[]>
{
	private final Object all;

	public AttributeLayerProvider(Object all)
	{
		this.all = all;
	}

	@Override
	public Object[] get()
	{
		List<Object> choices = new ArrayList<>();
		choices.add(all);
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null)
			for (CELayer layer : model.getLayers())
				if (layer instanceof CEAttributeLayer)
					choices.add(layer);
		return choices.toArray();
	}
}
