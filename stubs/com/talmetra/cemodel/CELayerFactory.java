// Stand-in for the host's com.talmetra.cemodel.CELayerFactory: working replacement (new layers with a new UUID).
package com.talmetra.cemodel;

import java.util.UUID;

public final class CELayerFactory
{
	/** A new, empty layer of that class (its no-argument constructor), with a new UUID; not yet in a model. */
	public static <T extends CELayer> T createLayer(Class<T> type)
	{
		try
		{
			T layer = type.getDeclaredConstructor().newInstance();
			layer.setUUID(UUID.randomUUID());
			return layer;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("cannot create a layer of " + type.getName(), e);
		}
	}
}
