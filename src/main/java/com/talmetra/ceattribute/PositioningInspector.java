/*
 * Lays out the positioning inspector: a bounds row and an Elevation Offset text field in a
 * five-column grid with an 8-pixel left margin, with the left indent removed from the offset field
 * and from one neighbouring control.
 */
package com.talmetra.ceattribute;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.AdaptableInspector;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class PositioningInspector extends AdaptableInspector
{
    protected void createInputFields(Composite parent, IAdaptableObject input, IControlCallback finishedCallback)
    {
        // bounds
        ObjectAdapterFactory.createBoundsUI(parent, "Bounds", input, ObjectAdapterFactory.TEXT_STYLE.GREY_BCKGRD_NO_BORDER); //$NON-NLS-1$
        // elevation offset
        Control elevationOffsetUI = ObjectAdapterFactory.createText(parent, "Elevation Offset", input, 5, 110, null, ObjectAdapterFactory.BOOLEAN_WIDGET.COMBO, ObjectAdapterFactory.TEXT_STYLE.GREY_BCKGRD_NO_BORDER); //$NON-NLS-1$
        ((GridData) elevationOffsetUI.getLayoutData()).horizontalIndent = 0;
        Control[] kids = parent.getChildren();
        // Relies on creation order: the second-to-last child of parent is the control this code
        // removes the indent from, so adding widgets after createText changes which control is
        // hit.
        Control zinput = kids[kids.length - 2];
        ((GridData) zinput.getLayoutData()).horizontalIndent = 0;
    }

    protected Layout createLayout()
    {
        GridLayout layout = AbstractInspector.createDefaultLayout();
        layout.marginLeft = 8;
        layout.numColumns = 5;
        return layout;
    }
}
