// Stand-in for the host's org.corebounce.ui.ResourceInputVerifiers: working replacement.
package org.corebounce.ui;

import org.eclipse.swt.events.VerifyListener;

/** Verify listeners for resource paths. A failed check sets doit = false and text = its message. */
public final class ResourceInputVerifiers
{
	/** Accepts paths ending in one of the extensions (case ignored). */
	public static VerifyListener validFileExtensions(String[] extensions)
	{
		return e -> {
			String t = e.text == null ? "" : e.text.trim();
			int dot = t.lastIndexOf('.');
			String ext = dot < 0 || dot < t.lastIndexOf('/') ? "" : t.substring(dot + 1);
			for (String x : extensions)
				if (x.equalsIgnoreCase(ext))
					return;
			e.doit = false;
			e.text = "File extension must be one of: " + String.join(", ", extensions);
		};
	}
}
