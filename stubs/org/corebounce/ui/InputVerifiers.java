// Stand-in for the host's org.corebounce.ui.InputVerifiers: working replacement.
package org.corebounce.ui;

import org.eclipse.swt.events.VerifyListener;

/** Verify listeners for text input. A failed check sets doit = false and text = its message. */
public final class InputVerifiers
{
	public static VerifyListener nonEmpty(String message)
	{
		return e -> {
			if (e.text == null || e.text.trim().isEmpty())
			{
				e.doit = false;
				e.text = message;
			}
		};
	}
}
