// Stand-in for the host's org.corebounce.ui.SWTUtilities: working replacement.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Color;

public final class SWTUtilities
{
	/** Grey of 90% and 70% brightness. */
	public static final Color GRAY90 = new Color(230, 230, 230);
	public static final Color GRAY70 = new Color(179, 179, 179);
}
