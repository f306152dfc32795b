/*
 * A raster import wizard that uses a texture page for import.
 */
package com.talmetra.ceattribute.wizards;

public class TextureImportWizard extends CERasterImportWizard {

	@Override
	protected PixmapWizardPage newImportPage() {
		return new TextureWizardPage(this);
	}
}
