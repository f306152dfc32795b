/*
 * Base for wizard pages that each build one attribute for a function attribute layer. Each page
 * keeps its wizard as a JFace Wizard and starts out incomplete.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CEAttribute;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public abstract class LayerWizardPage extends WizardPage{

	protected Wizard			wizard;

	protected LayerWizardPage(final IWizard wizard, final String pageName, final String titleName, final ImageDescriptor imageDescriptor) {
		super(pageName, titleName, imageDescriptor);
		setWizard(wizard);
		// This cast requires a Wizard subclass; any other IWizard throws ClassCastException here.
		this.wizard = (Wizard) wizard;
		setPageComplete(false);
	}

	public abstract CEAttribute createAttribute(final CEFunctionAttributeLayer layer);
}
