/*
 * Texture version of the pixmap import page. It passes its name, title and icon to the base page,
 * adds adapter-generated input fields, and preselects the file chosen in a CERasterImportWizard.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.swt.widgets.Composite;

public class TextureWizardPage extends PixmapWizardPage {

	protected TextureWizardPage(IAttributeLayerWizard wizard) {
		super(
				wizard, 
				"texture",
				I18N.TEXTURE.value(),
				ImageRegistry.getPluginImageDescriptor(Activator.ID,IImageKeys.TEXTURE));
	}
	

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		ObjectAdapterFactory.createInputFields((Composite)getControl(), this);

		if(getWizard() instanceof CERasterImportWizard) {
			setSelection(((CERasterImportWizard)getWizard()).getSelectedFile());
		}
		
		// Revalidates once the extra fields and the preselected file are in place.
		dialogChanged();
	}
}
