// Stand-in for the host's com.talmetra.cemodel.VisibilityUtilities: plain (the host's per-scene visibility of layers; kept, nothing drawn).
package com.talmetra.cemodel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.corebounce.lib3d2.C3DScene;

public final class VisibilityUtilities
{
	private static final Map<C3DScene, Set<CELayer>> SHOWN = new WeakHashMap<>();

	public static synchronized void add(C3DScene scene, Collection<? extends CELayer> layers)
	{
		SHOWN.computeIfAbsent(scene, s -> new LinkedHashSet<>()).addAll(layers);
	}

	/** Re-reads the layers' visibility: the layers that have to be displayed stay registered. */
	public static synchronized void update(C3DScene scene, Collection<? extends CELayer> layers)
	{
		Set<CELayer> shown = SHOWN.computeIfAbsent(scene, s -> new LinkedHashSet<>());
		for (CELayer l : layers)
			if (l.hasToBeDisplayed())
				shown.add(l);
			else
				shown.remove(l);
	}

	public static synchronized void remove(C3DScene scene, Collection<? extends CELayer> layers)
	{
		Set<CELayer> shown = SHOWN.get(scene);
		if (shown != null)
			shown.removeAll(layers);
	}
}
