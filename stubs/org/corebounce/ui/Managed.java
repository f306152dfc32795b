// Stand-in for the host's org.corebounce.ui.Managed: working replacement.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.ControlDecorations;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Reference to a widget that may be created later. Listeners added before creation are attached when the widget is set.
 * A verify listener does not veto typing: it checks the text after each change and marks the control with its message.
 */
public class Managed<T extends Widget>
{
	private T widget;
	private final List<SelectionListener> selectionListeners = new ArrayList<>();
	private final List<VerifyListener> verifiers = new ArrayList<>();

	public T get()
	{
		return widget;
	}

	public void set(T widget)
	{
		this.widget = widget;
		for (SelectionListener l : selectionListeners)
			attach(l);
		for (VerifyListener v : verifiers)
			attach(v);
	}

	public boolean isDisposed()
	{
		return widget == null || widget.isDisposed();
	}

	public void addSelectionListener(SelectionListener l)
	{
		selectionListeners.add(l);
		if (!isDisposed())
			attach(l);
	}

	public void addVerifyListener(VerifyListener v)
	{
		verifiers.add(v);
		if (!isDisposed())
			attach(v);
	}

	private void attach(SelectionListener l)
	{
		if (widget instanceof Button)
			((Button) widget).addSelectionListener(l);
		else if (widget instanceof Combo)
			((Combo) widget).addSelectionListener(l);
		else if (widget instanceof Text)
			((Text) widget).addSelectionListener(l);
		else
			throw new IllegalArgumentException("no selection on " + widget);
	}

	private void attach(VerifyListener v)
	{
		if (!(widget instanceof Control))
			return;
		Control c = (Control) widget;
		c.addListener(SWT.Modify, e -> ControlDecorations.setError(c, check(v, text(c))));
		ControlDecorations.setError(c, check(v, text(c)));
	}

	private static String text(Control c)
	{
		return c instanceof Text ? ((Text) c).getText() : c instanceof Combo ? ((Combo) c).getText() : "";
	}

	/** Runs a verify listener on a whole text (a hidden shell, disposed after, is the event's source). @return null if accepted, else its message */
	static String check(VerifyListener v, String text)
	{
		Shell source = new Shell(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault());
		Event ev = new Event();
		ev.widget = source;
		ev.display = source.getDisplay();
		ev.text = text;
		ev.start = 0;
		ev.end = 0;
		ev.doit = true;
		VerifyEvent e = new VerifyEvent(ev);
		try
		{
			v.verifyText(e);
		}
		finally
		{
			source.dispose();
		}
		return e.doit ? null : e.text != null && !e.text.equals(text) ? e.text : "invalid: " + text;
	}
}
