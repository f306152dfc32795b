// Stand-in for the host's org.corebounce.ui.ResolutionUI: working replacement (two SWT spinners).
package org.corebounce.ui;

import org.corebounce.rcp.preferences.PluginPreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/** Resolution (u x v samples) input, limited to [min, max], starting at the given resolution. */
public class ResolutionUI
{
	private final int min, max;
	private final int[] resolution;
	private Spinner u, v;

	public ResolutionUI(int[] resolution, int min, int max)
	{
		this.min = min;
		this.max = max;
		this.resolution = new int[] { clamp(resolution[0]), clamp(resolution[1]) };
	}

	private int clamp(int x)
	{
		return Math.max(min, Math.min(max, x));
	}

	/** Creates the spinners (named prefix.u and prefix.v in their data) filling the rest of the parent's row. */
	public void createControl(Composite parent, String prefix)
	{
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout(3, false);
		l.marginWidth = l.marginHeight = 0;
		c.setLayout(l);
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, WizardUtilities.columns(parent) - 1), 1));
		u = spinner(c, resolution[0], prefix + ".u");
		new Label(c, SWT.NONE).setText("x");
		v = spinner(c, resolution[1], prefix + ".v");
	}

	private Spinner spinner(Composite c, int value, String name)
	{
		Spinner s = new Spinner(c, SWT.BORDER);
		s.setValues(value, min, max, 0, 1, 64);
		s.setData("name", name);
		return s;
	}

	public void addModifyListener(ModifyListener ml)
	{
		u.addModifyListener(ml);
		v.addModifyListener(ml);
	}

	public int getResolutionU()
	{
		return u == null || u.isDisposed() ? resolution[0] : u.getSelection();
	}

	public int getResolutionV()
	{
		return v == null || v.isDisposed() ? resolution[1] : v.getSelection();
	}

	public void storeStateToPreferences(PluginPreferences prefs, String prefix)
	{
		prefs.setValue(prefix + ".resolutionU", getResolutionU());
		prefs.setValue(prefix + ".resolutionV", getResolutionV());
	}
}
