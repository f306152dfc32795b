// Stand-in for the host's org.corebounce.ui.DefaultSelectionListener: working replacement.
package org.corebounce.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/** Selection listener whose default selection (e.g. Enter, double click) counts as a selection. */
public abstract class DefaultSelectionListener implements SelectionListener
{
	@Override
	public void widgetSelected(SelectionEvent e)
	{}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}
}
