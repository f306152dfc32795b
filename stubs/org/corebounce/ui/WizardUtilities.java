// Stand-in for the host's org.corebounce.ui.WizardUtilities: working replacement (SWT rows, page status).
package org.corebounce.ui;

import org.corebounce.caf.ControlDecorations;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Rows of wizard pages (label, input, button) and the page's message and completion. */
public final class WizardUtilities
{
	public static int columns(Composite c)
	{
		return c.getLayout() instanceof GridLayout ? ((GridLayout) c.getLayout()).numColumns : 1;
	}

	/** Label and a text filling the rest of the row. */
	public static void setupWizardRow(Composite parent, String label, Managed<Text> text, ModifyListener ml)
	{
		new Label(parent, SWT.NONE).setText(label);
		Text t = new Text(parent, SWT.BORDER | SWT.SINGLE);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, columns(parent) - 1), 1));
		text.set(t);
		t.addModifyListener(ml);
	}

	/** Label, text and a button filling the row. */
	public static void setupWizardRow(Composite parent, String label, Managed<Text> text, ModifyListener ml, Managed<Button> button,
		String buttonText, SelectionListener sl)
	{
		setupWizardRow(parent, label, text, ml, button, buttonText, sl, columns(parent));
	}

	/**
	 * Label, text and a button in the given number of columns; with fewer than three the label takes a row of its own
	 * (e.g. beside a preview image occupying the first column).
	 */
	public static void setupWizardRow(Composite parent, String label, Managed<Text> text, ModifyListener ml, Managed<Button> button,
		String buttonText, SelectionListener sl, int columns)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(label);
		if (columns < 3)
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
		Text t = new Text(parent, SWT.BORDER | SWT.SINGLE);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, (columns < 3 ? columns : columns - 1) - 1), 1));
		text.set(t);
		t.addModifyListener(ml);
		Button b = new Button(parent, SWT.PUSH);
		b.setText(buttonText == null ? ControlDecorations.BROWSE : buttonText);
		button.set(b);
		button.addSelectionListener(sl);
	}

	/** Label and a read-only combo with the items. */
	public static void setupWizardComboRow(Composite parent, String label, Managed<Combo> combo, ModifyListener ml, String[] items)
	{
		new Label(parent, SWT.NONE).setText(label);
		Combo c = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		c.setItems(items);
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, columns(parent) - 1), 1));
		combo.set(c);
		c.addModifyListener(ml);
	}

	private static String message(String name, String message)
	{
		if (name == null || name.isEmpty())
			return message;
		return Character.isLowerCase(message.charAt(0)) ? name + " " + message : name + ": " + message;
	}

	/** Runs the verifiers on the value; the first failing one sets the page's error message. @return true if all pass */
	public static boolean validatorCheck(DialogPage page, String name, String value, VerifyListener... verifiers)
	{
		for (VerifyListener v : verifiers)
		{
			String m = Managed.check(v, value == null ? "" : value);
			if (m != null)
			{
				page.setErrorMessage(message(name, m));
				return false;
			}
		}
		return true;
	}

	/** Runs the validators on the value; the first failing one sets the page's error message. @return true if all pass */
	@SafeVarargs
	public static <T> boolean validatorCheck(DialogPage page, String name, T value, IValidator<T>... validators)
	{
		for (IValidator<T> v : validators)
		{
			String m = v.isValid(value);
			if (m != null)
			{
				page.setErrorMessage(message(name, m));
				return false;
			}
		}
		return true;
	}

	/** @return true if one of the group's buttons is selected, else sets the message */
	public static boolean oneSelectedCheck(DialogPage page, Composite group, String message)
	{
		for (Control c : group.getChildren())
			if (c instanceof Button && ((Button) c).getSelection())
				return true;
		page.setErrorMessage(message);
		return false;
	}

	/** The page is complete when every check passed; then its error message is cleared. */
	public static void updateStatus(WizardPage page, boolean[] status)
	{
		boolean ok = true;
		for (boolean s : status)
			ok &= s;
		if (ok)
			page.setErrorMessage(null);
		page.setPageComplete(ok);
	}

	/** Shows the message as error (null: none) and completes the page when there is none. */
	public static void updateStatus(WizardPage page, String message)
	{
		page.setErrorMessage(message);
		page.setPageComplete(message == null);
	}

	/** Wizard dialog a script can drive: buttons pressed and enabled from outside. */
	public static class ScriptWizardDialog extends WizardDialog
	{
		public ScriptWizardDialog(IWizard wizard)
		{
			super(Display.getCurrent() == null ? null : Display.getCurrent().getActiveShell(), wizard);
		}

		@Override
		public void buttonPressed(int buttonId)
		{
			super.buttonPressed(buttonId);
		}

		public void enableButton(int buttonId, boolean enabled)
		{
			Button b = getButton(buttonId);
			if (b != null)
				b.setEnabled(enabled);
		}
	}
}
