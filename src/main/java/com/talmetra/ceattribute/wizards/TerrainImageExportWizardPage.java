/*
 * Settings page for terrain image export. It lays out rows for path, file name, format and
 * resolution, pre-filled from plugin preferences. Every edit revalidates the page and, when valid,
 * writes the values back to preferences. Combo entries are extension plus Format suffix, and
 * getExtension and getFormat split the selected entry apart again. That makes the suffix text,
 * with its leading space, the only link between the list and the enum. The wizard reads the public
 * getters when it finishes.
 */
package com.talmetra.ceattribute.wizards;

import com.esri.zrh.util.filesystem.Paths;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.ControlDecorations;
import org.corebounce.rcp.preferences.PluginPreferences;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.FileSelectDialogs;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResolutionUI;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class TerrainImageExportWizardPage extends WizardPage
{
	/**
	 * Each suffix starts with a space; getExtension cuts at the first space and getFormat matches
	 * the rest, so suffixes must stay distinct and space-led.
	 */
	public static enum Format
	{
		GREY8(" (8 Bit Grey)"),
		GREY16(" (16 Bit Grey)"),
		FLOAT32(" (32 Bit Float)"),
		GEOFLOAT32(" (32 Bit Float GeoTiff)");

		private final String suffix;

		private Format(String suffix)
		{
			this.suffix = suffix;
		}

		public String getSuffix()
		{
			return suffix;
		}
	}

	private static final String PS_EXPORT_PREFIX = "attribute.terrain.export.image";
	private static final String PS_EXPORT_PATH = PS_EXPORT_PREFIX + ".path";
	private static final String PS_EXPORT_FILE = PS_EXPORT_PREFIX + ".name";
	private static final String PS_EXPORT_EXT = PS_EXPORT_PREFIX + ".ext";
	
	/**
	 * Extensions offered per format; an extension appears once for each list that contains it.
	 */
	public static final String[] EXTENSIONS_GREY8 = { "jpg", "jpeg", "png", "tif", "tiff" };
	public static final String[] EXTENSIONS_GREY16 = { "png", "tif", "tiff" };
	public static final String[] EXTENSIONS_FLOAT32 = { "tif", "tiff" };
	public static final String[] EXTENSIONS_GEOFLOAT32 = { "tif", "tiff" };
	/**
	 * Skipped while building the list, so each pair of equivalent extensions is offered once.
	 */
	private static final String[] EXTENSIONS_DO_NOT_SHOW_DUPLICATES = { "tiff", "jpeg" };
	/**
	 * Moved to the top of the list in this order, GeoTiff first.
	 */
	private static final String[] PRIORITY_ENTRIES = {
			"tif" + Format.GEOFLOAT32.getSuffix(),
			"tif" + Format.FLOAT32.getSuffix(),
	};

	private final Managed<Button> pathButtonUI = new Managed<>();
	private final Managed<Text> pathTextUI = new Managed<>();
	private final Managed<Text> fileTextUI = new Managed<>();
	private final Managed<Combo> extensionsUI = new Managed<>();
	
	private final ResolutionUI resolutionUI;
	
	/**
	 * maxResolution is the per-axis maximum from the wizard's computeMaxResolution; it is passed
	 * with the fixed bounds to the resolution control.
	 */
	public TerrainImageExportWizardPage(int[] maxResolution) {
		super(I18N.TERRAIN_IMAGE_EXPORT.value());
		
		resolutionUI = new ResolutionUI(maxResolution, TerrainImageExportWizard.MIN_RESOLUTION, TerrainImageExportWizard.MAX_RESOLUTION);
		
		setTitle(I18N.EXPORT_TERRAIN_AS_IMAGE.value());
		setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID,IImageKeys.HEIGHTMAP));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 10;
		container.setLayout(layout);
				
		//
		// Get default settings from preference store
		//
		String pathName = PluginPreferences.get(Activator.getDefault()).getString(PS_EXPORT_PATH);
		// An empty or missing stored path falls back to the current project's maps folder.
		if(pathName == null || pathName.length() == 0)
			pathName = CEProjectFolders.getFSFolder(CEFolder.MAPS, CEFolder.getCurrentProject(), false).getAbsolutePath();
		
		String fileName = PluginPreferences.get(Activator.getDefault()).getString(PS_EXPORT_FILE);
		if(fileName == null || fileName.length() == 0)
			fileName = "terrain";
		
		// The stored value is a list position, so it refers to the list order that existed when it
		// was saved.
		int extensionIndex = PluginPreferences.get(Activator.getDefault()).getInt(PS_EXPORT_EXT);

		//
		// Add fields
		//
		ModifyListener ml = new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					dialogChanged();
				}
			};
			
		WizardUtilities.setupWizardRow(
			container, 
			I18N.EXPORT_PATH.value(), pathTextUI, ml,
			pathButtonUI, ControlDecorations.BROWSE,
			new DefaultSelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					handlePathBrowse();
				}
			});	
		
		WizardUtilities.setupWizardRow(container, I18N.FILENAME.value(), fileTextUI, ml);
		
		WizardUtilities.setupWizardComboRow(
				container, 
				I18N.FORMAT.value(), extensionsUI, ml,
				getSupportedFormats());
		
		Label resolutionLabel = new Label(container, SWT.NONE);
		resolutionLabel.setText(I18N.RESOLUTION.value());
		resolutionUI.createControl(container, PS_EXPORT_PREFIX);
		resolutionUI.addModifyListener(ml);
		
		//
		// Set initial values
		//
		try {
			pathTextUI.get().setText(pathName);
			fileTextUI.get().setText(fileName);
			// SWT ignores an out-of-range index, leaving nothing selected; getFormatString then
			// uses the first entry.
			extensionsUI.get().select(extensionIndex);
		} catch(Throwable ex) {
			Activator.getDefault().log.info("Unable to set previously used values.", ex);
		}
		
		//
		// Done
		//
		dialogChanged();
		setControl(container);
	}
	
	/**
	 * Called to open folder selection dialog
	 */
	private void handlePathBrowse() {
		File dir = FileSelectDialogs.selectFolder(getShell(), PS_EXPORT_PATH, null, (I18N.SELECT_TERRAIN_IMAGE_FOLDER.value()));
		if (dir != null) 
			pathTextUI.get().setText(dir.getAbsolutePath());
	}
	
	/**
	 * Validates the input and stores valid settings in the preferences
	 */
	private void dialogChanged() {
		
		// Preferences are written only when valid, so a half-typed path never replaces the last
		// good values.
		if(validate()) {
			
			//
			// Write settings to preference store
			//
			PluginPreferences.get(Activator.getDefault()).setValue(PS_EXPORT_PATH, pathTextUI.get().getText());
			PluginPreferences.get(Activator.getDefault()).setValue(PS_EXPORT_FILE, fileTextUI.get().getText());
			PluginPreferences.get(Activator.getDefault()).setValue(PS_EXPORT_EXT, extensionsUI.get().getSelectionIndex());
			
			resolutionUI.storeStateToPreferences(PluginPreferences.get(Activator.getDefault()), PS_EXPORT_PREFIX);
		}
	}
	
	/**
	 * Validates the current input and updates the wizard.
	 */
	private boolean validate() {

		// Only the first failing check is reported; the path is checked before the file name.
		if(!validatePath()) {
			WizardUtilities.updateStatus(this, I18N.INVALID_EXPORT_PATH.value());

			return false;
		}
		
		if(!validateFilename()) {
			WizardUtilities.updateStatus(this, I18N.ILLEGAL_FILENAME_FORMAT.value());
			
			return false;
		}

		// A null message clears the error shown by the page.
		WizardUtilities.updateStatus(this, (String)null);
	    
	    return true;
	}

	private boolean validatePath() {
	    
	    String pathName = getPathName();
	    if(!Paths.isValidPath(pathName)) {
	    	return false;
	    }
	    File file = new File(pathName);
	    if (!file.isDirectory() || !file.exists()) {
			return false;
		}

	    return true;
	}
	
	private boolean validateFilename() {
		
		String pathName = getPathName();
	    String fileName = getFileName();
	    
	    // The file name is checked together with the path.
	    if(!Paths.isValidPath(pathName, fileName) || getExtension() == null) {
	    	return false;
	    }

	    return true;
	}
	
	public String getPathName() {
		return pathTextUI.get().getText();
	}
	
	public String getFileName() {
		return fileTextUI.get().getText();
	}
	
	private String getFormatString() {
		// With nothing selected (-1) the first entry is used; the format list is rebuilt on every
		// call.
		int index = extensionsUI.get().getSelectionIndex();
		if (index < 0) {
			index = 0;
		}
		return getSupportedFormats()[index];
	}
		
	public String getExtension() {
		String formatString = getFormatString();
		// Example: "tif (32 Bit Float)" yields "tif".
		return formatString.substring(0, formatString.indexOf(' '));
	}

	public Format getFormat() {
		String formatString = getFormatString();
		// The suffix keeps its leading space, e.g. " (32 Bit Float)", to equal the enum's suffix;
		// an unmatched entry falls back to GREY8.
		String suffix = formatString.substring(formatString.indexOf(' '));
		for (Format format : Format.values()) {
			if (format.getSuffix().equals(suffix))
				return format;
		}
		return Format.GREY8;
	}
		
	public int getResolutionU() {
		return resolutionUI.getResolutionU();
	}
	
	public int getResolutionV() {
		return resolutionUI.getResolutionV();
	}
	
	/**
	 * Example: with png and tif available this produces two png grey entries and four tif entries
	 * (8 and 16 bit grey, float, GeoTiff), before the priority entries are moved.
	 */
	private static String[] getSupportedFormats() {
		List<String> formats = new ArrayList<>();
		for (String extension : StillFrameStreamSink.getPixmapExtensions()) {
			if (ArrayUtilities.containsEquals(EXTENSIONS_DO_NOT_SHOW_DUPLICATES, extension))
				continue;
			if (ArrayUtilities.containsEquals(EXTENSIONS_GREY8, extension)) {
				formats.add(extension + Format.GREY8.getSuffix());
			}
			if (ArrayUtilities.containsEquals(EXTENSIONS_GREY16, extension)) {
				formats.add(extension + Format.GREY16.getSuffix());
			}
			if (ArrayUtilities.containsEquals(EXTENSIONS_FLOAT32, extension)) {
				formats.add(extension + Format.FLOAT32.getSuffix());
			}
			if (ArrayUtilities.containsEquals(EXTENSIONS_GEOFLOAT32, extension)) {
				formats.add(extension + Format.GEOFLOAT32.getSuffix());
			}
		}
		// Going backwards and inserting each found entry at index 0 leaves the first priority
		// entry first. An entry that is absent (-1) or already first (0) is left in place.
		for(int i = PRIORITY_ENTRIES.length - 1; i >= 0; i--) {
			int index = formats.indexOf(PRIORITY_ENTRIES[i]);
			if(index > 0)
				formats.add(0, formats.remove(index));
		}
		return formats.toArray(new String[formats.size()]);
	}
}
