// Stand-in for the host's org.corebounce.caf.ControlDecorations: working replacement (JFace field decorations).
package org.corebounce.caf;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/** Decorations of input controls: the browse button's text and error marks. */
public final class ControlDecorations
{
	/** Text of a browse button. */
	public static final String BROWSE = "Browse...";

	private static final String KEY = ControlDecorations.class.getName();

	/** Shows (message != null) or hides an error mark on the control. */
	public static void setError(Control control, String message)
	{
		if (control == null || control.isDisposed())
			return;
		ControlDecoration d = (ControlDecoration) control.getData(KEY);
		if (d == null)
		{
			if (message == null)
				return;
			d = new ControlDecoration(control, SWT.LEFT | SWT.TOP);
			d.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
			control.setData(KEY, d);
		}
		if (message == null)
			d.hide();
		else
		{
			d.setDescriptionText(message);
			d.show();
		}
	}
}
