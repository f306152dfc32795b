/*
 * Raster import wizard whose import page is a heightmap page.
 */
package com.talmetra.ceattribute.wizards;

public class HeightmapImportWizard extends CERasterImportWizard
{
   
    @Override
    protected PixmapWizardPage newImportPage()
    {
        return new HeightmapWizardPage(this);
    }

}
