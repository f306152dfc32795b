/*
 * Marker type for attribute layer wizards; it adds nothing to IWizard.
 */
package com.talmetra.ceattribute.wizards;

import org.eclipse.jface.wizard.IWizard;

public interface IAttributeLayerWizard extends IWizard{
}
