/*
 * Wizard page that turns a raster image into a heightmap attribute, optionally draped with a
 * texture image. A selected file is sorted by its cached "color" property: a colour image becomes
 * the texture over the flat heightmap placeholder, and any other image becomes the heightmap
 * pixmap itself. Text edits, browsing and selection all lead into dialogChanged, which refreshes
 * the texture preview and sets the page status from validate. The channel, min and max fields and
 * the inherited "Bounds" field are read by createAttribute, and updateFields can prefill min and
 * max from the image's range metadata.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.coords.MetaDataParser;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.awt.image.BufferedImage;
import java.io.File;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.ControlDecorations;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.preview.AbstractPreviewGenerator;
import org.corebounce.preview.DeferredLoader;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResourceInputVerifiers;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.FramePreviewGenerator;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.IMetaDataFrameSource;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard for creating heightmap attributes.
 * 
 */
@SuppressWarnings("javadoc")
public class HeightmapWizardPage extends PixmapWizardPage{

	/**
	 * Receives warnings from setSelection and severe errors from the static createAttribute.
	 */
	private final static Log		log						= Activator.getDefault().log;

	/**
	 * These holders are filled by WizardUtilities.setupWizardRow in createControl, so
	 * getTexturePath and setTextureFile rely on the controls having been created first.
	 */
	protected final Managed<Button>	textureButtonUI			= new Managed<Button>(); 								// UI reference
	protected final Managed<Text>	texturePathTextUI		= new Managed<Text>(); 								// UI reference
	/**
	 * Texture preview label; it stays null until createControl, which is why dialogChanged checks
	 * it before loading.
	 */
	protected Label					textureUI;

	/**
	 * Channel of the heightmap image that is read as height; it is turned into function code by
	 * HeightmapAttribute.getFunctionCode.
	 */
	@AdaptableField(name = "Channel", min=0, prefix="1")
	public FunctionEvaluation.Channel	channel					= FunctionEvaluation.Channel.BRIGHTNESS; 								// field
	/**
	 * The field names are also the keys that updateFields passes to getFieldInfo, so they must
	 * match the annotation names.
	 */
	private final static String		F_MIN_ELEVATION			= "Min. elevation";
	@AdaptableField(name =F_MIN_ELEVATION, prefix="2")
	public float min = 0;
	private final static String		F_MAX_ELEVATION			= "Max. elevation";
	@AdaptableField(name =F_MAX_ELEVATION, prefix="3")
	public float max = 100;
	
	protected HeightmapWizardPage(IAttributeLayerWizard wizard) {
		super(wizard, "terrain", I18N.TERRAIN.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.HEIGHTMAP), I18N.HEIGHTMAP.value()); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		final Composite container = (Composite) getControl();


		// The preview spans two grid rows and is sized PREVIEW_SZ on both axes; its image is
		// supplied later by the DeferredLoader in dialogChanged.
		textureUI = new Label(container, SWT.NONE);
		GridData textureGridData = new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 1, 2);
		textureGridData.widthHint = PREVIEW_SZ;
		textureGridData.heightHint = PREVIEW_SZ;
		textureUI.setLayoutData(textureGridData);
		
		

		// Typing a texture path revalidates right away, and the browse button opens the workspace
		// picker.
		WizardUtilities.setupWizardRow(container, I18N.TEXTURE_FILE.value(), texturePathTextUI, new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				dialogChanged();
			}
		}, textureButtonUI, ControlDecorations.BROWSE, new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTextureBrowse();
			}
		}, 2);

		// The generated inputs are placed after the texture row in the same container.
		ObjectAdapterFactory.createInputFields(container, this);

		// Only the raster import wizard hands in a preselected file, which is classified at once.
		if (getWizard() instanceof CERasterImportWizard) {
			CERasterImportWizard wiz = (CERasterImportWizard) getWizard();
			IFile selectedFile = wiz.getSelectedFile();
			setSelection(selectedFile);
		}

		// Runs once so the status and preview match the initial state even when nothing was
		// preselected.
		dialogChanged();
	}

	@Override
	protected void setSelection(IFile file) {
		final CERasterImportWizard wiz = (CERasterImportWizard) getWizard();
		
		if (file != null) {
			
			// update the preview image if non-existant
			try {
				// The color flag is computed once per file from the frame at time 0.5 and stored
				// as a property, so later selections skip reopening the image; failures are only
				// logged and the second step still runs.
				if(!AbstractPreviewGenerator.hasProperty(file, "color")){
					File storageFile = WorkspaceResources.toFile(file);
					try (IFrameSource source = FrameSourceSinkRegistry.newSource(storageFile);) {
						BufferedImage frame = source.getFrame(.5).toBufferedImage();
						FramePreviewGenerator.setColorPropeties(frame, file);
					}
				}
			} catch (Throwable e) {
				log.warning(e);
			}
			
			// set the file for the ui
			try {
				// A colour image is not used as heights: the flat placeholder becomes the
				// heightmap and the image goes to the texture field. All of this acts on the
				// wizard's importPage, which need not be this page.
				if(AbstractPreviewGenerator.getBooleanProperty(file, "color")){
					wiz.importPage.setPixmapFile(flatHeightmapFile);
					if(wiz.importPage instanceof HeightmapWizardPage){
						HeightmapWizardPage imagePage = (HeightmapWizardPage) wiz.importPage;
						imagePage.setTextureFile(file);
					}
				}else{
					wiz.importPage.setPixmapFile(file);
				}
			} catch (Throwable e) {
				log.warning(e);
			}
		}
	}

	private void setTextureFile(IFile file) {
		texturePathTextUI.get().setText(toString(file));
		// Only while the pixmap field still shows the flat placeholder under /ce.lib/ are the
		// texture's metadata fed to updateFields. updateDimensions is false, so the elevation
		// range stays untouched, and the call is skipped when both paths are equal. Any error here
		// is dropped.
		if(pixmapTextUI.get().getText().equals("/ce.lib/" + TextUtilities.toString(flatHeightmapFile.getProjectRelativePath()))){
			try {
				// update these fields directly
				File storageFile = WorkspaceResources.toFile(file);
				try (IMetaDataFrameSource source = (IMetaDataFrameSource) FrameSourceSinkRegistry.newSource(storageFile);) {
					if (!pixmapTextUI.get().getText().equals(texturePathTextUI.get().getText()))
						updateFields(storageFile, source, false);
				}
			} catch (Throwable e) {}
		}
		dialogChanged();
	}

	@Override
	void dialogChanged() {
		super.dialogChanged();

		try {
			IFile textureFile = null;
			if (textureUI != null) {
				CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
				// The typed path is resolved against the current editor's maps folder and handed,
				// with the label, to a DeferredLoader. Errors are ignored so the status update
				// below still runs.
				textureFile = CEProjectFolders.resolveFile(CEFolder.MAPS, editor, getTexturePath(), true);
				new DeferredLoader(textureUI, textureFile);
			}
		} catch (Throwable t) {
		}

		// update page and buttons
		WizardUtilities.updateStatus(this, new boolean[] { validate() });
	}

	@Override
	protected boolean validate() {
		if (!super.validate())
			return false;

		// Beyond the superclass checks, the pixmap path must name an existing file in the maps
		// folder with one of the still-image extensions.
		if (!WizardUtilities.validatorCheck(this, "", getPixmapPath(), //$NON-NLS-1$
				CEProjectFolders.fileExists(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor()),
				ResourceInputVerifiers.validFileExtensions(StillFrameSource.getPixmapExtensions()))) {
			return false;
		}

		return true;
	}

	/**
	 * Opens a single-selection picker rooted at the workspace, starting in the maps folder and
	 * filtered to pixmap extensions.
	 */
	void handleTextureBrowse() {
		// define dialog
		final WorkspaceFileDialog dialog = new WorkspaceFileDialog(getShell(), SWT.SINGLE, I18N.SELECT_TEXTURE_FILE.value(),
				WorkspaceResources.getWorkspaceRoot(), CEProjectFolders.getContainer(CEFolder.MAPS, CEModelEditor.getCurrentCEEditor(), true), StillFrameSource.getPixmapExtensions());
		// execute dialog
		if (dialog.open() == Window.OK) {
			// Only files are taken; cancelling or choosing a container leaves the texture path
			// unchanged.
			final IResource selection = (IResource) dialog.getSingleResult();
			if (selection instanceof IFile) {
				IFile file = (IFile) selection;
				setTextureFile(file);
				dialogChanged();
			}
		}
	}
	
	@Override
	protected MetaDataParser updateFields(File storageFile, IMetaDataFrameSource source, boolean updateDimensions) {
		MetaDataParser parser = super.updateFields(storageFile, source, updateDimensions);

		// Elevations are filled only when dimensions are requested and both metadata and a parser
		// exist.
		if(source.getMetadata() != null && parser != null && updateDimensions){
			String range_min = source.getMetadata().get("range_min");
			String range_max = source.getMetadata().get("range_max");

			if (range_min != null) {
				// For example, a range_min of "12.5" is parsed as a float, passed through the
				// parser's convertHeight and written to the Min. elevation field with trySet. A
				// non-numeric string throws NumberFormatException out of this method.
				double metersZ = parser.convertHeight(Float.parseFloat(range_min));
				getFieldInfo(F_MIN_ELEVATION).trySet(NumberUtilities.valueOf(metersZ));
			}
			
			if (range_max != null) {
				double metersZ = parser.convertHeight(Float.parseFloat(range_max));
				getFieldInfo(F_MAX_ELEVATION).trySet(NumberUtilities.valueOf(metersZ));
			}
		}
		return parser;
	}
	
	/**
	 * Raw text of the texture field, which may be empty; it is resolved against the maps folder
	 * only in dialogChanged.
	 */
	public String getTexturePath() {
		return texturePathTextUI.get().getText();
	}
	
	@Override
	public HeightmapAttribute createAttribute(CEFunctionAttributeLayer layer) {
		// The bounds array is cloned so the attribute does not share the page field's array.
		return createAttribute(layer, getPixmapPath(), getTexturePath(), channel, min, max, ((double[]) getFieldInfo("Bounds").get()).clone());
	}
	
	/**
	 * Builds the attribute without a page; texturePath comes before pixmapPath in the constructor
	 * call. On any exception it logs and returns null, so callers must check the result.
	 */
	public static HeightmapAttribute createAttribute(CEFunctionAttributeLayer layer,String pixmapPath, String texturePath, FunctionEvaluation.Channel channel, float min, float max, double[] bounds){
		try {
			return new HeightmapAttribute(layer, texturePath, pixmapPath, bounds, HeightmapAttribute.getFunctionCode(channel), new HeightmapAttribute.HeightRange(min,max));
		} catch (Exception e) {
			log.severe("Could not add attribute to layer.", e);
			return null;
		}
	}
}
