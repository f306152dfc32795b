// Stand-in for the host's com.talmetra.ceui.wizards.ExportSettingsPage: plain (an export format's settings page).
package com.talmetra.ceui.wizards;

import org.eclipse.jface.wizard.WizardPage;

public abstract class ExportSettingsPage extends WizardPage
{
	protected ExportSettingsPage(String pageName)
	{
		super(pageName);
	}
}
