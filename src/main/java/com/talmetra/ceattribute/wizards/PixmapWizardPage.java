package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.FunctionAttribute;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.MetaDataParser;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.util.Map;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.ControlDecorations;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IPathResolver;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3D;
import org.corebounce.preview.DeferredLoader;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResourceInputVerifiers;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IMetaDataFrameSource;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for choosing a pixmap file and its bounds (e.g. used for raster image import)
 */
public abstract class PixmapWizardPage extends LayerWizardPage implements IAdaptableObject, IPathResolver
{
  /** Width/height the preview graphic will get */
  protected final static int PREVIEW_SZ = 64;

  /** Title, must be _singular_ e.g. "Color theme" */
  private final String pixmapTitle;

  /** Browse button for choosing a pixmap */
  protected final Managed<Button> pixmapButtonUI = new Managed<Button>();

  /** File path field for a pixmap file */
  protected final Managed<Text>   pixmapTextUI   = new Managed<Text>();

  /** Widget with thumbnail of the pixmap */
  protected Label             pixmap;

  /** Set to true if user has e.g. selected a georeferenced TIF image before */
  protected boolean hasGeoreferencedData;

  /** Flat heightmap file */
  protected IFile flatHeightmapFile = CELibProjectNature.getMapFile(CERasterImportWizard.FLAT_HEIGHTMAP_FILE);

  /** Extent bounds */
  @AdaptableField(name = "Bounds", flags = Flags.Flag.RECTANGLE)
  public double[] bounds = FunctionAttribute.BOUNDS_TEMPLATE;
  
  /** Metadata coordinate space, null if plain image or unresolved */
  protected CoordSys metaDataCS = null;
  
  protected PixmapWizardPage(IAttributeLayerWizard wizard, String pageName, String title, ImageDescriptor titleImage)
  {
    // Without a separate pixmap title, the page title is used in the file label and the browse
    // dialog.
    this(wizard, pageName, title, titleImage, title);
  }

  protected PixmapWizardPage(IAttributeLayerWizard wizard, String pageName, String title, ImageDescriptor titleImage,
                          String pixmapTitle)
  {
    super(wizard, pageName, title, titleImage);
    this.pixmapTitle = pixmapTitle;
  }

  /**
   * Setup widgets on the page
   */
  public void createControl(Composite parent)
  {
    // Attaches the bounds labels to the rectangle field before any widgets are built.
    getFieldInfo("Bounds").set(Flags.Flag.RECTANGLE, CEFunctionAttributeLayer.BOUNDS_LABELS);
    Composite composite = new Composite(parent, SWT.NULL);
    GridLayout layout   = new GridLayout();
    composite.setLayout(layout);
    layout.numColumns = 3;
    layout.verticalSpacing = 9;

    // Preview of picture
    pixmap = new Label(composite, SWT.NONE);
    GridData fd;
    // The preview sits in the first of three columns and spans two rows. It gets a PREVIEW_SZ
    // square size hint.
    fd = new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 1, 2);
    fd.widthHint = PREVIEW_SZ;
    fd.heightHint = PREVIEW_SZ;
    pixmap.setLayoutData(fd);

    // Image selection widgets
    WizardUtilities.setupWizardRow(composite, pixmapTitle + " file:", pixmapTextUI, new ModifyListener() {
                                     @Override
                                     public void modifyText(ModifyEvent e)
                                     {
                                       dialogChanged();
                                     }
                                   }, pixmapButtonUI,
                                   ControlDecorations.BROWSE, new DefaultSelectionListener() {
                                     @Override
                                     public void widgetSelected(SelectionEvent e)
                                     {
                                       handlePixmapBrowse();
                                     }
                                   }, 2);
    
    if (getClass() == PixmapWizardPage.class)
    {
      if (getWizard() instanceof CERasterImportWizard)
      {
        CERasterImportWizard wizard = (CERasterImportWizard) getWizard();
        setSelection(wizard.getSelectedFile());
      }
      dialogChanged();
    }
    setControl(composite);
  }
  
  /**
   * Optionally applies a preselection of a pixmap file based on current selection
   * @param file Image file or null if not applicable/undefined 
   */
  protected void setSelection(IFile file)
  {
    if (file != null)
    {
      // Assumes the wizard is a CERasterImportWizard whenever file is non-null. Any other wizard
      // throws ClassCastException here.
      CERasterImportWizard wizard = (CERasterImportWizard) getWizard();
      wizard.importPage.setPixmapFile(file);
    }
  }

  protected void handlePixmapBrowse()
  {
    WorkspaceFileDialog d = new WorkspaceFileDialog(getShell(), SWT.SINGLE, 
                               I18N.SELECT_pixmapTitle_toLowerCase_FILE.value(pixmapTitle.toLowerCase()),
                               WorkspaceResources.getWorkspaceRoot(),
                               CEProjectFolders.getContainer(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), true),
                               StillFrameSource.getPixmapExtensions());
    if (d.open() == Window.OK)
    {
      IResource file = (IResource) d.getSingleResult();
      // Resources that are not files, such as folders, are dropped without a message.
      if (file instanceof IFile) // ignore any non-regular file
        setPixmapFile((IFile)file);
    }
  }

  /**
   * Called when user selects or manually enters a path.
   * Also applies some filters (non-georeferenced, bounding box sanity checks)
   * and updates the preview.
   * @param file New path
   */
  protected void setPixmapFile(IFile file)
  {
    // The text is written only while the widget is alive. Metadata handling below still runs after
    // disposal.
    if (!pixmapTextUI.isDisposed())
    {
      pixmapTextUI.get().setText(toString(file));
    }
    try
    {
      // Compared by reference, so only the exact flatHeightmapFile instance skips metadata
      // reading. Any other file, even one with the same path, is opened.
      if (file != flatHeightmapFile)
      {
        File localFile = WorkspaceResources.toFile(file);
        // try-with-resources closes the source once the fields are updated. If the new source is
        // not an IMetaDataFrameSource, the cast throws and the outer catch swallows it.
        try (final IMetaDataFrameSource source = 
               (IMetaDataFrameSource) FrameSourceSinkRegistry.newSource(localFile))
          { updateFields(localFile, source, true); }
      }
    }
    catch (Throwable e)
    {
      // do nothing, reverting to defaults
    }
    // Runs even when reading failed, so the preview and validation status always follow the new
    // path. Bounds and metaDataCS keep their previous values in that case.
    dialogChanged();
  }

  /**
   * Updates the "Bounds" field and {@link #metaDataCS} from GeoTIFF metadata (if applicable)
   * May set a warning message in {@link #setMessage(String, int)}
   * @param file Path to file with metadata (if applicable)
   * @param source Opened frame source with metadata
   * @param forceBounds Unused
   * @return Parser for the georeferenced metadata, or null if not applicable
   */
  protected MetaDataParser updateFields(File file, final IMetaDataFrameSource source, boolean forceBounds)
  {
    // Work on a copy so that edits reach the field only through trySet below. The field starts out
    // as the shared BOUNDS_TEMPLATE array, and editing it in place would change the template for
    // every page.
    final double[] bounds = ((double[]) getFieldInfo("Bounds").get()).clone();
    final Map<String, String> md = source.getMetadata();
    MetaDataParser parser = null;
    final CEModel model = CEModelProvider.getDefault().getCurrentModel(); 
    if (MetaDataParser.isGeoreferenced(md) && model != null)
    {
      metaDataCS = MetaDataParser.getCS(file, source.getMetadata(), model.getSceneCS());
      try
      {
        CoordSys scs = model.getSceneCS(metaDataCS);
        // getCS may give null. The scene coordinate system is then used instead.
        if (metaDataCS == null) metaDataCS = scs;
        // A parser, and with it the georeferenced flag, only comes from a projected coordinate
        // system. Otherwise the bounds stay as they were and null is returned.
        if (metaDataCS.isPCS()) 
        {
          parser = new MetaDataParser(md, metaDataCS, scs);
          parser.setBounds(bounds);
          hasGeoreferencedData = true;
        }
        
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        // On failure, forget the coordinate system so getCoordSys does not report a half-resolved
        // one.
        metaDataCS = null;
        parser = null;
      }
    }
    else if (!hasGeoreferencedData)
    {
      // Plain images fill the bounds only while no georeferenced image has been picked on this
      // page. After one has been picked, they never overwrite the bounds. A missing offX or offZ
      // falls back to the suggested offset, and a missing sizeX or sizeZ keeps the current size.
      Vector2D defaultOffset = getDefaultOffset(bounds, model);
      bounds[0] = tryReadMetaDataDouble(md, "offX", defaultOffset.c[0]);
      bounds[1] = tryReadMetaDataDouble(md, "offZ", defaultOffset.c[1]);
      bounds[2] = tryReadMetaDataDouble(md, "sizeX", bounds[2]);
      bounds[3] = tryReadMetaDataDouble(md, "sizeZ", bounds[3]);
    }
    // Confirm bounds are valid
    for (int i = 0; i < bounds.length; i++)
      if (Double.isInfinite(bounds[i]) || Double.isNaN(bounds[i]))
      {
        // Each infinite or NaN entry is reset on its own to the matching template value. Valid
        // entries are kept.
        setMessage(I18N.INVALID_IMAGE_GEO_TAG_BOUNDS_FOR_CURRENT_SCENE_DEFAULTS_SUGGESTED.value(), IMessageProvider.WARNING);
        bounds[i] = FunctionAttribute.BOUNDS_TEMPLATE[i];
      }
    getFieldInfo("Bounds").trySet(bounds);
    return parser; 
  }

  /**
   * Tries to read value for given key in metadata, else returns default if key not found
   * @param md Metadata
   * @param key Key for value
   * @param defaultValue Default in case key not found
   * @return Read value or default value if not found
   */
  public static double tryReadMetaDataDouble(Map<String, String> md, String key, double defaultValue)
  {
    // A null map behaves like a map without the key.
    if (md == null) return defaultValue;
    String value = md.get(key); // default offset and size
    if (value == null)
      return defaultValue;
    // A malformed number throws NumberFormatException here. When called from setPixmapFile, this
    // aborts the whole update and the fields keep their previous values.
    return Double.parseDouble(value);
  }

  /**
   * Gets suggestion for default offset into PCS.
   * Returns bounds itself casted to 2D, or, if bounds are unset, the terrain cursor or the model center
   * @param bounds Previously set bounds, never null
   * @param model Current model, may be null
   * @return Center vector, never null
   */
  private Vector2D getDefaultOffset(double[] bounds, CEModel model)
  {
    // Only the offset is compared with the template. Bounds with a custom size but the template
    // offset still count as empty.
    boolean empty = bounds[0] == FunctionAttribute.BOUNDS_TEMPLATE[0] && bounds[1] == FunctionAttribute.BOUNDS_TEMPLATE[1];
    Vector2D offset = new Vector2D(bounds[0], bounds[1]);
    if (empty && model != null)
    {
      // Prefer the terrain cursor of the import wizard
      IWizard wizard = getWizard();
      Vector3D loc = wizard instanceof CERasterImportWizard ?
                     ((CERasterImportWizard)wizard).getTerrainCursor() :
                     null;
                     
      if (loc != null) // Via mouse
        offset = new Vector2D(loc.c[0], loc.c[2]);
      else // Via model bounding box center
      {
        C3DBoundingBox bb = CEModelUtilities.compModelBoundingBox(model);
        if (bb != null && bb.isValid())
        {
          // The box center is converted with render2wc before use, so the offset is in the same
          // space as the terrain cursor case.
          Vector3D center = model.getOrigin().render2wc(bb.getCenter());
          offset = new Vector2D(center.c[0], center.c[2]);
        }
      }
    }
    return offset;
  }

  /**
   * @return Returns the currently set path of the pixmap, may not exist
   */
  public String getPixmapPath()
  {
    return pixmapTextUI.get().getText();
  }

  /**
   * Checks if current field values pass validation and returns true or
   * sets message and returns false.
   * @return True if attribute can be created upon {@link #createAttribute(CEFunctionAttributeLayer)}
   */
  protected boolean validate()
  {
    return WizardUtilities.validatorCheck(this, "", getPixmapPath(),
        new VerifyListener[] {
          CEProjectFolders.fileExists(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor()),
          ResourceInputVerifiers.validFileExtensions(StillFrameSource.getPixmapExtensions()),
        });
  }

  /**
   * Ensures error messages and page completion information is up-to-date with current page state
   */
  void dialogChanged()
  {
    // The loader is created only for its effect on the preview label. Resolution errors are
    // ignored, so validation still runs for paths that do not resolve.
    try { new DeferredLoader(pixmap, CEProjectFolders.resolveFile(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), 
                                                                  getPixmapPath(), true)); }
    catch (Throwable e) {/* no image, no worries */}
    // Validity depends only on the path existing in the maps folder with a pixmap extension. The
    // bounds are not checked here.
    WizardUtilities.updateStatus(this, new boolean[] { validate() });
  }

  @Override
  public PixmapAttribute createAttribute(CEFunctionAttributeLayer layer)
  {
    // Uses the public bounds field, which updateFields changes only through the field info's
    // trySet.
    return createAttribute(layer, getPixmapPath(), bounds);
  }

  /**
   * Factory to create modified pixmap attribute from given data
   * @param layer Attribute layer to operate from
   * @param file Pixmap to load into new object
   * @param bounds Bounds, may be empty BOUNDS_TEMPLATE if none set
   * @return New object, never null
   */
  public static PixmapAttribute createAttribute(CEFunctionAttributeLayer layer, String file, double[] bounds)
  {
    return new PixmapAttribute(layer, file, bounds);
  }
  
  /*
   * IAdaptableObject implementation
   */
  private AdaptableHelper helper = new AdaptableHelper(this);
  
  @Override
  public AbstractAdapter<String> getLabelAdapter()
  {
    return helper.getLabelAdapter();
  }

  @Override
  public String getLabel()
  {
    return helper.getLabel();
  }

  @Override
  public void updateAll()
  {
    helper.updateAll();    
  }

  @Override
  public FieldInfo getFieldInfo(String attr)
  {
    return helper.getFieldInfo(attr);
  }

  @Override
  public FieldInfo[] getFieldInfos()
  {
    return helper.getFieldInfos();
  }

  /*
   * IPathResolver implementation
   */

  @Override
  public IFile getFile()
  {
    return (IFile) resolve(getPixmapPath());
  }

  @Override
  public String toString(IResource resource)
  {
    return CEProjectFolders.toString(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), resource);
  }

  @Override
  public IResource resolve(String path)
  {
    return CEProjectFolders.resolveFile(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), path, false);
  }

  @Override
  public IContainer defaultContainer()
  {
    return CEProjectFolders.getContainer(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), true);
  }

  @Override
  public CoordSys getCoordSys()
  {
    return metaDataCS;
  }
}
