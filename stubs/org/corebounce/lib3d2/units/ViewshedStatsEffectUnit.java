// Stand-in for the host's org.corebounce.lib3d2.units.ViewshedStatsEffectUnit: plain (only the layer id used in the attribute pass).
package org.corebounce.lib3d2.units;

import java.util.Collection;

public class ViewshedStatsEffectUnit
{
	public static final class LayerRef
	{
		/** The layer's id: its 1-based position among the scene's layers, 0 if it is not one of them. */
		public static int getId(Collection<?> layers, Object layer)
		{
			int i = 1;
			for (Object l : layers)
			{
				if (l == layer)
					return i;
				i++;
			}
			return 0;
		}
	}
}
