/*
 * Provides the inspector panel for layers whose function attribute is a HeightmapAttribute.
 * createPartControl registers this inspector as a listener on the input, builds a composite and
 * fills it with grey-text input fields. isVisible shows the panel only for heightmap attributes.
 * Every add, remove or change of inspected objects ends in objectsChanged, which calls updateAll
 * on the current attribute. Dispose, disposed-state and focus calls go to the composite and do
 * nothing before it exists.
 */
package com.talmetra.ceattribute;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.eclipse.swt.widgets.Composite;

public class TerrainInspector extends AbstractInspector<CEFunctionAttributeLayer> 
	implements IMultiObjectListener<CEFunctionAttributeLayer>
{
	/**
	 * Heightmap fields shown in the second group; a HashSet gives them no fixed order.
	 */
	private static final Set<String> FIELDS =
		new HashSet<String>(Arrays.asList(
			HeightmapAttribute.F_ENABLE_DELTA,
			HeightmapAttribute.F_HEIGHTMAP_SAMPLING,
			HeightmapAttribute.F_MIN_HEIGHT,
			HeightmapAttribute.F_MAX_HEIGHT));
	
	private Composite content;
	
	public void createPartControl(
		Inspector inspector,
		Composite parent,
		InspectorInput<CEFunctionAttributeLayer> input)
	{
		// Registered before the composite exists, so later object changes reach objectsChanged.
		getInput().addMultiObjectListener(this);
		content = createComposite(parent);
		FunctionAttribute model = 
			input.getObject().getFunctionAttribute();
		// The heightmap file field is created in its own call, ahead of the other fields.
		ObjectAdapterFactory.createInputFieldsGreyText(
			content,
			model,
			null,
			Collections.singleton(HeightmapAttribute.F_HEIGHTMAP_FILE));
		ObjectAdapterFactory.createInputFieldsGreyText(
			content,
			model,
			null,
			FIELDS);
	}
	
	public void disposeInspectorAdapter()
	{
		if (content != null) content.dispose();
	}
	
	public boolean isDisposed()
	{
		// Reports false before createPartControl has built the composite.
		if (content != null && content.isDisposed()) return true;
		return false;
	}
	
	public void setFocus()
	{
		if (content != null) content.setFocus();
	}
	
	public boolean isVisible()
	{
		return getInput().getObject().getFunctionAttribute() instanceof HeightmapAttribute;
	}

	public void objectsAdded(InspectorInput<CEFunctionAttributeLayer> input, Collection<? extends CEFunctionAttributeLayer> newObjects)
	{
		// Additions and removals are handled the same way as a plain change.
		objectsChanged(input);
	}
	public void objectsRemoved(InspectorInput<CEFunctionAttributeLayer> input, Collection<? extends CEFunctionAttributeLayer> oldObjects)
	{
		objectsChanged(input);
	}
	public void objectsChanged(InspectorInput<CEFunctionAttributeLayer> input)
	{
		input.getObject().getFunctionAttribute().updateAll();
	}
}
