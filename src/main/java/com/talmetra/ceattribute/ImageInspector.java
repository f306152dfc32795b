/*
 * Inspector panel for a function attribute layer that shows the Pixmap File and Image Sampling
 * fields of the layer's attribute in a composite. It is visible only when that attribute is a
 * PixmapAttribute but not a HeightmapAttribute. Disposing releases the composite, and isDisposed
 * returns true only once the composite exists and has been disposed.
 */
package com.talmetra.ceattribute;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.eclipse.swt.widgets.Composite;

public class ImageInspector extends AbstractInspector<CEFunctionAttributeLayer> {

	/**
	 * Names of the fields passed to the adapter factory to choose what the panel shows.
	 */
	private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(new String[] { "Pixmap File", "Image Sampling" }));

	private Composite content;

	@Override
	public void createPartControl(Inspector owner, Composite parent, InspectorInput<CEFunctionAttributeLayer> input) {
		content = createComposite(parent);
		final FunctionAttribute attr = input.getObject().getFunctionAttribute();
		ObjectAdapterFactory.createInputFieldsGreyText(content, attr, null, FIELDS);
	}

	@Override
	public void disposeInspectorAdapter() {
		if (content!= null)
			content.dispose();
	}

	@Override
	public boolean isDisposed() {
		if (content!= null && content.isDisposed())
			return true;
		return false;
	}

	@Override
	public void setFocus() {
		// Needs createPartControl to have run first, since content is only assigned there.
		content.setFocus();
	}

	@Override
	public boolean isVisible() {
		final FunctionAttribute attr = getInput().getObject().getFunctionAttribute();
		if ((attr instanceof PixmapAttribute) && !(attr instanceof HeightmapAttribute))
			return true;
		return false;
	}
}
