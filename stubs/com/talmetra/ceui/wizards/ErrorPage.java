// Stand-in for the host's com.talmetra.ceui.wizards.ErrorPage: working replacement (a wizard page that only shows why the wizard cannot run).
package com.talmetra.ceui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** Shows the message as the page's error and text; never complete, so the wizard cannot finish. */
public class ErrorPage extends WizardPage
{
	private final String message;

	public ErrorPage(String message)
	{
		super("error");
		this.message = message;
		setTitle("Error");
		setErrorMessage(message);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FillLayout());
		new Label(c, SWT.WRAP).setText(message);
		setControl(c);
	}
}
