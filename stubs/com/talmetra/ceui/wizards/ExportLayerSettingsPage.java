// Stand-in for the host's com.talmetra.ceui.wizards.ExportLayerSettingsPage: plain (an export's per-layer settings page).
package com.talmetra.ceui.wizards;

import org.eclipse.jface.wizard.WizardPage;

public abstract class ExportLayerSettingsPage extends WizardPage
{
	protected ExportLayerSettingsPage(String pageName)
	{
		super(pageName);
	}

	/** Checks the page's settings, telling problems as the page's error message. */
	public abstract void validate();
}
