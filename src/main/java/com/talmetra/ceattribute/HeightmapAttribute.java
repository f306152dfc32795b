/*
 * Backs a terrain layer whose elevation comes from a heightmap pixmap. It keeps up to five texture
 * paths with one selected, a min/max height range, a wireframe alpha and an optional float frame
 * of alignment deltas. The deltas are stored as a 16-bit PNG beside the scene: init reads it back
 * using its range metadata, and preSerialize writes it, or deletes it when no deltas exist.
 * Evaluation runs through a TerrainSampler built from the compiled function file.
 * updateFunctionEval configures that sampler with resolution, deltas, filtering, offset and height
 * range before use. The texture frame is cached and dropped when the selection changes or the
 * watched file changes.
 */
package com.talmetra.ceattribute;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceattribute.terrain.PRTExportableTerrain;
import com.talmetra.ceattribute.terrain.RenderableTerrainFactory;
import com.talmetra.ceattribute.terrain.TerrainSampler;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEAttributeEvaluation;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.ResourceMonitor;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DRasterizer;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.StillFrameSource;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Serialized through the journal: members marked CEMember are persisted, while the cached frames,
 * dirty region and timestamp live only in memory.
 */
@CEContainer
public class HeightmapAttribute extends PixmapAttribute
{
	/**
	 * Shared plugin logger; all caught failures in this class are reported here rather than
	 * rethrown.
	 */
	private static final Log LOG = Activator.getDefault().log;
	
	/**
	 * Fallback resolution per axis when no heightmap frame can be loaded, so callers never get a
	 * zero-sized grid.
	 */
	public static final int MIN_RESOLUTION = 2;
	/**
	 * Size of the textures array; every channel index passed to getTexture(int), setTexture(int,
	 * String) or setSelectedTextureIndex must lie in 0..4.
	 */
	public static final int MAX_TEXTURES = 5;
	/**
	 * isWireframeEnabled treats any alpha other than 0 as enabled, so only these two values should
	 * be assigned.
	 */
	public  static final float WIREFRAME_ALPHA_ENABLED = 0.125f;
	public  static final float WIREFRAME_ALPHA_DISABLED = 0f;
	/**
	 * These names must match the AdaptableField names and the getFieldInfo lookups below, or the
	 * field flags and updates will target nothing.
	 */
	public static final String F_OBSTACLE = "obstacle";
	public static final String F_TEXTURE_FILE = "Image File";
	public static final String F_HEIGHTMAP_FILE = "Heightmap File";
	public static final String F_ENABLE_DELTA = "Apply Alignments";
	public static final String F_HEIGHTMAP_SAMPLING = "Heightmap Sampling";
	public static final String F_MIN_HEIGHT = "Minimum Height";
	public static final String F_MAX_HEIGHT = "Maximum Height";
	
	@CEMember private float wireframeAlpha;
	
	/**
	 * Read only in init, where a non-null value is moved into textures[0] and then cleared.
	 */
	@CEMember @Deprecated private String  texture;
	
	/**
	 * One path per texture channel; selectedTextureIndex chooses which slot getTexture and
	 * setTexture(String) use.
	 */
	@CEMember private String[] textures = new String[ MAX_TEXTURES ];
	
	@CEMember private int selectedTextureIndex;
	
	/**
	 * When set, this frame takes precedence over any texture file in getTextureFrame.
	 */
	private Frame streamedFrame;
	/**
	 * Lazily filled cache; null means the next getTextureFrame call rebuilds it.
	 */
	private Frame textureFrame;
	@CEMember private ImageDownloadMetadata textureMetadata;
	
	/**
	 * Per-sample elevation offsets from terrain alignment, normally sized to the heightmap
	 * resolution; null means no alignments exist and the delta PNG is deleted on save.
	 */
	FloatFrame deltaFrame; 
	
	/** @deprecated since 2023.0 */
	@SuppressWarnings("unused") @CEMember @Deprecated(since="2023.0") 
	private int resolutionU;
	
	/** @deprecated since 2023.0 */
	@SuppressWarnings("unused") @CEMember @Deprecated(since="2023.0") 
	private int resolutionV;
	
	/**
	 * Passed to the sampler as the height range; may be overwritten by the function-code migration
	 * in init.
	 */
	@CEMember private double minHeight;
	
	@CEMember private double maxHeight;
	
	@CEMember private boolean deltaEnabled = true;
	
	/**
	 * A width and height of -1 mark "nothing dirty"; setDirty relies on isEmpty being true for
	 * this value.
	 */
	private Rectangle dirtyRegion = new Rectangle( 0, 0 , -1, -1 );
	
	/**
	 * Timestamp of the last accepted heightmap file, used by pixmapChange to ignore repeated sets
	 * of an unchanged file.
	 */
	private long lastPixmapModTime;

	/**
	 * Uses null bounds, empty function code and a 0..0 height range.
	 */
	public HeightmapAttribute( CEFunctionAttributeLayer layer, String texture, String pixmap )
	{
		this( layer, texture, pixmap, null , "", new HeightRange(0,0) );
	}
	
	/**
	 * Builds from in-memory frames; unlike the other constructors it neither sets the file-field
	 * flags nor watches a texture, and all texture slots stay null.
	 */
	public HeightmapAttribute(CEFunctionAttributeLayer layer, Frame frame, FloatFrame deltaFrame, double[] bounds, String functionCode)
	{
		super(layer, frame, bounds, functionCode);
		this.deltaFrame = deltaFrame;
	}
	
	/**
	 * The given texture goes into slot 0, the wireframe starts disabled and the texture file is
	 * registered for change events.
	 */
	public HeightmapAttribute( CEFunctionAttributeLayer layer, String texture, String pixmap , double[] bounds, String functionCode, HeightRange range )
	{
		super( layer, pixmap , bounds,  functionCode);
		
		this.minHeight = range.min;
		this.maxHeight = range.max;
		
		textures[0] = texture;
		wireframeAlpha = WIREFRAME_ALPHA_DISABLED;
		initFields();
		watchTexture();
	}
	
	// Required for Serialization
	public HeightmapAttribute(CEJournal journal)
	{
		super(journal);
		// Only the field flags are set here; member values arrive later through init.
		initFields();
	}
	
	/**
	 * Marks both file fields as workspace file pickers limited to the extensions StillFrameSource
	 * can read.
	 */
	private void initFields()
	{
		String[] extensions = StillFrameSource.getPixmapExtensions();
		
		getFieldInfo( F_TEXTURE_FILE ).
			set( Flags.Flag.WS_FILE, extensions );
		
		getFieldInfo( F_HEIGHTMAP_FILE ).
			set( Flags.Flag.WS_FILE, extensions );
	}
	
	
	/**
	 * Order matters: the superclass restores members first, then the texture is migrated and
	 * watched, the function code is migrated, and finally the delta frame is reloaded from its
	 * PNG.
	 */
	@Override protected void init( CEJournal journal, IProgressMonitor monitor) throws CETransactionException
	{
		super.init(journal, monitor);
		
		// Migrates an old single-texture value into slot 0 unless slot 0 is already filled,
		// creating the array if it was not restored.
		if(texture != null && (textures == null || textures[0] == null))
		{
			if(textures == null) textures = new String[ MAX_TEXTURES ];
			textures[0] = texture;
			texture = null;
		}
		watchTexture();
		
		handleLegacy( journal );
		
		try 
		{
			// forceCreate is false so loading never creates the data folder; a missing file simply
			// leaves deltaFrame unchanged.
			File file = WorkspaceResources.toFile(getDeltaFile(journal, false));
			if(file == null || !file.exists()) return;
		
			try(StillFrameSource source = (StillFrameSource) FrameSourceSinkRegistry.newSource(file))
			{
				Map<String, String> metadata = source.getMetadata();
				String minS = metadata.get("range_min");
				String maxS = metadata.get("range_max");
				
				// Without both range values the 16-bit samples cannot be mapped back to heights,
				// so the delta is not loaded.
				if(minS != null && maxS != null)
				{
					float[] minMax = {Float.parseFloat(minS), Float.parseFloat(maxS)};
					// The frame is assumed to decode as Grey16Frame; any cast or parse failure
					// falls through to the outer catch and is only logged.
					Grey16Frame grey16Frame = (Grey16Frame) source.getFrame(0.5d);
					this.deltaFrame = new FloatFrame(grey16Frame, minMax);
				}
			}
		}
		catch( Throwable t ) { LOG.warning( t ); }
	}
	
	/**
	 * The three rewrites run in sequence, each on the previous result, so a model older than every
	 * checked version receives all three: delta insertion, offset appending, then min/max
	 * extraction.
	 */
	private void handleLegacy( CEJournal journal )
	{
		if(CEModelProvider.getDefault().isOlderThan( getModel(), 2010, 3 ))
			setFunctionsCode( convertFunctionCode( getFunctionsCode() ) );
	
		if( CEModelProvider.getDefault().isOlderThan( getModel(), 2018, 1 ) || journal.isOlderThan(7, 2) )
			setFunctionsCode ( convertFunctionCodeToElevationOffset( getFunctionsCode() ));		
		
		if( CEModelProvider.getDefault().isOlderThan( getModel(), 2019, 0 ) || journal.isOlderThan(8, 0) )
			setFunctionsCode ( convertFunctionCodeToMinMaxHeight( getFunctionsCode() ));		
		
		
	}

	/**
	 * Creates the data folder only when there is a delta to write; deleting the file when
	 * deltaFrame is null keeps init from reloading stale alignments.
	 */
	@Override public void preSerialize(CEJournal journal)
	{
		try
		{
			IFile deltaFile = getDeltaFile(journal, deltaFrame != null);
			File file = WorkspaceResources.toFile(deltaFile);
			if(file == null) return;

			if(deltaFrame == null)
			{
				IOUtilities.delete(file);
			}
			else
			{
				try(IFrameSink sink = FrameSourceSinkRegistry.newSink(file))
				{
					if(sink instanceof StillFrameStreamSink)
					{
						// Range metadata is written only for sinks that accept it; init needs it
						// to reload the frame.
						Map<String, String> metadata = createMinMaxMetadata(deltaFrame);
						((StillFrameStreamSink)sink).setMetadata(metadata);
					}
					sink.setFrame(deltaFrame);
				}
			}
			// Refreshes the folder synchronously so the workspace sees the written or deleted file
			// at once.
			WorkspaceResources.refresh(deltaFile.getParent(), Exec.SYNC);
		}
		catch(Throwable t) { LOG.warning(t); }
	}

	/**
	 * Records the frame's value range as text, e.g. minMax {-2.5, 4.0} gives range_min "-2.5" and
	 * range_max "4.0"; init parses these back to rescale the 16-bit image.
	 */
	public static Map<String, String> createMinMaxMetadata(FloatFrame deltaFrame)
	{
		Map<String, String> metadata = new HashMap<>();
		float[] minMax = deltaFrame.getMinMax();
		metadata.put("range_min", Float.toString(minMax[0]));
		metadata.put("range_max", Float.toString(minMax[1]));
		return metadata;
	}
	
	/**
	 * Removes the listener added by watchTexture before the superclass tears down.
	 */
	@Override public void dispose()
	{
		RES_MON.removeResourceListener(this);
		super.dispose();
	}
	
	public float getWireframeAlpha(){
		return wireframeAlpha;
	}
	/**
	 * Used to enable the wireframe. 
	 */
	@AdaptableField( 
			flags = Flags.Flag.VISIBLE_OPTION, 
			name = "Wireframe", 
			tooltip = "Only visible when 'Wireframe on shaded/textured' is enabled in Viewports",
			prefix = "zz10")
	public boolean isWireframeEnabled(){
		// Exact comparison against 0f, matching the value setWireframeEnabled(false) assigns.
		if( wireframeAlpha != WIREFRAME_ALPHA_DISABLED ) return true;
		return false;
	}
	@AdaptableField(name="Wireframe")
	public void setWireframeEnabled( boolean enabled )
	{
		wireframeAlpha = enabled ? WIREFRAME_ALPHA_ENABLED : WIREFRAME_ALPHA_DISABLED;
	}
	
	/**
	 * Clearing the cache makes the next getTextureFrame call return this frame.
	 */
	public void setStreamedFrame(Frame frame)
	{
		this.streamedFrame = frame;
		this.textureFrame = null;
	}
	
	@AdaptableField(name=F_TEXTURE_FILE)
	public void setTexture( String texture )
	{
		// Writes only the selected slot, then invalidates the cache, re-watches and notifies.
		textures[selectedTextureIndex] = texture;
		
		resetTexture();
	}

	@AdaptableField(name=F_TEXTURE_FILE, flags={Flags.Flag.WS_FILE, Flags.Flag.NO_PREVIEW}, prefix="03")
	public String getTexture()
	{
		return textures[selectedTextureIndex];
	}
	
	/**
	 * Watches the file of the currently selected slot; nothing happens when the path does not
	 * resolve to a workspace file.
	 */
	private void watchTexture()
	{
		IFile file = getTextureFile();
		if(file == null) return;
		
		RES_MON.addResource(file, ResourceMonitor.FIRE_EVENT | ResourceMonitor.IGNORE_CHILDREN);
		RES_MON.addResourceListener(this, EnumSet.of(ResourceMonitor.ResourceChange.CONTENT_CHANGED,
				ResourceMonitor.ResourceChange.MOVED, ResourceMonitor.ResourceChange.REMOVED));		
	}
	
	@Override
	@AdaptableField(name=F_HEIGHTMAP_FILE)
	public void setPixmap(String pixmap)
	{
		// Skips all work when the same path is set again and its file timestamp has not changed.
		if(!pixmapChange(pixmap)) return;

		Frame oldFrame = getPixmapFrameOrNull();
	
		super.setPixmap(pixmap);
		

		// Deltas survive only if old and new frames both loaded and have identical dimensions;
		// otherwise they no longer line up with the samples and are dropped.
		Frame newFrame = getPixmapFrameOrNull();
		if(oldFrame == null || newFrame == null || oldFrame.dimI != newFrame.dimI || oldFrame.dimJ != newFrame.dimJ || oldFrame.dimK != newFrame.dimK)
			deltaFrame = null;
	}
	
	@Override
	@AdaptableField(name=F_HEIGHTMAP_FILE, flags={Flags.Flag.WS_FILE, Flags.Flag.NO_PREVIEW})
	public String getPixmap()
	{
		return super.getPixmap();
	}
	
	/**
	 * For a different path this returns true without touching the stored timestamp. For the same
	 * path it compares the file's local timestamp, with -1 for an empty path; e.g. the same path
	 * re-set after the file was rewritten has a newer timestamp, so the change proceeds and the
	 * new time is stored.
	 */
	private boolean pixmapChange(String pixmap)
	{
		if(Objects.equals(pixmap, getFieldInfo("Pixmap File").get()))
		{
			long newTime = pixmap.length() > 0 ? resolve(pixmap).getLocalTimeStamp() : -1;
			
			if(newTime == this.lastPixmapModTime) return false;
			this.lastPixmapModTime = newTime;
		}
		return true;
	}

	@AdaptableField(name=F_ENABLE_DELTA, tooltip = "If enabled, the built-in function \"elevationDelta\" returns the elevation deltas resulting from the terrain alignment tool. If disabled, the function returns 0.", prefix="06")
	public boolean getElevationDeltaEnabled()
	{
		return deltaEnabled;
	}
	
	@AdaptableField(name=F_ENABLE_DELTA)
	public void setElevationDeltaEnabled(boolean enableDelta)
	{
		this.deltaEnabled = enableDelta;
	}
	
	/**
	 * Overridden only to label the inherited filter as the heightmap sampling option.
	 */
	@Override
	@AdaptableField(name=F_HEIGHTMAP_SAMPLING, tooltip="Determines the smoothness of the layer value.", prefix="07")
	public PixmapFilter getFilter()
	{
		return filter;
	}
	
	@Override
	@AdaptableField(name=F_HEIGHTMAP_SAMPLING)
	public void setFilter(PixmapFilter filter)
	{
		if(this.filter != filter)
		{
			this.filter = filter;
		}
	}
	
	@AdaptableField(name = F_MIN_HEIGHT, tooltip = "Sets the minimum height of the terrain", prefix = "08")
	public double getMinHeight()
	{
		return minHeight;
	}
	
	@AdaptableField(name = F_MIN_HEIGHT)
	public void setMinHeight(double minHeight)
	{
		this.minHeight = minHeight;
	}
	
	@AdaptableField(name = F_MAX_HEIGHT, tooltip = "Sets the maximum height of the terrain", prefix = "09")
	public double getMaxHeight()
	{
		return maxHeight;
	}
	
	@AdaptableField(name = F_MAX_HEIGHT)
	public void setMaxHeight(double maxHeight)
	{
		this.maxHeight = maxHeight;
	}
	
	@Override
	public void compiled( XFile xmlDoc, String errorMsg, CGAFunctionEnvironment env )
	{
		super.compiled(xmlDoc, errorMsg, env);
		
	}

	/**
	 * Returns null when the heightmap is missing or smaller than 2x2, or when no sampler can be
	 * built.
	 */
	public IDerivable getTerrainDerivable( String name , int numSamplesU, int numSamplesV ) throws IOException
	{
		Frame frame = getPixmapFrameOrNull();
		if(frame == null || frame.dimI < 2 || frame.dimJ < 2) return null;
		
		
		TerrainSampler sampler = createTerrainSampler(true);
		if(sampler == null) return null;
		
		return new PRTExportableTerrain( sampler, this ).createDerivable( name, numSamplesU, numSamplesV );
	}

	
	
	/**
	 * Returns the shared functionsEval instance after reconfiguring it, so a later
	 * updateFunctionEval also changes this sampler; every evaluation failure is rethrown as
	 * IOException.
	 */
	public TerrainSampler createTerrainSampler(boolean terrainDeltaEnabled) throws IOException
	{
		if(!hasElevation()) return null;
		
		try {
			updateFunctionEval(wrapAsObject( getLayer() ), terrainDeltaEnabled,0,0);
			return (TerrainSampler) functionsEval;
		} 
		
		catch (Throwable t) { throw new IOException(t); }
	}

	/**
	 * Elevation exists only if the "Default" style of the compiled function file declares an
	 * attribute named exactly "elevation".
	 */
	private boolean hasElevation()
	{
		CGAFunctionEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment( getFunctionFile() );
		
		for(Definition def : env.getStyle( "Default" ).getDeclaredAttributes())
			if(def.getName().equals("elevation"))
				return true;
		
		return false;
	}

	/**
	 * @return the resolution of the underlying heightmap attribute
	 */
	@Override
	public float getElevationResolution()
	{
		// Samples per unit of layer area: e.g. a 512x512 heightmap scaled to 1024x1024 gives
		// 262144 / 1048576 = 0.25.
		Vector3Df s = getScale();
		
		final int elevationResolutionU = RenderableTerrainFactory.getElevationResolutionU( this );
		final int elevationResolutionV = RenderableTerrainFactory.getElevationResolutionV( this );
		return elevationResolutionU * elevationResolutionV / ( s.x() * s.z() );
	}

	/**
	 * Precedence: streamed frame, then gray for an empty path, then the loaded file; a missing or
	 * unreadable file yields the unknown-texture frame.
	 */
	public Frame getTextureFrame()
	{
		if(textureFrame == null)
		{
			if(streamedFrame != null) textureFrame = streamedFrame;
			else
			if(RefUtilities.emptyOrNull(getTexture())) textureFrame = C3DAssets.Frames.GRAY.getFrame();
			else
			{
				IFile file = getTextureFile();
				
				if(file != null && file.exists())
					try(IFrameSource source = FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(file)))
					{
						textureFrame = source.getFrame(0.5d).copy();
						
						// Change notification is fired only when loading on the SWT thread.
						if(EXE.isSWTThread())
							getModel().getChangeCore().
								changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
					} catch (Exception e) { LOG.warning("Could not load texture:" + getTexture(), e); }
					
				// Because a fallback is cached, a failed load is not retried until the cache is
				// cleared by resetTexture, setStreamedFrame or a resource change.
				if(textureFrame == null)
					textureFrame = C3DAssets.Frames.UNKNONW_TEXTURE.getFrame();
			}
		}
		return textureFrame;
	}
	
	/**
	 * Only a change to the selected texture's file clears the cache and fires a property change;
	 * other resources are left to the superclass.
	 */
	@Override
	public void resourcesContentChanged(Collection<IResource> resources)
	{
		super.resourcesContentChanged(resources);
		
		IFile textureFile = getTextureFile();
		for(IResource resource : resources)
			if(resource.equals(textureFile))
			{
				this.textureFrame = null;
				
				getModel().getChangeCore().
					changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
			}
	}

	public IFile getTextureFile()
	{
		return resolve(getTexture());
	}

	/**
	 * Adds only a type check to the superclass comparison, so hashCode stays consistent by
	 * delegating.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof HeightmapAttribute))return false;
		if(!super.equals(other))return false;
		return true;
	}
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	/**
	 * Plain immutable pair; nothing checks that min is at most max.
	 */
	public static final class HeightRange
	{
		public final double min;
		public final double max;
		public HeightRange(double min, double max) { this.min = min;  this.max = max;}
	}
	
	/**
	 * Resolution, translation and scale are captured once when the rasterizable is created, so
	 * later layer changes are not reflected; the raster Y axis uses the z components.
	 */
	public C3DRasterizer.IRasterizable getRasterizable()
	{
		return new C3DRasterizer.IRasterizable()
		{
			private final int numSamplesX;
			private final int numSamplesY;
			private final Vector3Df translation;
			private final Vector3Df scale;
		
			{
				numSamplesX = getHeightMapResolutionU();
				numSamplesY = getHeightMapResolutionV();
				translation = getTranslation();
				scale		= getScale();
			}

			@Override public int getNumSamplesX() { return numSamplesX; }
			@Override public int getNumSamplesY() { return numSamplesY; }
			public float getOriginX() { return translation.x(); }
			public float getOriginY() { return translation.z(); }
			@Override public float getWidthX() { return scale.x(); }
			@Override public float getWidthY() { return scale.z(); }
		};
	}
	
	/**
	 * Wraps the live frame without copying, so later writes through setDeltaSubframe are visible
	 * to holders of the result.
	 */
	public ImmutableDeltaFrame getDeltaFrame()
	{
		if(deltaFrame == null) return null;
		return new ImmutableDeltaFrame(deltaFrame);
	}
	
	/**
	 * Returns a frame sized to the current heightmap: zeros when no delta exists or no sampler is
	 * available, a new frame built from the stored one when sizes match, otherwise a resampled
	 * delta.
	 */
	public DeltaFrame createMutableDeltaFrame()
	{
		final int heightMapResolutionU = getHeightMapResolutionU();
		final int heightMapResolutionV = getHeightMapResolutionV();
		
		if(deltaFrame == null)
			return new DeltaFrame(new FloatFrame(heightMapResolutionU, heightMapResolutionV));
		
		if(deltaFrame.dimI == heightMapResolutionU && deltaFrame.dimJ == heightMapResolutionV )
			return new DeltaFrame(new FloatFrame(deltaFrame));
		
		// The warning fires only when the stored delta is larger on some axis, since resampling
		// then loses detail.
		if(deltaFrame.dimI > heightMapResolutionU || deltaFrame.dimJ > heightMapResolutionV)
			LOG.warning(I18N.THE_DELTA_MAP_RESOLUTION_WAS_REDUCED_WHEN_ALIGNING_IT_TO_THE_ELEVATION_MAP_RESOLUTION__CONSIDER_MANUALLY_INCREASING_THE_ELEVATION_MAP_RESOLUTION_BEFORE_EDITING_THE_TERRAIN_TO_AVOID_THIS_RESOLUTION_REDUCTION_.value());
		
		
		TerrainSampler sampler;
		try {
			sampler = createTerrainSampler(true);
		} catch (IOException e) {
			LOG.warning(e);
			return new DeltaFrame(new FloatFrame(heightMapResolutionU, heightMapResolutionV));
		}
		if(sampler == null)
			return new DeltaFrame(new FloatFrame(heightMapResolutionU, heightMapResolutionV));
		
		FloatFrame base = new FloatFrame(heightMapResolutionU, heightMapResolutionV);
		// The sampler was configured with the stored delta by createTerrainSampler, so base holds
		// terrain plus delta at the new resolution.
		sampler.fillFloatFrame(base);
		
		FloatFrame compare = new FloatFrame(heightMapResolutionU, heightMapResolutionV);
		// Clearing the delta on the shared sampler gives the bare terrain; it stays cleared until
		// the next updateFunctionEval.
		sampler.setDelta(null);
		sampler.fillFloatFrame(compare);
		
		// Subtracting leaves only the delta, e.g. 12.0 with alignments and 10.5 without gives 1.5
		// at that sample.
		for( int y = 0; y < heightMapResolutionV; y++)
			for( int x = 0; x < heightMapResolutionU; x++)
				base.setBrightness(x, y, 0, base.getBrightness(x, y, 0) - compare.getBrightness(x, y, 0));		
	
		return new DeltaFrame(base);
	}
	
	/**
	 * Stores the wrapped frame itself, not a copy; the assertion checks dimensions only for
	 * mutable DeltaFrame arguments.
	 */
	public void setDeltaFrame(ImmutableDeltaFrame deltaFrame)
	{
		assert deltaFrame == null || !(deltaFrame instanceof DeltaFrame) ||
				deltaFrame.getDimI() == getHeightMapResolutionU() && deltaFrame.getDimJ() == getHeightMapResolutionV();
		
		this.deltaFrame = deltaFrame == null ? null : deltaFrame.deltaFrame;
	}
	
	/**
	 * Writes into the stored frame in place; deltaFrame must already exist.
	 */
	public void setDeltaSubframe(int offsetU, int offsetV, FloatFrame subframe)
	{
		deltaFrame.setSubframe(offsetU, offsetV, 0, subframe);
	}
	
	/**
	 * Resolves to the "<scene>_cej" folder in the project's data folder, e.g. scene "town.cej"
	 * gives town_cej/elevation_delta_<layer uuid>.png; null without a current project or a scene
	 * file name.
	 */
	private IFile getDeltaFile(CEJournal journal, boolean forceCreate) throws CoreException
	{
		IProject project = CEFolder.getCurrentProject();
		if(project == null) return null;

		String sceneFileName = null;
		if(journal != null) sceneFileName = journal.getFileName();
		// The journal's file name is preferred; an empty or missing one falls back to the model's
		// file.
		if(RefUtilities.emptyOrNull(sceneFileName))
		{
			IFile file = CEModelProvider.getDefault().getFile(getModel());
			if(file != null) sceneFileName = file.getName();
		}
		if(sceneFileName == null) return null;
		
		String folderName = TextUtilities.getFileNameWithoutExtension(sceneFileName) + "_cej"; //$NON-NLS-1$

		IFolder dataFolder = CEFolder.DATA.getFolder(project, false).getFolder(new Path(folderName));
		// The folder is created only on request, so read paths never create directories.
		if(!dataFolder.exists() && forceCreate)
		{
			WorkspaceResources.createFolder(dataFolder);
		}
		return dataFolder.getFile("elevation_delta_" + getLayer().getUUIDString() + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Read-only view over a FloatFrame using channel 0; the frame is held by reference.
	 */
	public static class ImmutableDeltaFrame 
	{
		private final FloatFrame deltaFrame;
		
		public ImmutableDeltaFrame(FloatFrame deltaFrame) 
		{
			this.deltaFrame = deltaFrame;
		}
		
		public int getDimI() { return deltaFrame.dimI; }
		
		public int getDimJ() { return deltaFrame.dimJ; }
		
		public float getDelta(int i, int j) { return deltaFrame.getBrightness(i, j, 0); }
		
		/**
		 * Fractional coordinates are interpolated bilinearly between neighbouring samples.
		 */
		public float getDelta(double i, double j) { return deltaFrame.getBrightnessBilinear(i, j, 0); }
		
		public FloatFrame getSubframe(int offsetI, int offsetJ, int dimI, int dimJ)
		{ return deltaFrame.getSubframe(offsetI, offsetJ, 0, dimI, dimJ, 1); }

		public boolean checkResolutionMatch(ImmutableDeltaFrame dframe)
		{
			if(dframe == null) return false;
			FloatFrame frame = dframe.deltaFrame;
			if(deltaFrame.dimI != frame.dimI || deltaFrame.dimJ != frame.dimJ) return false;
			return true;
		}
	}
	
	/**
	 * Keeps its own reference to the same frame because the superclass field is private.
	 */
	public static final class DeltaFrame extends ImmutableDeltaFrame
	{
		private final FloatFrame deltaFrame;
		
		public DeltaFrame(FloatFrame deltaFrame) 
		{
			super(deltaFrame);
			this.deltaFrame = deltaFrame;
		}
		
		public void setDelta(int i, int j, float delta) { deltaFrame.setBrightness(i, j, 0, delta); }
		
		/**
		 * The returned copy wraps a new FloatFrame built from this one.
		 */
		public DeltaFrame copy()
		{ return new DeltaFrame(new FloatFrame(deltaFrame)); }
	}
	
	/**
	 * Any load failure is logged and reported as null, which the resolution getters turn into
	 * MIN_RESOLUTION.
	 */
	public Frame getPixmapFrameOrNull()
	{
		try { return getPixmapFrame(); } 
		catch(Throwable t) { LOG.warning( t ); return null; } 
	}

	public int getHeightMapResolutionU()
	{
		Frame frame = getPixmapFrameOrNull();
		if(frame == null) return MIN_RESOLUTION;

		return frame.dimI;
	}
	
	public int getHeightMapResolutionV()
	{
		Frame frame = getPixmapFrameOrNull();
		if(frame == null) return MIN_RESOLUTION;

		return frame.dimJ;
	}

	/**
	 * Finds "attr ", "elevation" and "=" separated only by spaces, then inserts " elevationDelta
	 * +" after the "=": e.g. "attr elevation = map_01(r, 0, 100)" becomes "attr elevation =
	 * elevationDelta +  map_01(r, 0, 100)" with two spaces, the form the offset migration later
	 * matches. If any part is missing the text is returned unchanged.
	 */
	private static String convertFunctionCode( String functionsCode )
	{		
		final String[] parts = { "attr ", "elevation", "=" };  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		
		int[] indices = new int[parts.length];
		
		int p = 0;

		// Try locating the parts with nothing but blanks between them
		
		search: while(true)
		{
			// Search the parts
			
			for(int j = 0; j < parts.length; j++)
			{
				indices[j] = functionsCode.indexOf( parts[j], p );
				
				// If part not found, we're done
				
				if( indices[j] == -1 )
					return functionsCode;
			}
			
			// make sure there is only white space between the parts, otherwise search again from the offending character
			
			final int c = parts.length - 1;
			
			// Any non-space character between parts, including a tab, restarts the search from
			// that character.
			for(int k=0; k<c; k++)
			{
				for(int l=( indices[k] + parts[k].length() ); l<indices[k+1]; l++)
					if( functionsCode.charAt( l ) != ' ' )
					{
						p = l;
						continue search;
					}
			}
			
			// Insert after the attr elevation part
			
			final int index = indices[parts.length-1] + parts[parts.length-1].length();
			
			return functionsCode.substring( 0, index ) + " " +  //$NON-NLS-1$
					"elevationDelta" + " + " + //$NON-NLS-1$ //$NON-NLS-2$
					functionsCode.substring( index );
		}
	}
	
	/**
	 * Appends " + elevationOffset" to lines in either of the two generated elevation forms. When
	 * nothing matches the input is returned untouched; otherwise lines are rejoined with "\n", so
	 * empty lines are dropped and CRLF endings become LF.
	 */
	private static String convertFunctionCodeToElevationOffset( String functionsCode )
	{		
		final String[] lines = functionsCode.split("\r?\n"); //$NON-NLS-1$
		
		final List<String> converted = new ArrayList<>(lines.length);
		
		boolean modified = false;
		
		for( String line : lines )
			if( !line.isEmpty() )
			{
				if( line.startsWith( "attr elevation = map_01(" ) && line.endsWith( ") + elevationDelta" )) //$NON-NLS-1$ //$NON-NLS-2$
				{
					converted.add( line + " + " + "elevationOffset" ); //$NON-NLS-1$ //$NON-NLS-2$
					modified = true;
				}
				else if( line.startsWith( "attr elevation = elevationDelta +  map_01(" ) && line.endsWith( ")" )) //$NON-NLS-1$ //$NON-NLS-2$
				{
					converted.add( line + " + " + "elevationOffset" ); //$NON-NLS-1$ //$NON-NLS-2$
					modified = true;
				}
				else
					converted.add( line );
			}
		
		if(!modified) return functionsCode;
			
		String retval = new String();
		final int c = converted.size();
		
		for( int i=0; i<c; i++ )
		{
			if( i>0 )
				retval += "\n"; //$NON-NLS-1$
			retval += converted.get( i );
		}

		return retval;
	}
	
	/**
	 * Replaces the literal bounds of the first map_01 call with the minHeight and maxHeight
	 * identifiers and stores the parsed numbers in the fields, e.g. "map_01(red, 0, 250.5)" sets 0
	 * and 250.5. A second match or any parse failure leaves both the code and the fields
	 * unchanged.
	 */
	private String convertFunctionCodeToMinMaxHeight( String functionsCode )
	{
		try 
		{
			Matcher matcher = Pattern.compile( "map_01\\(([a-zA-Z]+), ?([0-9\\.-]+), ?([0-9\\.-]+)\\)" ).matcher( functionsCode );  //$NON-NLS-1$
			if(!matcher.find()) return functionsCode;
			
			double minHeight = Double.parseDouble(matcher.group(2));
			double maxHeight = Double.parseDouble(matcher.group(3));
			
			StringBuilder builder = new StringBuilder();
			
			String pre = functionsCode.substring(0, matcher.start());
			builder.append(pre);
			
			builder.append("map_01"); //$NON-NLS-1$
			builder.append("(").append(matcher.group(1)).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
			builder.append("minHeight").append(", ").append("maxHeight").append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
			String post = functionsCode.substring(matcher.end());
			builder.append(post);
			
			// find continues after the first match, so a second map_01 call aborts before the
			// fields are touched.
			boolean multipleMatches = matcher.find();
			if(multipleMatches) return functionsCode;
	
			this.minHeight = minHeight;
			this.maxHeight = maxHeight;
			return builder.toString();
		} 
		catch(Throwable t) { return functionsCode; }
	}

	/**
	 * Instantiates the class compiled from the function file for TerrainSampler; null when the
	 * build state has no such class.
	 */
	@Override protected CEAttributeEvaluation createFunctionEval() throws InstantiationException, IllegalAccessException, 
		IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter, CGAException.UnexpectedToken, 
		CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		Class clazz = CGAGlobalBuildState.getDefault().
			getBuildState(getFunctionFile()).getClass( TerrainSampler.class );
		
		if( clazz == null ) return null;
		
		return (CEAttributeEvaluation) CGABuildState.newCGBInstance( clazz );
	}
	
	/**
	 * Runs after the superclass prepares functionsEval and configures it only when it is a
	 * TerrainSampler.
	 */
	@Override
	protected void updateFunctionEval(IAttributeObject target, boolean evaluateDelta, float u, float v) throws 
	InstantiationException, IllegalAccessException, IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType, 
	CGAException.IllegalParameter, CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		super.updateFunctionEval(target, evaluateDelta, u, v);
		
		if(functionsEval instanceof TerrainSampler)
			try
			{
				TerrainSampler sampler = (TerrainSampler) functionsEval;
				sampler.numUSamples		= getHeightMapResolutionU();
				sampler.numVSamples		= getHeightMapResolutionV();
				// Deltas apply only when the layer option and the caller's evaluateDelta flag are
				// both true.
				sampler.setDelta(getElevationDeltaEnabled() && evaluateDelta ? getDeltaFrame() : null);
				sampler.setBilinear(filter == PixmapFilter.LINEAR);
				
				
				// The layer's render-space Y translation is converted to world coordinates and
				// becomes the elevationOffset term.
				final float worldY = getModel().getOrigin().render2wcY( getTranslation().y() );
				sampler.setElevationOffset( worldY );
				sampler.setMinHeight(minHeight);
				sampler.setMaxHeight(maxHeight);
				
			} catch(Throwable t) {} // failures while configuring the sampler are ignored
	}

	/**
	 * Re-adds the metadata field group so the new value is shown.
	 */
	public void setTextureMetadata(ImageDownloadMetadata textureMetadata) 
	{
		this.textureMetadata = textureMetadata;
		addPixmapMetadataFieldInfo();
	}
	
	@Override protected void addPixmapMetadataFieldInfo()
	{
		super.addPixmapMetadataFieldInfo();
		
		if(textureMetadata != null)
			getHelper().add(textureMetadata, this, "Texture metadata", Flags.Style.GROUP); //$NON-NLS-1$
	}

	public String getTexture(int channel) 
	{
		return textures[channel];
	}
	
	public IFile getTextureFile( int channel )
	{
		return resolve(getTexture( channel ));
	}

	public int getSelectedTextureIndex() 
	{
		return selectedTextureIndex;
	}
	
	/**
	 * An unchanged index is a no-op; a new one invalidates the cache, watches that slot's file and
	 * refreshes the field.
	 */
	public void setSelectedTextureIndex(int selectedTextureIndex)
	{
		if(this.selectedTextureIndex != selectedTextureIndex)
		{
			this.selectedTextureIndex = selectedTextureIndex;
			
			resetTexture();
		}
	}
	
	/**
	 * The previously watched file is not removed from the monitor; its changes are filtered out in
	 * resourcesContentChanged because only the selected file matches.
	 */
	private void resetTexture()
	{
		textureFrame = null;
		watchTexture();
		
		getModel().getChangeCore().
			changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, getLayer(), this);
		
		getFieldInfo(F_TEXTURE_FILE).update();
	}

	/**
	 * Unlike setTexture(String), this neither clears the cached frame nor notifies listeners.
	 */
	public void setTexture(int channel, String texturefile) 
	{
		textures[channel] = texturefile;
	}

	/**
	 * Produces "attr elevation = map_01(<channel>, minHeight, maxHeight) + elevationDelta +
	 * elevationOffset", the form the migrations converge on.
	 */
	public static String getFunctionCode(FunctionEvaluation.Channel selectedChannel) 
	{
		return new StringBuilder("attr elevation = map_01(")
				.append(selectedChannel).append(", ")
				.append("minHeight").append(", ")
				.append("maxHeight").append(") + ")
				.append("elevationDelta").append(" + ")
				.append("elevationOffset").toString();
	}

	@Override
	public IAttributeLayerRenderer createRenderer()
	{
		return new TerrainLayerRenderer(this);
	}

	/**
	 * Returns the live rectangle; callers see later unions.
	 */
	public Rectangle getDirtyRegion()
	{
		return dirtyRegion;
	}

	public void resetDirtyRegion()
	{
		dirtyRegion = new Rectangle( 0, 0, -1, -1 );
	}

	/**
	 * The first dirty area is copied, later ones are unioned: (0,0,10,10) then (20,5,5,5) gives
	 * (0,0,25,10).
	 */
	public void setDirty(Rectangle areaDirty)
	{
		if(dirtyRegion.isEmpty())
		{
			dirtyRegion = new Rectangle( 
					areaDirty.x, 
					areaDirty.y, 
					areaDirty.width, 
					areaDirty.height );
		}
		else
		{
			dirtyRegion.add(areaDirty);
		}
	}

	/**
	 * Narrows the return type to the function layer type this attribute is constructed with.
	 */
	@Override
	public CEFunctionAttributeLayer getLayer()
	{
		return (CEFunctionAttributeLayer) super.getLayer();
	}
	
	/**
	 * Evaluates the "elevation" attribute at the given layer coordinates; the result may be null.
	 */
	public Double sampleHeight(float x , float y)
	{
		return getFloatAttribute("elevation", getLayer(), x, y);
	}
	
	/**
	 * Temporarily swaps in the given delta and, when bilinear is requested, the linear filter,
	 * then restores both; with bilinear false the current filter is kept rather than forced to
	 * nearest.
	 */
	public Double sampleHeight(float x , float y, ImmutableDeltaFrame deltaFrame, boolean bilinear)
	{
		FloatFrame oldDelta = this.deltaFrame;
		this.deltaFrame = deltaFrame == null ? null : deltaFrame.deltaFrame;
		PixmapFilter oldFilter = filter;
		filter = bilinear ? PixmapFilter.LINEAR : filter;
		
		Double height = sampleHeight(x,y);
		
		this.deltaFrame = oldDelta;
		filter = oldFilter;

		sampleHeight(x,y);
		
		return height;
	}
}
