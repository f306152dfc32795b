// Stand-in for the host's org.corebounce.adapters.IControlCallback: working replacement.
package org.corebounce.adapters;

import org.eclipse.swt.widgets.Control;

/** Told when an input control has committed an edit. */
public interface IControlCallback
{
	void finished(Control control);
}
