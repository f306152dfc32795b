// Stand-in for the host's org.corebounce.ui.CBTableConfigurer: working replacement.
package org.corebounce.ui;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class CBTableConfigurer
{
	/** Lays out again the shelf (the outermost scrolled composite, else the shell) holding the control, so its size follows the content. */
	public static void findAndAdjustPShelf(Composite content)
	{
		Composite shelf = content;
		for (Composite c = content; c != null && !(c instanceof Shell); c = c.getParent())
			if (c instanceof ScrolledComposite)
				shelf = c;
		if (shelf == content && content.getShell() != null)
			shelf = content.getShell();
		if (shelf instanceof ScrolledComposite && ((ScrolledComposite) shelf).getContent() != null)
		{
			ScrolledComposite sc = (ScrolledComposite) shelf;
			sc.setMinSize(sc.getContent().computeSize(-1, -1));
		}
		shelf.layout(true, true);
	}
}
