/*
 * Exports the selected terrain layers as heightmap images. init captures the current model and the
 * terrain layers from the selection. addPages then shows an error page if either is missing, or
 * else a settings page sized by the largest heightmap. performFinish passes that page's settings
 * to export. For each layer, export samples the terrain on a regular grid into a float frame and
 * writes it in the chosen format with geo or min/max metadata, plus a world file for non-geo
 * formats. A failure on one layer is logged and the remaining layers are still written.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.AttrLayerUtilities;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.FunctionAttribute;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.terrain.TerrainSampler;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.wizards.ErrorPage;
import com.talmetra.cga.ModelExportUtilities;
import com.talmetra.coords.CoordSys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.util.NumberUtilities;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class TerrainImageExportWizard extends Wizard implements IExportWizard {
	
	/**
	 * Bounds handed to the page's resolution control; a minimum of 2 keeps the divisor
	 * resolution-1 used for the sample step in export above zero.
	 */
	public static final int MIN_RESOLUTION = 2;
	public static final int MAX_RESOLUTION = 8192;

	static final Log log = Activator.getDefault().log;
	private CEModel model;
	TerrainImageExportWizardPage page;
	/**
	 * Filled by init from the selection; addPages reads its length only after confirming a model
	 * exists.
	 */
	CEFunctionAttributeLayer[] layers;	

	@Override
	public final boolean needsProgressMonitor() {
		return true;
	}
	
	@Override
	public void addPages() {
		// Checks run in order, so a missing scene is reported before an empty terrain selection.
		if(model == null) {
			addPage(new ErrorPage(I18N.NO_OPEN_SCENE_OPEN_A_AppName_APP_NAME_SCENE_FIRST.value("CityEngine")));
		} else if(layers.length == 0) {
			addPage(new ErrorPage(I18N.SELECTION_IS_EMPTY_SELECT_SOME_TERRAINS_FIRST.value()));
		} else {
			// page is assigned only on this branch, which is how performFinish tells the settings
			// page apart from an error page.
			addPage(page = new TerrainImageExportWizardPage(computeMaxResolution(layers)));
		}
	}
	
	@Override
	public boolean performFinish() {
		if(page != null && model != null) {
			try {
				// Runs in the UI thread (fork false) and allows cancelling; export catches
				// per-layer failures itself, so only errors outside its loop arrive as
				// InvocationTargetException.
				getContainer().run(
					false, 
					true, 
					new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							export(
								monitor,
								getShell(), layers, 
								page.getPathName(), page.getFileName(), page.getExtension(), page.getFormat(), page.getResolutionU(), page.getResolutionV());
						}
					});
			} catch (InterruptedException e) {
				log.info("Terrain image export was cancelled.");
			} catch (InvocationTargetException e) {
				log.severe("Terrain image export failed.");
			}
			// Returns true after cancel or failure too, so the wizard closes either way.
			return true;
		}
		return false;
	}
		
	/**
	 * Takes the per-axis maximum over heightmap layers only; other layers are ignored and an empty
	 * or heightmap-free array yields {0, 0}. Example: layers of 512x256 and 1024x128 give {1024,
	 * 256}.
	 */
	public static int[] computeMaxResolution(CEFunctionAttributeLayer[] layers) {
		int maxResolutionU = 0;
		int maxResolutionV = 0;
		for(CEFunctionAttributeLayer layer : layers) {
			FunctionAttribute attribute = layer.getFunctionAttribute();
			if(attribute instanceof HeightmapAttribute) {
				HeightmapAttribute hmAttribute = (HeightmapAttribute)attribute;
				maxResolutionU = Math.max(maxResolutionU, hmAttribute.getHeightMapResolutionU());
				maxResolutionV = Math.max(maxResolutionV, hmAttribute.getHeightMapResolutionV());
			}
		}
		return new int[] { maxResolutionU, maxResolutionV };
	}
	
	/**
	 * Exports the terrains
	 */
	public static void export(
			IProgressMonitor monitor,
			Shell shell, CEFunctionAttributeLayer[] layers,
			String pathName, String fileName, String extension, TerrainImageExportWizardPage.Format format, int resolutionU, int resolutionV) {
		
		String[] filenames = prepareFilenames(pathName, fileName, extension, layers);
		
		monitor.beginTask(I18N.WRITING_IMAGE_S.value(), layers.length);
		
		//
		// Write terrain images
		//
		for (int i=0; i<layers.length; i++) {
			// Shows progress such as "2/3 (label)".
			monitor.subTask(""+(i+1)+"/"+layers.length+" ("+layers[i].getLabel()+")");
			
			File file = new File(filenames[i]);
			// Without a shell no overwrite prompt appears; a declined overwrite still counts one
			// unit so progress totals layers.length.
			if(shell != null && !FileSaveDialogs.replace(shell, file)) {
				monitor.worked(1);
				continue;
			}
			// try-with-resources closes the sink even when writing fails.
			try (IFrameSink sink = FrameSourceSinkRegistry.newSink(file)) {
				//
				// Get the terrain sampler
				//
				HeightmapAttribute attribute = (HeightmapAttribute)layers[i].getFunctionAttribute();
				// The cast assumes a heightmap attribute; a ClassCastException here is caught
				// below and logged for this layer only.
				TerrainSampler sampler = attribute.createTerrainSampler(true);

				//
				// Get the heightmap data
				//
				float stepU = 1.0f / (resolutionU-1);
				float stepV = 1.0f / (resolutionV-1);
				FloatFrame frame = new FloatFrame(resolutionU, resolutionV, 1);
				
				// A local model fetched from the provider, since this static method cannot see the
				// wizard's field.
				CEModel model = CEModelProvider.getDefault().getCurrentModel();
				CoordSys cs = model.getSceneCS(null);
				double render2meter = cs.getToMeter();
				
				//
				// Read out terrain
				//
				synchronized(sampler.getLock()) {
					
					//
					// Set up the sampler environment before sampling
					//
					sampler.setupEnv();
					
					for(int v=0 ; v<resolutionV ; v++) {
						for(int u=0 ; u<resolutionU ; u++) {
							//
							// Get height and convert to meters
							//
							double height = sampler.sample(u*stepU, v*stepV);
							// Each sample is divided by the scene coordinate system's to-meter
							// factor before being stored.
							height /= render2meter;
							
							//
							// Store
							//
							frame.setBrightness(u, v, 0, (float)height);
						}
					}		
				}
				
				//
				// Compute metadata
				//
				Vector3Df scale = attribute.getScale();
				Vector3Df translation = attribute.getTranslation();
				
				//
				// Compute geometry
				//
				double translateX = model.getOrigin().render2wcX(translation.x());
				double translateY = model.getOrigin().render2wcZ(translation.z());
				// Per-pixel size is the terrain extent divided by the factor and the pixel count.
				// Example: scale.x 1000, factor 1 and 500 columns give 2 per pixel. Y is negated
				// so that image rows run toward decreasing world Y.
				double scaleX = scale.x() / render2meter / frame.dimI;
				double scaleY = -scale.z() / render2meter / frame.dimJ;
				
				// The array follows the GDAL geotransform order: origin X, pixel width, rotation,
				// origin Y, rotation, pixel height.
				boolean addGeoMetadata = format == TerrainImageExportWizardPage.Format.GEOFLOAT32;
				if(addGeoMetadata && sink instanceof StillFrameStreamSink) {
					Map<String,Object> metadata = new HashMap<>();
					metadata.put("projectionRef", cs.getEsriWKT());
					metadata.put("geoTransform", new double[] { 
						translateX / render2meter, scaleX, 0, 
						- translateY / render2meter, 0, scaleY });
					((StillFrameStreamSink)sink).setGeoMetadata(metadata);
				}
				
				// Min/max metadata is added for every still-image sink, whatever the format.
				if(sink instanceof StillFrameStreamSink) {
					((StillFrameStreamSink)sink).setMetadata(HeightmapAttribute.createMinMaxMetadata(frame));
				}
				
				//
				// Write the frame in the selected format; 8 bit output
				// is written from a 16 bit frame
				//
				switch (format) {
				// The 16-bit frame is built as usual, and the sink is told to reduce it to 8 bits
				// when writing.
				case GREY8:
					((StillFrameStreamSink)sink).writeGREY16asGREY8(true);
					sink.setFrame(new Grey16Frame(frame));
					break;
				case GREY16:
					sink.setFrame(new Grey16Frame(frame));
					break;
				case FLOAT32:
					sink.setFrame(frame);
					break;
				case GEOFLOAT32:
					sink.setFrame(frame);
					break;
				}
				
				// Only non-geo formats get a world file; its origin is shifted by half a pixel to
				// the centre of the first pixel. Example: scaleX 2 moves X by 1. A failed write is
				// turned into an exception so the catch below logs it.
				if (!addGeoMetadata && !writeWorldFile(file, translateX / render2meter + scaleX/2.0, - translateY / render2meter + scaleY/2.0, scaleX, scaleY))
					throw new IOException("Unable to write the world file of " + file);
			} catch(Throwable ex) {
				log.severe("Terrain image export failed for terrain \"" + layers[i].getLabel() + "\".", ex);
			} finally {
				monitor.worked(1);
			}
		}
		
		//
		// Done
		//
		monitor.done();
	}
	
	/**
	 * Builds the world file extension from the first and last letter of the image extension plus
	 * "w", e.g. "tif" gives "tfw" and "png" gives "pgw". It writes the six values in the order
	 * scaleX, 0, 0, scaleY, X, Y.
	 */
	private static boolean writeWorldFile(File file, double translateX, double translateY, double scaleX, double scaleY) {
		String fileName = file.getName();
		String path = file.getParent();
		int p = fileName.lastIndexOf('.');
		// A name without a dot has no extension to derive from, so no world file is written.
		if (p < 0) return false;
		String baseName = fileName.substring(0, p);
		String ext = fileName.substring(p + 1);
		String worldExtension = ext.substring(0,1) + ext.substring(ext.length() - 1) + "w";
		File worldFile = new File(path, baseName + "." + worldExtension);
		try {
			worldFile.createNewFile();
			
			FileWriter fileWriter = new FileWriter(worldFile);  
			PrintWriter printWriter = new PrintWriter(fileWriter);
			
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(scaleX)));
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(0.0)));
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(0.0)));
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(scaleY)));
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(translateX)));
			printWriter.println(String.format("%.15f", NumberUtilities.valueOf(translateY)));
			
			printWriter.close();
			fileWriter.close();
			return true; 
		} catch (IOException e) {
			e.printStackTrace(); 
		}
		return false;
	}

	/**
	 * Prepares the filenames
	 */
	private static String[] prepareFilenames(String pathName, String fileName, String extension, CEFunctionAttributeLayer[] layers) {
		// With one layer the name is used as given; otherwise each layer gets "_" plus the unique
		// name produced for it. Example: "/out", "terrain" and "tif" with names n1 and n2 give
		// "/out/terrain_n1.tif" and "/out/terrain_n2.tif".
		String prefix = pathName + File.separator;		
		
		if(layers.length == 1) { // no layer name suffix if only one layer
			return new String[] { prefix + fileName + "." + extension };
		}
		
		String[] names = ModelExportUtilities.extractUniqueNames(Arrays.asList(layers), '_').toArray(new String[0]);
		
		for(int i=0 ; i<names.length ; i++) {
			names[i] = prefix + fileName + '_' + names[i] + '.' + extension;
		}
		
		return names;
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		
		// Runs before addPages, whose checks depend on both fields set here.
		model = CEModelProvider.getDefault().getCurrentModel();
		
		layers = AttrLayerUtilities.filterTerrainLayers(selection.toList()).toArray(new CEFunctionAttributeLayer[0]); 
	}
}
