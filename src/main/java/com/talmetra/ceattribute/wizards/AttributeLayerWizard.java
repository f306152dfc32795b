/*
 * Creates a function attribute layer in a given model through a wizard. A single first page picks
 * the layer kind and name, and the follow-up page it selects both decides whether the wizard can
 * finish and fills in the attribute. performFinish passes the name and that follow-up page to the
 * static addAttributeLayer, which the raster import wizard also calls directly. The optional
 * source row is only stored here and handed to pages through getRow.
 */
package com.talmetra.ceattribute.wizards;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.LayerOperations;
import com.talmetra.ceui.commands.FrameLayerCommand;
import com.talmetra.ceui.editors.CEModelEditor;

import java.util.Collections;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class AttributeLayerWizard extends Wizard implements INewWizard, IAttributeLayerWizard
{
    static final Log log = Activator.getDefault().log;

    private final CEModel model;
    private final IAttributeSourceRow row; // may be null
   
    /**
     * Set in addPages; canFinish, performFinish and getLayerName all dereference it, so they need
     * addPages to have run first.
     */
    AttributeLayerWizardPage layerPage;

    public AttributeLayerWizard(CEModel model, IAttributeSourceRow row)
    {
        this.model = model;
        this.row = row;
    }
    
    @Override
    public void addPages()
    {
        addPage(layerPage = new AttributeLayerWizardPage());
    }
    
    @Override
    public boolean canFinish()
    {
        // Both the first page and the follow-up page it chose must be complete; until a layer type
        // is picked getNextPage returns null, so the wizard cannot finish.
        if (layerPage.isPageComplete() && layerPage.getNextPage() != null && layerPage.getNextPage().isPageComplete())
            return true;
        return false;
    }
    
    @Override
    public boolean performFinish()
    {
        return addAttributeLayer(model, layerPage.getLayerName(), layerPage.getLayerPage());
    }
    
    /**
     * Always returns true when it returns at all; an exception from the page or the layer
     * operation propagates after relocation has been allowed again by the finally block.
     */
    public static boolean addAttributeLayer(CEModel model, String newLayerName, LayerWizardPage page)
    {
   
        try{
            // Relocation stays blocked for the whole creation and is re-enabled in the finally
            // block, even when a step throws.
            model.preventRelocate();

            final CEFunctionAttributeLayer attrLayer = CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
            attrLayer.setLabel(newLayerName);

            // The page attaches its attribute before the layer is committed to the model, so the
            // commit already includes it.
            page.createAttribute(attrLayer);
            
            LayerOperations.addLayer
            (
                    OperationManager.OP.COMMIT,
                    model,
                    new LayerOperations.NewState(model, attrLayer)
            );
           
            {
                CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
                if (editor != null)
                {
                    // Only with an open editor does the new layer take the editor's selected
                    // variant and open for editing; without one it is added with no variant set
                    // here.
                    attrLayer.setVariant(editor.getSelectedVariant().getExclusiveValue());
                    editor.editEntry(attrLayer);
                }
            }
             
            FrameLayerCommand.frameAsync(Collections.<CELayer> singletonList(attrLayer));
             
        }
        finally{
            model.allowRelocate(true);
        }
        return true;
    }
    
    @Override
    public boolean needsPreviousAndNextButtons()
    {
        return true;
    }
    
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        // we can initialize things based on the current selection here..
    }

    public String getLayerName()
    {
        return layerPage.getLayerName();
    }

    public IAttributeSourceRow getRow()
    {
        return row;
    }
}
