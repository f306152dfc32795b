// Stand-in for the host's org.corebounce.inspectors.AbstractInspector: working replacement (SWT).
package org.corebounce.inspectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/** One section of the inspector view, shown for the objects it is visible for. */
public abstract class AbstractInspector<T>
{
	private InspectorInput<T> input;

	public InspectorInput<T> getInput()
	{
		return input;
	}

	void setInput(InspectorInput<T> input)
	{
		this.input = input;
	}

	public abstract void createPartControl(Inspector owner, Composite parent, InspectorInput<T> input);

	/** The host calls these three when it closes or focuses its view; the stand-in's inspector window does neither. */
	public void disposeInspectorAdapter()
	{
	}

	public boolean isDisposed()
	{
		return false;
	}

	public void setFocus()
	{
	}

	/** @return true if this section applies to the input */
	public abstract boolean isVisible();

	/** @return a composite filling the parent's width, laid out by createLayout() */
	protected Composite createComposite(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(createLayout());
		if (parent.getLayout() instanceof GridLayout)
			c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return c;
	}

	protected Layout createLayout()
	{
		return createDefaultLayout();
	}

	/** Three columns: label, input, extra. */
	public static GridLayout createDefaultLayout()
	{
		GridLayout l = new GridLayout(3, false);
		l.marginHeight = 4;
		l.verticalSpacing = 4;
		return l;
	}
}
