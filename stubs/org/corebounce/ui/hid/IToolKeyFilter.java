// Stand-in for the host's org.corebounce.ui.hid.IToolKeyFilter: working replacement (key events offered to the active tool).
package org.corebounce.ui.hid;

import org.eclipse.swt.events.KeyEvent;

public interface IToolKeyFilter
{
	/** True when the tool consumed the key. */
	boolean filterKeyEvent(KeyEvent e);
}
