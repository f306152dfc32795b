/*
 * Exposes attribute and attribute-layer operations to a script runtime: each public static method
 * carries script metadata naming the call, its arguments and defaults. Many methods look up the
 * current model from the default model provider at call time and do nothing, or return null, false
 * or 0.0, when no model is open. Object-attribute calls read and write through the model's
 * attribute map, while attribute-source calls translate between keywords, layers and UUIDs and
 * prefix bare names by object kind. Layer calls read or change a layer's function attribute,
 * heightmap settings, offset or bounds, and most setters then post a property change to the
 * model's change core. addAttributeLayer builds a new layer, optionally placing it from file
 * georeference metadata through the private helpers at the end, and terrain reset and alignment
 * are handed to a shared algorithm runner.
 */
package com.talmetra.ceattribute.scripting;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.FunctionAttribute;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.ceattribute.PixmapAttribute.PixmapFilter;
import com.talmetra.ceattribute.algos.AlignTerrainAttributes;
import com.talmetra.ceattribute.algos.ResetTerrainAttributes;
import com.talmetra.ceattribute.commands.AlignTerrainCommand;
import com.talmetra.ceattribute.commands.ResetTerrainCommand;
import com.talmetra.ceattribute.wizards.PixmapWizardPage;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.ceui.ScriptInterface;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.MetaDataParser;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptArgument.Value;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IMetaDataFrameSource;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * The class has no fields and only static members, so every call acts on whatever model is current
 * at that moment; a script that switches scenes between two calls reaches the new scene on the
 * second.
 */
public class ScriptInterfaceAttributes {
	@ScriptMethod(
			name = "getAttributeList", 
			description = "Get a list of object attributes.", 
			returnDescription = "A list of object attribute names."
			)
	public static Set<String> listAttributes(
			@ScriptArgument(
					name = "object", 
					description = "The object get the attribute list from."
					) Object object) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(object, "object");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null && object instanceof IAttributeObject) {
			// The map fills the fresh TreeSet passed in with the names stored for this object's
			// UUID and sub-object id, so the names come back sorted.
			Set<String> attributes = model.getAttributeMap().getNames(((IAttributeObject)object).getUUID(), ((IAttributeObject)object).getSubObjId(), new TreeSet<String>());
			TreeSet<String> resultSet = new TreeSet<String>();
			for (String attribute: attributes) {
				// Names ending in ".src" are left out, so for stored names "height" and
				// "height.src" the script sees only "height"; the result is a separate sorted set.
				if (!attribute.endsWith(".src")) {
					resultSet.add(attribute);					
				}
			}
			return resultSet;
		} else {
			// With no model or a non-attribute object the result is an immutable empty set rather
			// than null, so callers can iterate it directly but cannot add to it.
			return Collections.emptySet();
		}		
	}
	
	@ScriptMethod(
			name = "getAttribute", 
			description = "Get the named object attribute or None if the attribute does not exist. Array attributes are returned as lists.", 
			returnDescription = "The object attribute or None if the attribute does not exist."
			)
	public static Object getAttribute(
			@ScriptArgument(
					name = "object", 
					description = "The object to get the attribute from."
					) Object object, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(object, "object");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		// A derivation context is replaced by the source of its derivable before the type check,
		// so attributes are read from that source object rather than from the context.
		if (object instanceof UIDerivationContext) {
			object = ((UIDerivationContext) object).getDerivable().getDerivableSource();
		}
		
		if (model != null && object instanceof IAttributeObject) {
			return model.getAttributeMap().get((IAttributeObject)object, name);
		} else {
			return null;
		}
	}

	@Deprecated
	@ScriptMethod(
			name = "getAttributeArrayAsDict", 
			description = "Get the named object attribute or None if the attribute does not exist. Array attributes are returned as dictionaries (using the array indices as keys).", 
			returnDescription = "The object attribute or None if the attribute does not exist.",
			deprecated = "Only for legacy scripts, use getAttribute instead."
			)
	public static Object getAttributeArrayAsDict(
			@ScriptArgument(
					name = "object", 
					description = "The object to get the attribute from."
					) Object object, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					)
			@Deprecated String name) throws ExecutionException {
		
		// Delegating to getAttribute means the same scalar check and derivation-context unwrapping
		// apply here.
		Object value = getAttribute(object, name);
		if (value != null && value.getClass().isArray()) {
			// Array values become a map keyed by index as a double: a three-element array turns
			// into {0.0: a, 1.0: b, 2.0: c}; Array.getLength works for primitive and object arrays
			// alike, and non-array values pass through unchanged.
			Map<Double,Object> result = new HashMap<Double,Object>();
			for (int i = 0; i < Array.getLength(value); i++) {			
				result.put((double)i, ArrayUtilities.get(value, i));
			}
			return result;
		} else {
			return value;
		}
	}

	
	/**
	 * The suppression covers the cast of the value to Map<Object,Object> in the map branch below.
	 */
	@SuppressWarnings("unchecked")
	@ScriptMethod(
			name = "setAttribute", 
			description = "Set the named object attribute to the given value(s) for the given objects."
			)
	public static void setAttributes(
			@ScriptArgument(
					name = "objects", 
					description = "The objects to set the attributes to."
					) Object objects, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name, 
			@ScriptArgument(
					name = "value", 
					description = "The new attribute value or sequence or map."
					) Object value) {
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// A null value returns without touching anything; it does not clear the attribute, which
		// is deleteAttribute's job.
		if (model == null || value == null) {
			return;
		}
		
		CEObjectAttributeMap attributeMap = model.getAttributeMap();		
		
		// Branch order decides the stored type: Boolean first, then Number, Collection, Map, and
		// finally any other value as a string.
		if (value instanceof Boolean) {
			boolean newValue = (Boolean)value;
			// expandToSet yields the objects to write to; elements that are not IAttributeObject
			// are skipped without error.
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					// Removing first clears whatever the name held before, so a scalar write does
					// not mix with an older value stored under the same name.
					attributeMap.remove((IAttributeObject)element, name);
					attributeMap.put((IAttributeObject)element, name, newValue);
				}
			}		
		} else if (value instanceof Number) {
			// Every number is stored as a double, so an integer 3 from a script is stored as 3.0.
			double newValue = ((Number)value).doubleValue();
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					attributeMap.remove((IAttributeObject)element, name);
					attributeMap.put((IAttributeObject)element, name, newValue);
				}
			}			
		} else if (value instanceof Collection<?>) {
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					IAttributeObject obj = (IAttributeObject)element;
					attributeMap.remove(obj, name);
					// The index advances for every item, null ones included, so [1, None, 3]
					// writes indices 0 and 2 and leaves index 1 unset.
					int index = 0;
					for (Object item: (Collection<?>)value) {
						if (item instanceof Boolean) {
							// Elements are written with putNoUpdate and the object gets a single
							// update call after its loop.
							attributeMap.putNoUpdate(obj, name, index, ((Boolean)item).booleanValue());
						} else if (item instanceof Number) {
							attributeMap.putNoUpdate(obj, name, index, ((Number)item).doubleValue());
						} else if (item != null) {
							attributeMap.putNoUpdate(obj, name, index, item.toString());
						}
						++index;
					}
					// Runs once per object after all its elements are written, which is what the
					// no-update writes above are paired with.
					attributeMap.update(obj);
				}
			}	
		} else if (value instanceof Map<?,?>) {
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					IAttributeObject obj = (IAttributeObject)element;
					attributeMap.remove(obj, name);
					// Only numeric keys are used; each is truncated with intValue, so key 2.7
					// writes index 2, and keys 1.0 and 1.5 both target index 1. Non-numeric keys
					// are ignored.
					for (Entry<Object,Object> entry: ((Map<Object,Object>)value).entrySet()) {
						if (entry.getKey() instanceof Number) {
							int index = ((Number)entry.getKey()).intValue();
							Object item = entry.getValue();
							if (item instanceof Boolean) {
								attributeMap.putNoUpdate(obj, name, index, ((Boolean)item).booleanValue());
							} else if (item instanceof Number) {
								attributeMap.putNoUpdate(obj, name, index, ((Number)item).doubleValue());
							} else if (item != null) {
								attributeMap.putNoUpdate(obj, name, index, item.toString());
							}
						}
					}
					attributeMap.update(obj);
				}
			}
		} else {			
			// Anything else is stored as its toString text, for example a layer object is stored
			// as its string form.
			String newValue = value.toString();
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					attributeMap.remove((IAttributeObject)element, name);
					attributeMap.put((IAttributeObject)element, name, newValue);
				}
			}
		}
	}

	
	@ScriptMethod(
			name = "deleteAttribute", 
			description = "Deletes the named object attribute."
			)
	public static void deleteAttribute(
			@ScriptArgument(
					name = "objects", 
					description = "The objects to delete the attribute from."
					) Object objects, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name) {
			
		// There is no scalar check here, so objects may be a single object or a sequence; with no
		// model the call does nothing.
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			for (Object element: ScriptInterfaceCGA.expandToSet(objects)) {
				if (element instanceof IAttributeObject) {
					model.getAttributeMap().remove((IAttributeObject) element, name);
				}
			}
		}
	}
	
	@ScriptMethod(
			name = "getAttributeSource", 
			description = "Set the attribute source of the given attribute for the given objects."
			)
	public static Object getAttributeSource(
			@ScriptArgument(
					name = "object", 
					description = "The object to get the attribute source from."
					) Object object, 
			@ScriptArgument(
					name = "name", 
					description = "The name of the attribute of which the source will be returned."
					) String name) throws ExecutionException {
			
		// The object must be both a source provider and a model provider; the attribute map comes
		// from the object's own model, not from the current model.
		if (object instanceof IAttributeSourceProvider && object instanceof ICEModelProvider) {
			// The bare name gets a category prefix first, so "height" on a street edge is looked
			// up as "/ce/street/height".
			UUID source = CEModelUtilities.getAttributeSource((IAttributeSourceProvider)object, addAttributePrefix(object, name),((ICEModelProvider)object).getModel().getAttributeMap());
			AttributeSource as = AttributeSource.get(source);
			// A UUID that matches one of the fixed keyword constants is returned as that keyword;
			// a null UUID becomes DEFAULT, and any other UUID, such as a layer's, is returned as
			// it is.
			return as == null ? source : as;
		}
		
		return null;
	}
	
	@ScriptMethod(
			name = "setAttributeSource", 
			description = "Set the attribute source of the given attribute for the given objects."
			)
	public static void setAttributeSource(
			@ScriptArgument(
					name = "objects", 
					description = "The objects to set the attribute source to."
					) Object objects, 
			@ScriptArgument(
					name = "name", 
					description = "The name of the attribute of which the source will be set."
					) String name,
			@ScriptArgument(
					name = "source", 
					description = "The new attribute source. Either 'OBJECT' for object source, 'USER' for user source, 'RULE' for rule source, 'SHAPE' for shape source, 'DEFAULT' for default source, or an attribute layer for an attribute layer."
					) Object source) throws ExecutionException {
						
		// The source becomes a UUID: a layer gives its own UUID, a keyword gives its enum
		// constant's UUID, which is null for RULE and DEFAULT.
		UUID value = null;
		
		if (source instanceof CELayer) {
			value = ((CELayer)source).getUUID();
		} else if (source instanceof String) {
			
			try {
				// Keywords match case-insensitively, so "user" selects USER.
				value = AttributeSource.valueOf(((String) source).toUpperCase()).getUUID();
			} catch (Exception e) {
				throw new ExecutionException("No such source: " + source + "(Expected 'OBJECT', 'USER', 'RULE', 'SHAPE', 'DEFAULT', or attribute layer as source type)");
			}
		} else {
			
			// Any other source type, including null, returns without changing anything.
			return;
		}
		
		// Each object uses its own model for the write, and objects lacking either interface are
		// skipped.
		for (Object object: ScriptInterfaceCGA.expandToSet(objects)) {
			if (object instanceof IAttributeSourceProvider && object instanceof ICEModelProvider) {
				CEModelUtilities.setAttributeSource((IAttributeSourceProvider)object, addAttributePrefix(object, name), value, ((ICEModelProvider)object).getModel());
			}
		}
	}
	
	/**
	 * Names already starting with "/ce/" pass through unchanged; otherwise the first matching type
	 * picks the prefix, so an object that is both IDerivable and a street block gets "/ce/rule/",
	 * and an object matching none keeps the bare name.
	 */
	private static String addAttributePrefix(Object object, String name) {
		if (name.startsWith("/ce/")) {
			return name;
		}
				
		if (object instanceof IDerivable) {
			name = "/ce/rule/" + name;
		} else if (object instanceof ICEStreetBlock) {
			name = "/ce/block/" + name;
		} else if (object instanceof CEGraphEdge) {
			name = "/ce/street/" + name;
		} else if (object instanceof CEGraphNode) {
			name = "/ce/crossing/" + name;
		}
		
		return name;
	}

	
	/**
	 * Maps the source keywords accepted from scripts to the attribute map's fixed source UUIDs.
	 */
	private static enum AttributeSource {
		
		OBJECT(CEObjectAttributeMap.OBJECT_UUID),
		USER(CEObjectAttributeMap.USER_UUID),
		SHAPE(CEObjectAttributeMap.SHAPE_UUID),
		/**
		 * RULE and DEFAULT both hold null, so get can never return RULE: a null UUID always maps
		 * to DEFAULT.
		 */
		RULE(null),
		DEFAULT(null);
		
		private UUID uuid;
		
		private AttributeSource(UUID uuid) {
			this.uuid = uuid;
		}
		
		public UUID getUUID() {
			return this.uuid;
		}
		
		/**
		 * Null gives DEFAULT; otherwise the constants with a non-null UUID are scanned in
		 * declaration order for an equal UUID, and no match gives null.
		 */
		public static AttributeSource get(UUID uuid) {
			if (uuid == null) return AttributeSource.DEFAULT;
			for (AttributeSource as: values()) {
				if (as.getUUID() != null && as.getUUID().equals(uuid)) {
					return as;
				}
			}
			
			return null;
		}
	}

	
	@ScriptMethod(
			name = "getLayerAttributes", 
			description = "Returns the attribute code of the specified layer.", 
			returnDescription = "Layer attributes."
			)
	public static String getLayerAttributes(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to get the attributes from."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		// Null comes back when there is no model, the argument is not a layer, or the layer has no
		// function attribute.
		if (model == null || !(layer instanceof CELayer) || ((CELayer)layer).getFunctionAttribute() == null) {
			return null;
		} else {
			return ((CELayer)layer).getFunctionAttribute().getFunctionsCode();
		}
	}

	
	@ScriptMethod(
			name = "setLayerAttributes", 
			description = "Set the attribute code of the specified layer."
			)
	public static void setLayerAttributes(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the attributes to."
					) Object layer, 
			@ScriptArgument(
					name = "code", 
					description = "The function attribute code to be set."
					) String code) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null) {
			if (layer instanceof CELayer) {
				CELayer ceLayer = (CELayer)layer;
				
				// A layer without a function attribute gets a new one, so code can be set on any
				// layer.
				if (ceLayer.getFunctionAttribute() == null) {
					ceLayer.setFunctionAttribute(new CEAttribute(ceLayer));
				}
				ceLayer.getFunctionAttribute().setFunctionsCode(code);
				// The change is posted with the layer as the changed object and its function
				// attribute as the value.
				model.getChangeCore().change(Change.PROPERTY_CHANGED, ceLayer, ceLayer.getFunctionAttribute());
				
				// Only function-attribute layers are refreshed in the 3D scene, and only when the
				// model has a UI.
				if (layer instanceof CEFunctionAttributeLayer && model.getUI() != null) {
					((CEFunctionAttributeLayer)ceLayer).refreshScene3D(model.getUI().getScene());
				}
			}
		}
	}


	@ScriptMethod(
			name = "getTerrainWireframe", 
			description = "Predicate that tests if the given layer has the wireframe field enabled.", 
			returnDescription = "True if the wireframe is enabled or false otherwise."
			)
	public static boolean getWireframe(
			@ScriptArgument(
					name = "layer", 
					description = "The layer whose wireframe field will be returned."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		// Layers that are not function-attribute layers with a heightmap attribute report false.
		if (layer instanceof CEFunctionAttributeLayer && ((CEFunctionAttributeLayer)layer).getFunctionAttribute() instanceof HeightmapAttribute) {
			return ((HeightmapAttribute) ((CEFunctionAttributeLayer)layer).getFunctionAttribute()).isWireframeEnabled();
		} else {
			return false;
		}
	}
	
	
	@ScriptMethod(
			name = "setTerrainWireframe", 
			description = "Sets the wireframe field of the specified layer."
			)
	public static void setWireframe(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the wireframe field."
					) Object layer, 
			@ScriptArgument(
					name = "enabled", 
					description = "The new value."
					) boolean enabled) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer instanceof CEFunctionAttributeLayer && ((CEFunctionAttributeLayer)layer).getFunctionAttribute() instanceof HeightmapAttribute) {
			
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			((HeightmapAttribute) terrain.getFunctionAttribute()).setWireframeEnabled(enabled);
			// This setter posts the model as the changed object and the layer as the value, unlike
			// setElevationOffset, which posts the layer and the new offset.
			model.getChangeCore().change(Change.PROPERTY_CHANGED, model, terrain);
		}
	}
	
	
	@ScriptMethod(
			name = "getElevationOffset", 
			description = "Get the elevation offset of the specified layer.", 
			returnDescription = "The elevation offset of the layer."
			)
	public static double getElevationOffset(
			@ScriptArgument(
					name = "layer", 
					description = "The layer whose elevation offset will be returned."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		if (layer != null && layer instanceof CEFunctionAttributeLayer) {
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			// Non-function-attribute layers give 0.0, which a caller cannot tell apart from a real
			// zero offset.
			return terrain.getYOffset();
		} else {
			return 0.0;
		}
	}

	@ScriptMethod(
			name = "setElevationOffset", 
			description = "Set the elevation offset of the specified layer."
			)
	public static void setElevationOffset(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the attributes to."
					) Object layer, 
			@ScriptArgument(
					name = "offset", 
					description = "The offset to be set."
					) double offset) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (layer != null && model != null && layer instanceof CEFunctionAttributeLayer) {
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);			
			terrain.setYOffset(offset);
			// The posted value is read back from the layer after the set.
			model.getChangeCore().change(Change.PROPERTY_CHANGED, terrain, terrain.getYOffset());
		}
	}
	
	@ScriptMethod(
			name = "getTerrainApplyAlignment", 
			description = "Returns the state of the apply aligments flag.", 
			returnDescription = "Whether elevation alignments are applied to the terrain."
			)
	public static boolean getApplyAlignment(
			@ScriptArgument(
					name = "layer", 
					description = "The layer whose elevation alignment flag will be returned."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		if (layer != null && layer instanceof CEFunctionAttributeLayer) {
			
			if (((CEFunctionAttributeLayer)layer).getFunctionAttribute() instanceof HeightmapAttribute) {
				// Only heightmap attributes carry this flag; every other case falls through to
				// false.
				return ((HeightmapAttribute) ((CEFunctionAttributeLayer)layer).getFunctionAttribute()).getElevationDeltaEnabled();
			}
		}
		
		return false;
	}

	
	@ScriptMethod(
			name = "setTerrainApplyAlignment", 
			description = "Sets the apply aligments flag of the specified layer."
			)
	public static void setApplyAlignment(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the apply aligments flag on."
					) Object layer, 
			@ScriptArgument(
					name = "applyAlignment", 
					description = "The apply aligments value to be set."
					) boolean applyAlignment) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer != null && layer instanceof CEFunctionAttributeLayer) {
			
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				((HeightmapAttribute) terrain.getFunctionAttribute()).setElevationDeltaEnabled(applyAlignment);
				model.getChangeCore().change(Change.PROPERTY_CHANGED, model, terrain);
			}
		}
	}
	

	
	@ScriptMethod(
			name = "getTerrainSamplingMethod", 
			description = "Returns the currently active sampling method.", 
			returnDescription = "The sampling method currently used by the given terrain."
			)
	public static String getSamplingMethod(
			@ScriptArgument(
					name = "layer", 
					description = "The layer whose sampling method will be returned."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		if (layer != null && layer instanceof CEFunctionAttributeLayer) {
			if (((CEFunctionAttributeLayer)layer).getFunctionAttribute() instanceof HeightmapAttribute) {
				// The sampling method is returned as the filter enum constant's name;
				// non-heightmap layers give null.
				return ((HeightmapAttribute) ((CEFunctionAttributeLayer)layer).getFunctionAttribute()).getFilter().name();
			}
		}
		return null;
	}

	
	@ScriptMethod(
			name = "setTerrainSamplingMethod", 
			description = "Sets the sampling method of the specified layer."
			)
	public static void setSamplingMethod(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the sampling method flag on."
					) Object layer, 
			@ScriptArgument(
					name = "samplingMethod", 
					description = "The sampling method to be set."
					) PixmapFilter filter) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer != null && layer instanceof CEFunctionAttributeLayer) {
			
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				((HeightmapAttribute) terrain.getFunctionAttribute()).setFilter(filter);
				model.getChangeCore().change(Change.PROPERTY_CHANGED, model, terrain);
			}
		}
	}

	
	@ScriptMethod(
			name = "getTerrainMinHeight", 
			description = "Returns the minimum height of the specified layer.", 
			returnDescription = "The minimum height of the specified layer."
			)
	public static double getMinHeight(
			@ScriptArgument(
					name = "layer", 
					description = "Returns the elevation offset of the specified layer."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		if (layer != null && layer instanceof CEFunctionAttributeLayer) {
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				// Non-heightmap layers fall through to 0.0.
				return ((HeightmapAttribute) terrain.getFunctionAttribute()).getMinHeight();
			}
		}
		
		return 0.0;
	}
	
	
	@ScriptMethod(
			name = "setTerrainMinHeight", 
			description = "Sets the minimum height of the specified layer."
			)
	public static void setMinHeight(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the attributes to."
					) Object layer, 
			@ScriptArgument(
					name = "minHeight", 
					description = "The height to be set."
					) double minHeight) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (layer != null && model != null && layer instanceof CEFunctionAttributeLayer) {
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);		
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				HeightmapAttribute attribute = (HeightmapAttribute) terrain.getFunctionAttribute();
				attribute.setMinHeight(minHeight);
				// Min and max are set independently and not checked against each other, so a
				// script can set a minimum above the maximum.
				model.getChangeCore().change(Change.PROPERTY_CHANGED, terrain, attribute.getMinHeight());
			}
		}
	}

	
	@ScriptMethod(
			name = "getTerrainMaxHeight", 
			description = "Returns the maximum height of the specified layer.", 
			returnDescription = "The maximum height of the specified layer."
			)
	public static double getMaxHeight(
			@ScriptArgument(
					name = "layer", 
					description = "Returns the elevation offset of the specified layer."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		if (layer != null && layer instanceof CEFunctionAttributeLayer) {
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				return ((HeightmapAttribute) terrain.getFunctionAttribute()).getMaxHeight();
			}
		}
		
		return 0.0;
	}
	
	
	@ScriptMethod(
			name = "setTerrainMaxHeight", 
			description = "Sets the maximum height of the specified layer."
			)
	public static void setMaxHeight(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to set the attributes to."
					) Object layer, 
			@ScriptArgument(
					name = "maxHeight", 
					description = "The height to be set."
					) double maxHeight) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (layer != null && model != null && layer instanceof CEFunctionAttributeLayer) {
			
			CEFunctionAttributeLayer terrain = ((CEFunctionAttributeLayer)layer);
			if (terrain.getFunctionAttribute() instanceof HeightmapAttribute) {
				((HeightmapAttribute) terrain.getFunctionAttribute()).setMaxHeight(maxHeight);
				// The change is posted with the model as source and the layer as value, the same
				// pattern as the wireframe setter.
				model.getChangeCore().change(Change.PROPERTY_CHANGED, model, terrain);
			}
		}
	}
	
	@ScriptMethod(
			name = "sampleBooleanLayerAttribute", 
			description = "Returns the sampled value of an layers boolean attribute at given X-Z location.", 
			returnDescription = "Sampled value."
			)
	public static Boolean sampleBooleanLayerAttribute(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to sample from."
					) Object layer, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name,
			@ScriptArgument(
					name = "x", 
					description = "The X position."
					) double x, 
			@ScriptArgument(
					name = "z", 
					description = "The Z position."
					) double z) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer instanceof CELayer && ((CELayer)layer).getFunctionAttribute() != null) {
			// World x and z are converted to render coordinates through the model origin before
			// sampling, each axis separately.
			return ((CELayer)layer).getFunctionAttribute().getBooleanAttribute(name, (CELayer)layer, model.getOrigin().wc2renderX(x), model.getOrigin().wc2renderZ(z));
		} else {
			return null;
		}
	}

	
	@ScriptMethod(
			name = "sampleFloatLayerAttribute", 
			description = "Returns the sampled value of an layers float attribute at given X-Z location.", 
			returnDescription = "Sampled value."
			)
	public static Double sampleFloatLayerAttribute(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to sample from."
					) Object layer, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name,
			@ScriptArgument(
					name = "x", 
					description = "The X position."
					) double x, 
			@ScriptArgument(
					name = "z", 
					description = "The Z position."
					) double z) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer instanceof CELayer && ((CELayer)layer).getFunctionAttribute() != null) {
			// Same conversion and fallback as the boolean sampler; only the attribute getter
			// differs.
			return ((CELayer)layer).getFunctionAttribute().getFloatAttribute(name, (CELayer)layer, model.getOrigin().wc2renderX(x), model.getOrigin().wc2renderZ(z));
		} else {
			return null;
		}
	}

	
	@ScriptMethod(
			name = "sampleStringLayerAttribute", 
			description = "Returns the sampled value of an layers string attribute at given X-Z location.", 
			returnDescription = "Sampled value."
			)
	public static String sampleStringLayerAttribute(
			@ScriptArgument(
					name = "layer", 
					description = "The layer to sample from."
					) Object layer, 
			@ScriptArgument(
					name = "name", 
					description = "The attribute name."
					) String name,
			@ScriptArgument(
					name = "x", 
					description = "The X position."
					) double x, 
			@ScriptArgument(
					name = "z", 
					description = "The Z position."
					) double z) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer instanceof CELayer && ((CELayer)layer).getFunctionAttribute() != null) {
			// Same conversion and fallback as the other two samplers, returning the string
			// attribute.
			return ((CELayer)layer).getFunctionAttribute().getStringAttribute(name, (CELayer)layer, model.getOrigin().wc2renderX(x), model.getOrigin().wc2renderZ(z));
		} else {
			return null;
		}
	}
	
	
	@ScriptMethod(
			name = "addAttributeLayer", 
			description = "Adds a new attribute layer to the current CityEngine scene.", 
			returnDescription = "The added layer."
			)
	public static CEFunctionAttributeLayer addAttributeLayer(
			@ScriptArgument(
					name = "name", 
					description = "The name of the new attribute layer."
					) String name,
			@ScriptArgument(
					name = "texture", 
					description = "The texture to be used for the layer or null if no texture.",
					defaultValue = Value.NULL
					) String texture,
			@ScriptArgument(
					name = "heightmap", 
					description = "The height to be used for the layer or null if no heightmap.",
					defaultValue = Value.NULL
					) String heightmap,
			@ScriptArgument(
					name = "useGeoRef", 
					description = "If true, and the texture or heightmap contains georeference information, the layer will be positioned using the georeference data. If both contain georeference information the heightmap wins.",
					defaultValue = Value.FALSE
					) boolean useGeoRef)  {

		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null) {
			try {
				// Relocation is held off while the layer is built and added; the finally block
				// re-enables it and tries a relocation whether creation succeeded or failed.
				model.preventRelocate();
							
				CEFunctionAttributeLayer addedLayer = CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
				addedLayer.setLabel(name);
				
				// Four cases: no files gives a plain FunctionAttribute, texture only gives a
				// PixmapAttribute, and a heightmap with or without a texture gives a
				// HeightmapAttribute; each attribute is built with the new layer as its argument.
				if (texture == null && heightmap == null) {
					new FunctionAttribute(addedLayer);

				} else if (texture != null && heightmap == null) {
					// pixmap layer
					
					if (useGeoRef) {
						// The five-slot array receives the position read from the file metadata by
						// get2DPosition.
						double[] metaPos = new double[5];

						IFile textureIFile = CEProjectFolders.resolveFile(null, CEModelEditor.getCurrentCEEditor(), texture, true);
						// A missing file or unreadable metadata throws an ExecutionException,
						// which the catch below logs before the method returns null.
						if (textureIFile == null) throw new ExecutionException("File not found " + texture);
						GeographicFileMetaData textureMeta = getMetaDataAndParser(textureIFile);
						if (textureMeta == null) throw new ExecutionException("Unable to read " + texture);
						get2DPosition(textureMeta, metaPos);

						new PixmapAttribute(addedLayer, texture, metaPos);
					} else {
						new PixmapAttribute(addedLayer, texture);
					}
				} else {
					// heightmap layer
					if (texture == null) {
						// A missing texture is passed on as an empty string to the heightmap
						// attribute.
						texture = "";
					}
					
					if (useGeoRef) {
						double[] metaPos = new double[5];

						float[] heightMinMax = new float[2];
						IFile textureIFile = CEProjectFolders.resolveFile(null, CEModelEditor.getCurrentCEEditor(), texture, true);
						IFile heightmapIFile = CEProjectFolders.resolveFile(null, CEModelEditor.getCurrentCEEditor(), heightmap, true);
						
						if (heightmapIFile == null) throw new ExecutionException("File not found: " + heightmap);
						GeographicFileMetaData heightmapMeta = getMetaDataAndParser(heightmapIFile);
						if (heightmapMeta == null) throw new ExecutionException("Unable to read " + heightmap);
						// The heightmap's georeference is tried first; the texture's is consulted
						// only when the heightmap gives no projected position.
						boolean geo = get2DPosition(heightmapMeta, metaPos);
						// The height range comes from the heightmap's range_min and range_max
						// metadata, or the defaults, regardless of which file supplies the
						// position.
						heightMinMax = getHeightInterval(heightmapMeta);

						if (!geo) {
							GeographicFileMetaData textureMeta = getMetaDataAndParser(textureIFile);
							if (textureMeta != null) {
								double[] metaPosTexture = new double[5];
								if (get2DPosition(textureMeta, metaPosTexture)) {
									// With the texture's position, the heightmap range is run
									// through the texture's parser conversion, so both values end
									// up in the texture's height units.
									metaPos = metaPosTexture;
									heightMinMax[0] = textureMeta.metaDataParser.convertHeight(heightMinMax[0]);
									heightMinMax[1] = textureMeta.metaDataParser.convertHeight(heightMinMax[1]);
								}
							}
						}
					
						// The georeferenced heightmap uses the brightness-channel function code
						// and the computed height range.
						new HeightmapAttribute(addedLayer, texture, heightmap, metaPos, 
									HeightmapAttribute.getFunctionCode(FunctionEvaluation.Channel.BRIGHTNESS),
									new HeightmapAttribute.HeightRange(heightMinMax[0], heightMinMax[1]));
					} else {
						new HeightmapAttribute(addedLayer, texture, heightmap);
					}
				}			
				
				model.addLayer(addedLayer);
				// All change cores are flushed after the layer is added and before the layer is
				// returned to the script.
				ChangeCore.flushAllCores();

				return addedLayer;
				
			} catch (Throwable e) {
				// Any Throwable, including the ExecutionExceptions above, is printed and logged
				// and the script receives null instead of an exception.
				e.printStackTrace();
				Activator.getDefault().log.warning("Unable to addAttributeLayer " + e.getMessage());
			} finally {
				model.allowRelocate(false);
				model.tryRelocate(true);
			}
		}
		
		// Also reached when there is no current model.
		return null;
	}
	
	
	@ScriptMethod(
			name = "getAttributeLayerExtents", 
			description = "Returns the X-Z extents of an attribute layer.", 
			returnDescription = "List consisting of four values."
			)
	public static Collection<Double> getAttributeLayerExtents(
			@ScriptArgument(
					name = "layer", 
					description = "The attribute layer to get the extents from."
					) Object layer) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model == null || !(layer instanceof CEFunctionAttributeLayer)) {
			return null;
		} else {
			// The first four entries of the layer's world bounds are copied into a new list in the
			// order getBoundsWC holds them.
			double[] bounds = ((CEFunctionAttributeLayer)layer).getBoundsWC();
			Collection<Double> result = new ArrayList<Double>(4);
			result.add(bounds[0]);
			result.add(bounds[1]);
			result.add(bounds[2]);
			result.add(bounds[3]);
			return result;
		}
	}
	
	@ScriptMethod(
			name = "setAttributeLayerExtents", 
			description = "Returns the X-Z extents of an attribute layer.", 
			returnDescription = "List consisting of four values."
			)
	public static void setAttributeLayerExtents(
			@ScriptArgument(
					name = "layer", 
					description = "The attribute layer to set the extents to."
					) Object layer, 
			@ScriptArgument(
					name = "extents", 
					description = "An list of four floating point values."
					) double[] extents) throws ExecutionException {
		
		ScriptInterfaceCGA.requireScalar(layer, "layer");
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		if (model != null && layer instanceof CEFunctionAttributeLayer) {
			// The layer's own bounds array is reused, so entries past index 3 keep their values;
			// extents must hold at least four values or indexing throws
			// ArrayIndexOutOfBoundsException.
			double[] bounds = ((CEFunctionAttributeLayer)layer).getBoundsWC();
			bounds[0] = extents[0];
			bounds[1] = extents[1];
			bounds[2] = extents[2];
			bounds[3] = extents[3];
			((CEFunctionAttributeLayer)layer).setBoundsWC(bounds);
		}
	}
	
	@ScriptMethod(
			name = "resetTerrain", 
			description = "Returns the X-Z extents of an attribute layer."
			)
	public static void resetTerrain(
			@ScriptArgument(
					name = "shapes", 
					description = "(Optional) The shapes to under which to reset the terrain (if the appropriate Constraint is set).", 
					defaultValue = Value.NULL
					) Object shapes,
			@ScriptArgument(
					name = "settings", 
					description = "(Optional) The ResetTerrainSettings to apply. Omit to use default values.",
					defaultValue = Value.NULL
					) Object settingsObj) throws ExecutionException {		
		
		// Null shapes become an empty set before the algorithm runs.
		if (shapes == null) {
			shapes = Collections.EMPTY_SET;
		}
				
		// The command class, the algorithm class, the shapes and the settings object go to the
		// shared runner; null settings are handed on unchanged.
		ScriptInterface.runAlgo(ResetTerrainCommand.class, ResetTerrainAttributes.class, shapes, settingsObj);
	}


	@ScriptMethod(
			name = "alignTerrain", 
			description = "Aligns the terrain to the specified shapes."
			)
	public static void alignTerrain(
			@ScriptArgument(
					name = "shapes", 
					description = "The shapes to align the terrain to", 
					defaultValue = Value.NULL
					) Object shapes,
			@ScriptArgument(
					name = "settings", 
					description = "(Optional) The AlignTerrainSettings to apply. Omit to use default values.",
					defaultValue = Value.NULL
					) Object settingsObj) throws ExecutionException {		
					
		// Shapes are passed on as given, including null.
		ScriptInterface.runAlgo(AlignTerrainCommand.class, AlignTerrainAttributes.class, shapes, settingsObj);
	}
	
	


	/**
	 * Reads a file's metadata and, when it is georeferenced, a model is open and the resolved
	 * coordinate system is projected, a parser converting between file and scene coordinates. Any
	 * Exception in the outer block makes the result null; a Throwable while building the parser
	 * only leaves the parser null.
	 */
	private static GeographicFileMetaData getMetaDataAndParser(IFile file) {
		IMetaDataFrameSource source = null;
		Map<String, String> metaData = null;
		MetaDataParser metaDataParser = null;
		File meta_file = null;
		GeographicFileMetaData meta = null;
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		try{
			meta_file = WorkspaceResources.toFile(file);
			source = (IMetaDataFrameSource) FrameSourceSinkRegistry.newSource(meta_file);
			metaData = source.getMetadata();
			if (MetaDataParser.isGeoreferenced(metaData) && model != null ) {
				// The coordinate system is read from the file's metadata with the scene's as the
				// reference; when none is found, the scene system derived from it is used instead.
				CoordSys cs = MetaDataParser.getCS(meta_file, source.getMetadata(),
						model.getSceneCS());
				CoordSys sceneCS = null;
				try{
					sceneCS = model.getSceneCS(cs);
					if (cs == null) {
						cs = sceneCS;
					}
					// A non-projected coordinate system leaves the parser null, which later makes
					// get2DPosition fall back to the template bounds.
					if (cs.isPCS()) {
						metaDataParser = new MetaDataParser(metaData, cs, sceneCS);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					metaDataParser = null;
				}
			}
			// The bundle is built even without a parser, so callers can still use the raw metadata
			// and file.
			meta = new GeographicFileMetaData(metaData, metaDataParser, meta_file);
		}catch (Exception e) {}
		return meta;
	}
	
	/**
	 * Fills metaPos with the layer position and returns true only for georeferenced metadata with
	 * a projected coordinate system and a parser.
	 */
	private static boolean get2DPosition(GeographicFileMetaData meta, double[] metaPos) {
		boolean geo = false;
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (MetaDataParser.isGeoreferenced(meta.metaData) && model != null)  {
			// The coordinate system is resolved again here, falling back to the model's scene
			// coordinate system when none is found.
			CoordSys cs = MetaDataParser.getCS(meta.file, meta.metaData, model.getSceneCS());
			if (cs == null) {
				cs = model.getSceneCS();
			}
			if (cs.isPCS() && meta.metaDataParser != null) {
				// The parser writes the projected bounds into metaPos.
				meta.metaDataParser.setBounds(metaPos);
				geo = true;
			} else {
				// Only the first four template values are copied; the fifth slot keeps what it
				// had, 0.0 for a fresh array.
				System.arraycopy(FunctionAttribute.BOUNDS_TEMPLATE, 0, metaPos, 0, 4);
			}
		} else {
			// Non-georeferenced files are placed from the offX, offZ, sizeX and sizeZ metadata
			// keys, each read with the matching template entry as the fallback value.
			metaPos[0] = PixmapWizardPage.tryReadMetaDataDouble(meta.metaData, "offX", FunctionAttribute.BOUNDS_TEMPLATE[0]);
			metaPos[1] = PixmapWizardPage.tryReadMetaDataDouble(meta.metaData, "offZ", FunctionAttribute.BOUNDS_TEMPLATE[1]);
			metaPos[2] = PixmapWizardPage.tryReadMetaDataDouble(meta.metaData, "sizeX", FunctionAttribute.BOUNDS_TEMPLATE[2]);
			metaPos[3] = PixmapWizardPage.tryReadMetaDataDouble(meta.metaData, "sizeZ", FunctionAttribute.BOUNDS_TEMPLATE[3]);
		}
		// Any infinite or NaN entry is replaced by the template entry at the same index, so a NaN
		// sizeX becomes BOUNDS_TEMPLATE[2].
		for (int i = 0; i < metaPos.length; ++i) {
			if (Double.isInfinite(metaPos[i]) || Double.isNaN(metaPos[i])) {
				metaPos[i] = FunctionAttribute.BOUNDS_TEMPLATE[i];
			}
		}
		
		return geo;
	}
	
	/**
	 * Starts from the default min and max heights and overrides them only for georeferenced
	 * metadata; each bound is parsed on its own, so a bad range_max keeps a valid parsed
	 * range_min. For example range_min "12.5" gives 12.5f, then the parser's conversion if a
	 * parser exists.
	 */
	private static float[] getHeightInterval(GeographicFileMetaData meta) {
		float[] interval = new float[2];
		interval[0] = FunctionAttribute.DEFAULT_MIN_HEIGHT;
		interval[1] = FunctionAttribute.DEFAULT_MAX_HEIGHT;
		if (MetaDataParser.isGeoreferenced(meta.metaData)) {
			try {
				String s = meta.metaData.get("range_min");
				if (s != null) {
					interval[0] = Float.parseFloat(s);
					if (meta.metaDataParser != null) interval[0] = meta.metaDataParser.convertHeight(interval[0]);
				}
			} catch (NumberFormatException e) {}
			try {
				String s = meta.metaData.get("range_max");
				if (s != null) {
					interval[1] = Float.parseFloat(s);
					if (meta.metaDataParser != null) interval[1] = meta.metaDataParser.convertHeight(interval[1]);
				}
			} catch (NumberFormatException e) {}
		}
		return interval;
	}
	
	/**
	 * Bundles the metadata map, the optional parser and the file it came from, so the helpers
	 * above can reuse one read of a file.
	 */
	private static class GeographicFileMetaData
	{
		public Map<String, String> metaData;
		/**
		 * Null when the metadata is not georeferenced, no model was open, the coordinate system is
		 * not projected, or building the parser failed.
		 */
		public MetaDataParser metaDataParser;
		public File file;

		public GeographicFileMetaData(Map<String, String> metaData, MetaDataParser metaDataParser, File file)
		{
			this.metaData = metaData;
			this.metaDataParser = metaDataParser;
			this.file = file;
		}
	}
}
