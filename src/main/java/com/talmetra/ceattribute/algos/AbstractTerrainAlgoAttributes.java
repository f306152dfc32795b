/*
 * Holds the terrain layer choice for terrain algorithms, either the string ALL or a CELayer
 * object, and offers it as a fixed-list field whose entries come from an AttributeLayerProvider.
 * Two deprecated script methods convert between that value and a plain name string for legacy
 * scripts.
 */
package com.talmetra.ceattribute.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.algos.AttributeLayerProvider;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;

public class AbstractTerrainAlgoAttributes extends CEAbstractAlgoAttributes {

	public static final String F_TERRAIN_LAYER = "TerrainLayer";

	@AdaptableField(name = F_TERRAIN_LAYER, flags = Flags.Flag.FIXED_LIST, prefix = "a0")
	public Object terrainLayer = ALL;

	{
		// Instance initializer runs on every construction, after field initializers, so each
		// instance attaches its own layer list provider to the TerrainLayer field info, with ALL
		// passed to the provider.
		getFieldInfo(F_TERRAIN_LAYER).set(Flags.Flag.FIXED_LIST, new AttributeLayerProvider(ALL));
	}

	public AbstractTerrainAlgoAttributes() {
	}

	// BACKWARD COMPATIBILITY METHODS:

	public static final String ALL = "All";

	@Deprecated
	@ScriptMethod(name = "getTerrain", description = "Gets Terrain field.", returnDescription = "Value of Terrain field.", deprecated = "Only for legacy scripts, use getTerrainLayer instead.")
	public String getTerrain() {
		// Any value that is not a CELayer, including ALL, reads back as the string ALL.
		return terrainLayer instanceof CELayer ? ((CELayer) terrainLayer).getLabel() : ALL;
	}

	@Deprecated
	@ScriptMethod(name = "setTerrain", description = "Sets Terrain field.", deprecated = "Only for legacy scripts, use setTerrainLayer instead.")
	public void setTerrain(@ScriptArgument(name = "stringValue", description = "the new value.") String name) {
		// Only the exact string ALL keeps the all-layers value; any other name is resolved against
		// the current model, e.g. "Ground" is stored as whatever findLayer returns for it.
		terrainLayer = ALL.equals(name) ? ALL : CEModelProvider.getDefault().getCurrentModel().findLayer(name);
	}
}
