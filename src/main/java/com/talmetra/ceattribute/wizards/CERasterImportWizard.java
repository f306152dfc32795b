/*
 * Serves as the abstract base for wizards that import a raster image as a function attribute
 * layer; subclasses supply the import page. The selection given to init drives the flow: it
 * decides whether a project-name page is added and required, and it may carry a terrain cursor. On
 * finish the wizard gets or creates a model and derives a layer name from the file. It then
 * rejects rasters whose own extent, or the resulting model extent, is too large, and adjusts the
 * model's origin and coordinate system. Last, it delegates to
 * AttributeLayerWizard.addAttributeLayer with the import page as the attribute source.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.I18N;
import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.script.IScriptableImportWizard;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public abstract class CERasterImportWizard extends Wizard implements IScriptableImportWizard, IAttributeLayerWizard
{
    /**
     * A file with this base name makes performFinish take the layer name from the heightmap's
     * texture path instead of the file name.
     */
    public static final String FLAT                 = "flat"; 
    public static final String FLAT_HEIGHTMAP_FILE  = FLAT + ".png";
    
    
    static final Log log = Activator.getDefault().log;

    protected PixmapWizardPage importPage;
    protected WizardNewProjectCreationPage namePage;

    /**
     * Set only by init; addPages, canFinish, performFinish and the selection getters read it, so
     * init must come before them.
     */
    private IStructuredSelection selection; // initiating selection
    private Collection<CELayer> layers = Collections.emptyList();

    public CERasterImportWizard()
    {
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages()
    {
        importPage = newImportPage();

        namePage = new WizardNewProjectCreationPage("NewProjectWizard");
        namePage.setTitle(I18N.PROJECT_FOLDER.value());
        namePage.setDescription(I18N.NAME_YOUR_NEW_AppName_APP_NAME_PROJECT.value("CityEngine"));


        namePage.setImageDescriptor(ImageRegistry.getPluginImageDescriptor(com.talmetra.ceui.Activator.ID, "/icons/CE-file-CEProject-large.svg"));

        addPage(importPage);
        
        // The name page is added only when no scenes folder is found and the import is not a
        // drag-and-drop; canFinish tests the same condition.
        if (!hasSceneFolder() && !isDragNDrop())
            addPage(namePage);
    }

    private boolean isDragNDrop()
    {
        // A drag-and-drop is recognised when the selection contains a Vector3D terrain cursor and
        // a scene editor is currently open.
        if (getTerrainCursor() != null)
        {
            CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
            if (editor != null)
            {
                return true;
            }
        }

        return false;
    }

    protected abstract PixmapWizardPage newImportPage();

    @Override
    public boolean canFinish()
    {
        if (!hasSceneFolder() && !isDragNDrop())
        {
            // Guards the case where addPages has not created the name page; without it the project
            // name cannot be read.
            if (namePage == null)
                return false;
    
            if ((namePage.getProjectName() == null) || (namePage.getProjectName().length() <= 0))
                return false;
        }

        return true;
    }

    @Override
    public final boolean needsProgressMonitor()
    {
        return false;
    }

    @Override
    public boolean performFinish()
    {
        // A null model means no target scene could be found or created; returning false keeps the
        // wizard open.
        final CEModel model = CELayerImportWizard.getOrCreateModel(getContainer(), selection, namePage, new CERasterParams(importPage.getFile()));
        if (model == null)
            return false;
        
        // For example, an imported file dem.png yields the layer name dem.
        String newLayerName = TextUtilities.stripFileExtension(importPage.getFile().getName());
        
        if (importPage instanceof HeightmapWizardPage &&
            FLAT.equals(newLayerName))
        {
            // For example, an imported flat.png with the texture path textures/ortho.jpg yields
            // the layer name ortho.
            newLayerName = TextUtilities.getFileNameWithoutExtension(((HeightmapWizardPage) importPage).getTexturePath());
        }
        
        // Index 0 holds the translation and index 1 the scale; the box below spans from the
        // translation to the translation plus the scale.
        Vector3Df[] res = CEFunctionAttributeLayer.transScaleFromBounds(C3DOrigin.ZERO, importPage.bounds, 0);
        
        Vector3Df trans = res[0];
        Vector3Df scale = res[1];
        
        C3DBoundingBox bbox = new C3DBoundingBox();
        
        bbox.add(trans.x(), trans.y(), trans.z());
        bbox.add (trans.x()+scale.x(), trans.y()+scale.y(), trans.z()+scale.z());
        
        // The first check covers the raster's extent alone; the second, below, covers the model's
        // extent once the raster is added.
        if (C3DOrigin.isBBoxTooLarge(bbox))
        {
            CEAbstractLayerImporter.warnForImportFailure(CEAbstractLayerImporter.WOBBLE_MSG_SCENE_TOO_LARGE);
            return false;
        }
        
        C3DBoundingBox newModelBBox = CEAbstractLayerImporter.computeNewModelBBox(model, Vector3D.ZERO, bbox);
        // A null combined box skips the second size check; adjustOrigin still receives it as is.
        if (newModelBBox != null)
        {
            if (C3DOrigin.isBBoxTooLarge(newModelBBox))
            {
                // The warning text depends on whether the import page supplies a coordinate
                // system.
                CEAbstractLayerImporter.warnForImportFailure(importPage.getCoordSys() == null ? 
                        CEAbstractLayerImporter.WOBBLE_MSG : CEAbstractLayerImporter.WOBBLE_MSG_GEOREF);
                return false;
            }
        }

        CEAbstractLayerImporter.adjustOrigin(model, newModelBBox);
        CEAbstractLayerImporter.setCS(model, importPage.getCoordSys());
                       
        // The layer name is the page title, a space and the derived name, e.g. a page titled T and
        // a file dem.png give "T dem".
        AttributeLayerWizard.addAttributeLayer(model, importPage.getTitle() + ' ' +  newLayerName, importPage);
        
        // Reaching this point always reports success; addAttributeLayer's return value is not
        // checked.
        return true;
    }

    private boolean hasSceneFolder()
    {
        // Each selected resource counts when its project has a scenes folder; the first match ends
        // the search.
        for (Object element : SelectionUtilities.elements(selection))
        {
            if (element instanceof IResource)
            {
                final IResource resource = (IResource)element;
                if (CEFolder.SCENES.getFolder(resource.getProject(), true) != null)
                    return true;
            }
        }
        
        // otherwise fall back to the scenes folder of the current editor, if present
        if (CEProjectFolders.getContainer(CEFolder.SCENES, CEModelEditor.getCurrentCEEditor(), false) != null)
            return true;
        
        return false;
    }

    @Override
    public final void init(IWorkbench workbench, IStructuredSelection selection)
    {
        this.selection = selection;
    }

    public final ISelection getSelection()
    {
        return selection;
    }

    /**
     * Prefers a workspace IFile in the selection; otherwise maps the first java.io.File to
     * workspace files and takes the first one, returning null if neither exists.
     */
    public final IFile getSelectedFile() {
        IFile ifile = SelectionUtilities.firstElement(selection, IFile.class);

        if (ifile == null) {
            File file = SelectionUtilities.firstElement(selection, File.class);
            if (null != file) {
                IFile[] iFiles = WorkspaceResources.toIFile(file);
                if (iFiles.length > 0) {
                    ifile = iFiles[0];
                }
            }
        }

        return ifile;
    }

    /**
     * Returns the terrain cursor position contained in the selection, or null if there is none.
     */
    public Vector3D getTerrainCursor()
    {
        for (Object element : SelectionUtilities.elements(selection))
        {
            if (element instanceof Vector3D)
                return (Vector3D) element;
        }
        
        return null;
    }

    @Override
    public final Collection<?> getResult()
    {
        return layers;
    }

    public boolean canHandle(String fileName)
    {
        // The extension is lower-cased before comparison, so "Map.PNG" is tested as "png"; a name
        // with no extension is rejected immediately.
        String ext = TextUtilities.getFileExtensionWithoutDot(fileName).toLowerCase();
        
        if (ext.isEmpty())
            return false;
        
        for (String pixmapExt : StillFrameSource.getPixmapExtensions())
            if (ext.equals(pixmapExt))
                return true;
        
        return false;
    }
    
    

}
