// Stand-in for the host's org.corebounce.inspectors.Inspector: working replacement (a composite holding inspector sections).
package org.corebounce.inspectors;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** The inspector view: shows sections for an object, each section only where it is visible. */
public class Inspector
{
	private final Composite parent;

	public Inspector(Composite parent)
	{
		this.parent = new Composite(parent, SWT.NONE);
		this.parent.setLayout(new GridLayout(1, false));
	}

	/**
	 * Gives the section the object as input and, if it is visible for it, creates its controls.
	 * @return the input (null if the section is not visible for the object)
	 */
	public <T> InspectorInput<T> show(AbstractInspector<T> section, T object)
	{
		InspectorInput<T> input = new InspectorInput<>(Collections.singletonList(object));
		section.setInput(input);
		if (!section.isVisible())
			return null;
		TabbedInspector.block(true);
		try
		{
			section.createPartControl(this, parent, input);
		}
		finally
		{
			TabbedInspector.block(false);
		}
		parent.layout(true, true);
		return input;
	}
}
