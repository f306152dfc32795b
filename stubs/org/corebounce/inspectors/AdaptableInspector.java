// Stand-in for the host's org.corebounce.inspectors.AdaptableInspector: working replacement (fields made by ObjectAdapterFactory).
package org.corebounce.inspectors;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.IAdaptableObject;
import org.eclipse.swt.widgets.Composite;

/** Inspector section showing input fields of an adaptable object. */
public class AdaptableInspector extends AbstractInspector<IAdaptableObject>
{
	@Override
	public void createPartControl(Inspector owner, Composite parent, InspectorInput<IAdaptableObject> input)
	{
		createInputFields(createComposite(parent), input.getObject(), c -> input.changed());
	}

	/** Makes the controls; by default one per field of the object. */
	protected void createInputFields(Composite parent, IAdaptableObject input, IControlCallback finishedCallback)
	{
		ObjectAdapterFactory.createInputFields(parent, input);
	}

	@Override
	public boolean isVisible()
	{
		return getInput() != null && getInput().getObject() != null;
	}
}
