/*
 * Makes a function attribute whose values are sampled from a still image in the project's maps
 * folder. The pixmap path is resolved to a workspace file through resolve. The decoded frame is
 * loaded lazily by getPixmapFrame and cached in pixmapFrame; the setters and the file-change
 * callbacks set that cache back to null to force a reload. A monitor shared by all instances
 * watches the file and calls resourcesContentChanged when the file changes, moves or is removed.
 * During evaluation, updateFunctionEval hands the frame, the sampling mode and an elevation offset
 * to a CEPixMapEvaluation built from the function's build state.
 */
package com.talmetra.ceattribute;

import com.esri.lang.cga.CGAException;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEAttributeEvaluation;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEPixMapEvaluation;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import lombok.SneakyThrows;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IPathResolver;
import org.corebounce.io.IResourceListener;
import org.corebounce.io.ResourceMonitor;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.threads.EXE;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

@CEContainer
public class PixmapAttribute extends FunctionAttribute implements IResourceListener, ICEContainer, IPathResolver
{
    /**
     * Shared by every instance, so resourcesContentChanged compares each reported resource with
     * this attribute's own file before acting.
     */
    final static ResourceMonitor RES_MON = new ResourceMonitor("pixmap attributes"); //$NON-NLS-1$

    @CEMember
    private String pixmap = ""; //$NON-NLS-1$

    @CEMember
    private ImageDownloadMetadata pixmapMetadata;

    @CEMember
    protected PixmapFilter filter = PixmapFilter.LINEAR;

    /**
     * Not a CEMember, so it is not journaled; null means not yet loaded or invalidated, and the
     * next getPixmapFrame call decodes the file again.
     */
    private Frame pixmapFrame;

    /**
     * Pairs each texture filter mode with the label shown in the UI through toString;
     * updateFunctionEval turns on bilinear sampling only for LINEAR.
     */
    public static enum PixmapFilter
    {
        LINEAR(C3DTexture.FilterMode.LINEAR, "Bilinear"), //$NON-NLS-1$
        NONE(C3DTexture.FilterMode.NEAREST, "Nearest Neighbor (hard edges)"); //$NON-NLS-1$

        private final String name;
        private final C3DTexture.FilterMode filter;

        private PixmapFilter(C3DTexture.FilterMode filter, String name)
        {
            this.filter = filter;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public C3DTexture.FilterMode getFilterMode()
        {
            return filter;
        }
    }

    @AdaptableField(name = "Pixmap File", flags = { Flags.Flag.WS_FILE, Flags.Flag.NO_PREVIEW }, prefix = "00") //$NON-NLS-1$
    public String getPixmap()
    {
        return pixmap;
    }

    @AdaptableField(name = "Image Sampling", tooltip = "Determines the smoothness of the layer value.", prefix = "02a") //$NON-NLS-1$
    public PixmapFilter getFilter()
    {
        return filter;
    }

    /**
     * Always drops the cached frame, even for an unchanged path, then registers the newly resolved
     * file with the monitor.
     */
    @AdaptableField(name = "Pixmap File") //$NON-NLS-1$
    public void setPixmap(String pixmap)
    {
        this.pixmap = pixmap;

        pixmapFrame = null; // clear pixmap
        watchPixmap();
    }

    @AdaptableField(name = "Image Sampling") //$NON-NLS-1$
    public void setFilter(PixmapFilter filter)
    {
        // Clears the cache only on a real change, so setting the same mode again does not force
        // the image to be decoded again.
        if (this.filter != filter)
        {
            this.filter = filter;
            pixmapFrame = null; // clear pixmap
        }
    }

    public PixmapAttribute(CEFunctionAttributeLayer layer, String pixmap)
    {
        this(layer, pixmap, null);
    }

    public PixmapAttribute(CEFunctionAttributeLayer layer, String pixmap, double[] bounds)
    {
        this(layer, pixmap, bounds, ""); //$NON-NLS-1$
    }

    /**
     * Takes an already decoded frame instead of a file: no file is watched, and the Pixmap File
     * field gets no extension list here.
     */
    public PixmapAttribute(CEFunctionAttributeLayer layer, Frame pixmapFrame, double[] bounds, String functionCode)
    {
        super(layer, functionCode);
        this.pixmapFrame = pixmapFrame;
        if (bounds != null)
        {
            // copyOf keeps exactly five values, truncating a longer array or padding a shorter one
            // with zeros, e.g. {1,2,3,4} becomes {1,2,3,4,0}.
            setBoundsWC(Arrays.copyOf(bounds, 5));
        }
    }

    public PixmapAttribute(CEFunctionAttributeLayer layer, String pixmap, double[] bounds, String functionCode)
    {
        super(layer, functionCode);
        // Limits the workspace file chooser for this field to the image extensions
        // StillFrameSource can read.
        getFieldInfo("Pixmap File").set(Flags.Flag.WS_FILE, StillFrameSource.getPixmapExtensions()); //$NON-NLS-1$
        this.pixmap = pixmap;

        watchPixmap();
        if (bounds != null)
        {
            setBoundsWC(Arrays.copyOf(bounds, 5));
        }
    }

    /**
     * Journal constructor: no watch starts here; postDeserialized calls init, which registers the
     * file.
     */
    public PixmapAttribute(CEJournal journal)
    {
        super(journal);
        getFieldInfo("Pixmap File").set(Flags.Flag.WS_FILE, StillFrameSource.getPixmapExtensions()); //$NON-NLS-1$
    }

    public final void init(IProgressMonitor pm) throws CETransactionException
    {
        init(null, pm);
    }

    protected void init(CEJournal journal, IProgressMonitor pm) throws CETransactionException
    {
        watchPixmap();
    }

    /**
     * Order matters: init registers the watch, then the frame is loaded eagerly, and the metadata
     * group is added last from the restored pixmapMetadata.
     */
    public void postDeserialized(CEJournal journal, IProgressMonitor pm) throws CETransactionException
    {
        init(journal, pm);

        // Catches Throwable because @SneakyThrows on getPixmapFrame lets any checked exception
        // escape undeclared.
        try
        {
            // eagerly fetch pixmap file for inspector
            getPixmapFrame();
        }
        catch (Throwable e)
        {
            // inspected image is not fatal
        }

        addPixmapMetadataFieldInfo();
    }

    public void preSerialize(CEJournal journal)
    {}

    public void dispose()
    {
        // stop watching pixmap
        RES_MON.removeResourceListener(this);
    }

    private void watchPixmap()
    {
        // If the path does not resolve, nothing is watched and later edits to the image are not
        // noticed.
        IFile pixmapFile = getPixmapFile();
        if (pixmapFile != null)
        {
            RES_MON.addResource(pixmapFile, ResourceMonitor.FIRE_EVENT | ResourceMonitor.IGNORE_CHILDREN);
            // Each of the three change kinds ends in resourcesContentChanged, through
            // resourceMoved and resourcesRemoved for moves and removals.
            RES_MON.addResourceListener(this, EnumSet.of(ResourceMonitor.ResourceChange.CONTENT_CHANGED,
                    ResourceMonitor.ResourceChange.MOVED, ResourceMonitor.ResourceChange.REMOVED));
        }
    }

    @SneakyThrows
    public Frame getPixmapFrame() throws IOException
    {
        // Returns null when the path does not resolve or the file is missing; nothing is cached
        // then, so every call checks the file again.
        if (pixmapFrame == null)
        {
            IFile pixmapFile = getPixmapFile();
            if ((pixmapFile == null) || !pixmapFile.exists())
            {
                return pixmapFrame;
            }

            // The try-with-resources block closes the source once the frame is taken; copy() keeps
            // the cached frame detached from it.
            try (IFrameSource src = FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(pixmapFile)))
            {
                // Samples the source at time 0.5, which yields the single image of a still file.
                pixmapFrame = src.getFrame(.5d).copy();
            }

            if (EXE.isSWTThread()) // the property change is only fired on the UI thread
                getModel().getChangeCore().changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
        }

        return pixmapFrame;
    }

    public void resourcesAdded(Collection<IResource> resources)
    {}

    public void resourcesChanged(Collection<IResource> resources)
    {}

    /**
     * Fires one property change for each reported resource that equals the current file, so the
     * inspector and the evaluation pick up the new content.
     */
    public void resourcesContentChanged(Collection<IResource> resources)
    {
        for (IResource res : resources)
        {
            if (res.equals(getPixmapFile()))
            {
                // reset frame so it'll be reloaded as required
                pixmapFrame = null;
                getModel().getChangeCore().changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
            }
        }
    }

    public void resourceMoved(IResource resource, IResource moveDestination)
    {
        // The path is not updated to the destination, so after a move getPixmapFile points at a
        // missing file and getPixmapFrame returns null.
        resourcesContentChanged(Collections.singleton(resource));
    }

    public void resourcesRemoved(Collection<IResource> resources)
    {
        resourcesContentChanged(resources);
    }

    public IContainer defaultContainer()
    {
        return CEProjectFolders.getContainer(CEFolder.MAPS, projectReference(), true);
    }

    @Override
    public IFile resolve(String path)
    {
        // The project comes from projectReference and is null when the model has no backing file.
        return CEProjectFolders.resolveFile(CEFolder.MAPS, projectReference(), path, false);
    }

    public String toString(IResource resource)
    {
        return CEProjectFolders.toString(CEFolder.MAPS, projectReference(), resource);
    }

    private IProject projectReference()
    {
        // Finds the project through the file the model is stored in; null means the model has no
        // file.
        IResource file = CEModelProvider.getDefault().getFile(getModel());
        return file == null ? null : file.getProject();
    }

    IFile getPixmapFile()
    {
        return resolve(pixmap);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Adds only a type check; hashCode delegates to super, so the two stay consistent.
        if (obj instanceof PixmapAttribute)
        {
            if (super.equals(obj))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @SuppressWarnings("restriction")
    protected CEAttributeEvaluation createFunctionEval() throws InstantiationException, IllegalAccessException, IOException, ClassNotFoundException,
            CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter,
            CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException
    {
        // Looks up the CEPixMapEvaluation class compiled for the function file; if the build state
        // has none, no evaluation is created.
        Class<?> c = CGAGlobalBuildState.getDefault().getBuildState(getFunctionFile()).getClass(CEPixMapEvaluation.class);
        if (c == null)
            return null;
        return (CEAttributeEvaluation) CGABuildState.newCGBInstance(c);
    }

    @Override
    protected void updateFunctionEval(IAttributeObject target, boolean evaluateDelta, float u, float v) throws InstantiationException, IllegalAccessException,
            IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter,
            CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        // The target is ignored; evaluation always uses this attribute's own layer.
        CELayer layer = getLayer();
        updateFunctionEval(layer, evaluateDelta, u, v);
    }

    @Override
    protected void updateFunctionEval(CELayer layer, boolean evaluateDelta, float u, float v) throws InstantiationException, IllegalAccessException,
            IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter,
            CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        // super prepares functionsEval first; this method then pushes the pixmap state into it,
        // and the instanceof check also skips a null evaluation.
        super.updateFunctionEval(layer, evaluateDelta, u, v);
        if (functionsEval instanceof CEPixMapEvaluation)
        {
            // getPixmapFrame may decode the file here, and the frame can be null; the offset
            // converts the render-space Y translation into world coordinates.
            try
            {
                ((CEPixMapEvaluation) functionsEval).setPixmap(getPixmapFrame());
                ((CEPixMapEvaluation) functionsEval).setBilinear(this.filter == PixmapFilter.LINEAR);
                ((CEPixMapEvaluation) functionsEval).setElevationOffset(getModel().getOrigin().render2wcY(getTranslation().y()));
            }
            catch (Throwable e)
            {
                // failures while updating the evaluation are ignored
            }
        }
    }

    public void setPixmapMetadata(ImageDownloadMetadata pixmapMetadata)
    {
        this.pixmapMetadata = pixmapMetadata;
        addPixmapMetadataFieldInfo();
    }

    /**
     * Called from postDeserialized and from setPixmapMetadata; with no metadata nothing is added.
     */
    protected void addPixmapMetadataFieldInfo()
    {
        // add the map information
        if (pixmapMetadata != null)
        {
            getHelper().add(pixmapMetadata, this, "Map metadata", Flags.Style.GROUP); //$NON-NLS-1$
        }
    }
}
