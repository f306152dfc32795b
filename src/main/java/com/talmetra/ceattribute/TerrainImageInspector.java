package com.talmetra.ceattribute;

import java.util.Collections;
import java.util.stream.Stream;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.preview.DeferredLoader;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.Version;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Shows an image toolbar with one radio item per texture slot, plus the attribute fields, for
 * heightmap attributes only. Any other attribute gets an empty composite.
 */
public class TerrainImageInspector extends AbstractInspector<CEFunctionAttributeLayer>
{
    private Composite content;

    private ToolBar toolbar;

    private HeightmapAttribute heightmapAttribute;

    /**
     * Indexed by texture slot. Each entry is paired with the toolbar item of the same index.
     */
    private DeferredLoader[] loaders = new DeferredLoader[HeightmapAttribute.MAX_TEXTURES];

    private IUpdater updater;

    private Image emptyImage;

    public void createPartControl(final Inspector inspector, Composite parent, InspectorInput<CEFunctionAttributeLayer> input)
    {
        // standard inspector stuff
        content = createComposite(parent);

        // only heightmap attributes get the image preview and the attribute inspector
        HeightmapAttribute attrib = null;
        FunctionAttribute fa = input.getObject().getFunctionAttribute();
        // On this early return heightmapAttribute and updater stay null, and disposal checks for
        // that.
        if (fa != null && fa instanceof HeightmapAttribute)
            attrib = (HeightmapAttribute) fa;
        else
            return;
        heightmapAttribute = attrib;

        // bind string adapter to the text field
        final StringAdapter field = (StringAdapter) heightmapAttribute.getFieldInfo(HeightmapAttribute.F_TEXTURE_FILE).getAdapter();

        // bind image preview toolbar/filename charm ---------------------------------------------------------------------
        createPreviewToolbar();

        // On a change to the texture file field, only the currently selected slot is reloaded. A
        // file that does not exist is passed as null so the slot shows the empty image.
        updater = new IUpdater()
        {
            public void redraw(AbstractAdapter a)
            {
                int index = heightmapAttribute.getSelectedTextureIndex();
                IFile file = heightmapAttribute.getTextureFile(index);
                if (file != null && !file.exists())
                    file = null;
                loaders[index].setResource(file);
            }

        };
        field.register(updater);

        // the inspector stuff
        ObjectAdapterFactory.createInputFieldsGreyText(content, attrib, null, Collections.singleton(HeightmapAttribute.F_TEXTURE_FILE));
    }

    private void createPreviewToolbar()
    {
        // Active IMAGE label
        Label lblActiveImage = new Label(content, SWT.NONE);
        lblActiveImage.setText(I18N.ACTIVE_IMAGE.value());
        GridData gd_lblActiveImage = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_lblActiveImage.horizontalIndent = 8;
        lblActiveImage.setLayoutData(gd_lblActiveImage);

        // Toolbar
        toolbar = new ToolBar(content, SWT.HORIZONTAL);
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        // A 72x72 placeholder is used until the first real image defines the item size.
        createEmptyImage(new Rectangle(0,0,72,72));
        addToolbarItems();
    }

    private void addToolbarItems()
    {
        for (int i = 0; i < HeightmapAttribute.MAX_TEXTURES; i++) // one toolbar item per texture slot
        {
            ToolItem item = new ToolItem(toolbar, SWT.RADIO);

            // Default selection must happen before tool listener is added
            if (i == heightmapAttribute.getSelectedTextureIndex())
                item.setSelection(true);

            // prepare the loader for the texture of this slot
            loaders[i] = new DeferredLoader(item, heightmapAttribute.getTextureFile(i))
            {
                // The first real image decides the size of the placeholder. If every item was
                // still empty, the placeholders are resized to match that image.
                @Override
                protected void setImage(Image image)
                {
                    // check all items for the empty image (only done for initial display by creating a new 'real image')
                    boolean allEmpty = Stream.of(toolbar.getItems()).allMatch(item -> item.getImage() == emptyImage);
                    // just set the image on this item regardless (the first time this is done it will be an identical/empty image)
                    super.setImage(image == null ? emptyImage : image);
                    // if all items were empty and the new image is != null recreate the empty image to be the same as the new size, assigning it to each
                    if (allEmpty && image != null)
                        resizeToolBarItems(image.getBounds());
                }
            };

            final int iFinal = i;
            item.addSelectionListener(new DefaultSelectionListener()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // Radio items fire for both the deselected and the newly selected item, so
                    // only the selected one acts.
                    if (item.getSelection())
                    {
                        heightmapAttribute.setSelectedTextureIndex(iFinal);
                        // if no texture assigned - open the file browser automatically
                        if (heightmapAttribute.getTextureFile() == null)
                            openFileDialog();
                    }
                }
            });

        }

    }

    private void resizeToolBarItems(Rectangle rectangle)
    {
        // Rebuilds only when the size actually differs, so later images of other sizes do not
        // trigger it again.
        if (emptyImage == null || !emptyImage.getBounds().equals(rectangle))
        {
            Image previousEmptyImage = emptyImage;
            createEmptyImage(rectangle);
            
            // on Windows all toolbar items are recreated
            if(Version.getOS() == Version.OS.WINDOWS)
            {
                // On Windows the items are disposed and recreated, which replaces every loader and
                // restarts its loading.
                for(ToolItem item : toolbar.getItems())
                    item.dispose();   
                addToolbarItems();
            }
            else
            {
                // now 'previousEmptyImage' isn't used anymore, reset broken ToolItems to new image
                for (ToolItem item : toolbar.getItems())
                    if(item.getImage() == previousEmptyImage)
                        item.setImage(emptyImage);
            }
            // Needed because a new item size does not relayout the surrounding content by itself.
            CBTableConfigurer.findAndAdjustPShelf(content); // triggers content relayout
        }
    }

    /**
     * Items are detached before disposal so that none keeps a disposed image. Items without an
     * image then receive the new one.
     */
    private void createEmptyImage(Rectangle rectangle)
    {
        if(emptyImage != null)
        {
            // set all toolitems referencing emptyImage to null so we can dispose it
            for (ToolItem item : toolbar.getItems())
                if (item.getImage() == emptyImage)
                    item.setImage(null);
            emptyImage.dispose();
        }
        
        // create a new 'empty' placeholder
        emptyImage = new Image(content.getDisplay(), rectangle.width, rectangle.height);
        GC gc = new GC(emptyImage);
        gc.setBackground(SWTUtilities.GRAY90);
        gc.fillRectangle(rectangle);
        gc.setForeground(SWTUtilities.GRAY70);
        // Subtracting 1 keeps the border inside the image: for 72 wide it runs from 0 to 71.
        gc.drawRectangle(rectangle.x, rectangle.y, rectangle.width - 1, rectangle.height - 1);
        gc.dispose();
        
        // now set all toolitems that currently have no image to the newly created empty image                
        for (ToolItem item : toolbar.getItems())
            if(item.getImage() == null)
                item.setImage(emptyImage);
    }

    private void openFileDialog()
    {
        IResource startContainer = heightmapAttribute.getTextureFile();
        // Starts in the folder of the current texture, or in the default container when there is
        // none or it no longer exists.
        if (startContainer == null || !startContainer.exists())
            startContainer = heightmapAttribute.defaultContainer();

        FieldInfo fieldInfo = heightmapAttribute.getFieldInfo(HeightmapAttribute.F_TEXTURE_FILE);
        WorkspaceFileDialog fd = new WorkspaceFileDialog(content.getShell(), SWT.SINGLE, I18N.SELECT_TEXTURE_IMAGE.value(),
                WorkspaceResources.getWorkspaceRoot(), startContainer, (String[]) fieldInfo.get(Flags.Flag.WS_FILE));
        if (fd.open() == IDialogConstants.OK_ID)
        {
            IResource f = (IResource) fd.getSingleResult();
            // An empty result clears the texture by setting an empty filename.
            String filename = f == null ? "" : heightmapAttribute.toString(f); //$NON-NLS-1$

            heightmapAttribute.setTexture(filename);
        }
    }

    public void disposeInspectorAdapter()
    {
        if (content != null)
            content.dispose();
        // Unregisters so that later field changes do not reach the loaders of a disposed
        // inspector.
        if (heightmapAttribute != null)
            heightmapAttribute.getFieldInfo(HeightmapAttribute.F_TEXTURE_FILE).getAdapter().unregister(updater);
        if (emptyImage != null)
            emptyImage.dispose();
    }

    public boolean isDisposed()
    {
        if (content != null && content.isDisposed())
            return true;
        return false;
    }

    public void setFocus()
    {
        if (content != null)
            content.setFocus();
    }

    public boolean isVisible()
    {
        if (getInput().getObject().getFunctionAttribute() instanceof HeightmapAttribute)
            return true;
        return false;
    }

}
