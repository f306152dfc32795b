/*
 * Script-settable options for exporting selected terrain layers as an image, used as the settings
 * object of a script export call. Setters store the file name, pixel format, geotiff flag and
 * resolution. export then either checks the file name and format against the allowed extensions
 * and writes the image directly, or, when interactive, opens the export wizard on the selection
 * and uses none of these settings.
 */
package com.talmetra.ceattribute.scripting;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.wizards.TerrainImageExportWizard;
import com.talmetra.ceattribute.wizards.TerrainImageExportWizardPage;
import com.talmetra.ceattribute.wizards.TerrainImageExportWizardPage.Format;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.io.File;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.corebounce.ui.WorkbenchUtilities;

public class PythonTerrainExportAttributes implements IFunctionAttributeScriptInterfaceExport {

	public String fileName;
	public Format format = Format.GREY8;
	public boolean geoTiff = false;
	
	/**
	 * -1 on an axis means that axis is taken from the largest resolution among the exported
	 * terrains.
	 */
	private int uSamples = -1, vSamples = -1;
	
	@ScriptMethod(
			name = "setFilename",
			description = "Sets the absolute path of the output image file"
	)
	public void setFileName(
			@ScriptArgument(name="filename", description="The absolute path of the output image file")
			String file) {
		fileName = file;
	}	
	
	@ScriptMethod(
			name = "set16Bit",
			description = "Sets whether the exporter should attempt to write a 16 bit image."
	)
	public void set16Bit(
			@ScriptArgument(name="bit16", description="Sets whether the exporter should attempt to write a 16 bit image.")
			boolean is16bit) {
		// set16Bit and setFloat share the format field, so the last call wins, and passing false
		// resets to GREY8 even if the other call chose a format: setFloat(true) followed by
		// set16Bit(false) ends at GREY8.
		format = is16bit ? Format.GREY16 : Format.GREY8;
	}
	
	@ScriptMethod(
			name = "setFloat",
			description = "Sets whether the exporter should attempt to write a 32 bit float image."
	)
	public void setFloat(
			@ScriptArgument(name="bitFloat", description="Sets whether the exporter should attempt to write a 32 bit float image.")
			boolean is32float) {
		format = is32float ? Format.FLOAT32 : Format.GREY8;		
	}
	
	@ScriptMethod(
			name = "setGeoTiff",
			description = "Sets whether the exporter should attempt to add geotiff metadata to the image."
	)
	public void setGeoTiff(
			@ScriptArgument(name="geoTiff", description="Sets whether the exporter should attempt to add geotiff metadata to the image.")
			boolean geoTiff) {
		this.geoTiff = geoTiff;		
	}
	
	@ScriptMethod(
			name = "setResolution",
			description = "Sets the resolution with which to export the image file."
	)
	public void setResolution(
			@ScriptArgument(name="resolution", description="Controls the resolution of the image file: [width, height]. Use -1 to use highest dimension of selected terrains.")
			int[] resolution) throws ExecutionException {
		if (resolution.length != 2)
			throw new ExecutionException("Resolution needs to have exactly two values - width and height.");
		
		// Only exactly -1 keeps the automatic mode; any other value, including other negatives, is
		// clamped to the wizard's range, so -5 becomes MIN_RESOLUTION.
		uSamples = resolution[0] == -1 ? -1 : Math.max(TerrainImageExportWizard.MIN_RESOLUTION, Math.min(TerrainImageExportWizard.MAX_RESOLUTION, resolution[0]));		
		vSamples = resolution[1] == -1 ? -1 : Math.max(TerrainImageExportWizard.MIN_RESOLUTION, Math.min(TerrainImageExportWizard.MAX_RESOLUTION, resolution[1]));		
	}	
	
	@ScriptMethod(
			name = "getResolution",
			description = "Gets the resolution with which to export the image file.",
			returnDescription = "An array with exactly two integer values: [width, height]. -1 if hightest dimension of selected terrains will be used."
	)
	public int[] getResolution() throws ExecutionException {
		// Returns a new array on each call, so changing it does not alter the settings.
		return new int[] {uSamples, vSamples};		
	}

	@Override
	public void export(Object objects, boolean interactive)	throws ExecutionException {
		Set<Object> sel = ScriptInterfaceCGA.expandToSet(objects);
		
		if (!interactive) {
			if (fileName == null || fileName.isEmpty())
				throw new ExecutionException("File name has not been set.");
			
			// Only the platform's File.separator counts as a directory separator here.
			int lastSlash = fileName.lastIndexOf(File.separator);
			if (lastSlash == -1)
				throw new ExecutionException("File name is not an absolute path.");
			
			// For "/tmp/out.dir/height" the last dot (8) lies before the last separator (12), so
			// this throws; "/tmp/map.png" gives path "/tmp", name "map" and extension "png".
			int lastPoint = fileName.lastIndexOf('.');
			// a dot before the last separator belongs to a directory, not to an extension
			if (lastPoint == -1 || lastPoint < lastSlash)
				throw new ExecutionException("File name is missing a file extension.");
			
			String filePath = fileName.substring(0, lastSlash);
			String fileNameWE = fileName.substring(lastSlash + 1, lastPoint);
			String ext = lastPoint < 0 ? "png" : fileName.substring(lastPoint+1, fileName.length());
			
			Format format = this.format; // locals: the settings stay as set
			int uSamples = this.uSamples, vSamples = this.vSamples;
			// GREY8 has no extension check; only the 16 bit and float formats are limited to their
			// extension lists.
			if (format == Format.GREY16 && !ArrayUtilities.containsEquals(TerrainImageExportWizardPage.EXTENSIONS_GREY16, ext))
				throw new ExecutionException(ext + " is not a valid 16 bit grey format");

			if (format == Format.FLOAT32 && !ArrayUtilities.containsEquals(TerrainImageExportWizardPage.EXTENSIONS_FLOAT32, ext))
				throw new ExecutionException(ext + " is not a valid 32 bit float format");			

			// With geotiff requested, only FLOAT32 with a geo float extension passes, and it is
			// promoted to GEOFLOAT32; every other format throws.
			if (geoTiff) {
				if (format == Format.FLOAT32 && ArrayUtilities.containsEquals(TerrainImageExportWizardPage.EXTENSIONS_GEOFLOAT32, ext))
					format = Format.GEOFLOAT32;
				else
					throw new ExecutionException(format + " and " + ext + " is not a valid geotiff format");
			}
			
			Set<CEFunctionAttributeLayer> layers = new IdentityHashSet<CEFunctionAttributeLayer>();
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			CEModelUtilities.filterObjectsVisible(sel, CEFunctionAttributeLayer.class, layers, model);

			// The maximum resolution is computed only when an axis is automatic, and a set axis
			// keeps its value: uSamples -1 with vSamples 512 takes the width from res[0] and keeps
			// 512.
			if (uSamples < 0 || vSamples < 0) {
				int[] res = TerrainImageExportWizard.computeMaxResolution(layers.toArray(new CEFunctionAttributeLayer[0]));
				if (uSamples < 0) uSamples = res[0];
				if (vSamples < 0) vSamples = res[1];
			}
			
			// Runs synchronously with a progress monitor that reports nowhere.
			TerrainImageExportWizard.export(
					new NullProgressMonitor(), 
					null, 
					layers.toArray(new CEFunctionAttributeLayer[layers.size()]), 
					filePath,
					fileNameWE, ext,  format, uSamples, vSamples);
		} else {
			TerrainImageExportWizard w = new TerrainImageExportWizard();
			w.init(WorkbenchUtilities.getWorkbench(), new LeadStructuredSelection(sel));
			// Display.getCurrent() is null off the UI thread, so this branch has to be called on
			// it.
			WizardDialog dlg = new WizardDialog(Display.getCurrent().getActiveShell(), w);
			dlg.open();
		}
	}

}
