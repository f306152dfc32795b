// Stand-in for the host's com.talmetra.cga.ModelExportUtilities: working replacement (unique file-name parts from layer names).
package com.talmetra.cga;

import com.talmetra.cemodel.CELayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ModelExportUtilities
{
	/**
	 * One name per layer, in order: its label with characters not allowed in file names replaced by separator; a name
	 * taken before gets separator and the next free number appended.
	 */
	public static List<String> extractUniqueNames(List<? extends CELayer> layers, char separator)
	{
		List<String> names = new ArrayList<>();
		Set<String> taken = new HashSet<>();
		for (CELayer l : layers)
		{
			String base = l.getLabel() == null || l.getLabel().isEmpty() ? "layer" : l.getLabel().replaceAll("[\\\\/:*?\"<>|\\s]", String.valueOf(separator));
			String name = base;
			for (int i = 1; !taken.add(name); i++)
				name = base + separator + i;
			names.add(name);
		}
		return names;
	}
}
