/*
 * Draws a heightmap attribute's terrain as a terrain renderer registered with the scene's terrain
 * unit. The constructor starts with a FunctionQuad placeholder and a basemap texture built from
 * the attribute's texture frame. refreshScene reloads the texture, translation and scale, rebuilds
 * the terrain through RenderableTerrainFactory, falls back to a FunctionQuad if that throws or
 * returns null, and re-registers this renderer. getBoundingBox and render both apply the cached
 * transform to the terrain's local geometry. dispose() only sets a flag and hands off; GL
 * resources are freed in dispose(GL4).
 */
package com.talmetra.ceattribute;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.terrain.RenderableTerrainFactory;
import com.talmetra.cemodel.environment.LightSetupUnitFactory;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.units.C3DTerrainContentUnit;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.RGBA8Frame;

/**
 * Renders the terrain model. 
 * C3DTerrainContentUnit manages a list of ITerrainRenderer's.
 */
public class TerrainLayerRenderer implements IAttributeLayerRenderer, C3DTerrainContentUnit.ITerrainRenderer, IC3DDisposable
{
	private static final Log LOG = Activator.getDefault().log;
	
	/**
	 * Translation and scale feed the cached transform, which stays identity until a setter runs.
	 */
	private Vector3Df translation = new Vector3Df(0f, 0f, 0f);
	private Vector3Df scale = new Vector3Df(1f, 1f, 1f);
	private Matrix4x4f transform = Matrix4x4f.identity();
	
	/**
	 * One texture is kept across terrain rebuilds; only its handle is passed to the factory.
	 */
	private final C3DGLTexture basemapTexture;
	private C3DGLTexture.C3DGLTextureHandle basemapTextureHandle;
	private IRenderableTerrain terrain;
	private final HeightmapAttribute heightmapAttribute;
	private boolean disposed = false;

	public TerrainLayerRenderer(HeightmapAttribute heightmapAttribute)
	{
		this.heightmapAttribute = heightmapAttribute;
		// Placeholder, so render and getBoundingBox have a terrain before the first refresh.
		terrain = new FunctionQuad(heightmapAttribute);
		basemapTexture = new C3DGLTexture(
			heightmapAttribute.getTextureFrame(), 
			C3DTexture.FilterMode.LINEAR_MIPMAP_LINEAR, 
			C3DTexture.FilterMode.LINEAR_MIPMAP_LINEAR, 
			C3DTexture.WrapMode.CLAMP_TO_EDGE, 
			true);
		basemapTextureHandle = basemapTexture.newHandle();
	}

	private void recomputeTransform()
	{
		// Builds a fresh matrix from the translation, then applies the scale with tmp passed to
		// scale.
		transform = new Matrix4x4f();
		Matrix4x4f tmp = new Matrix4x4f();
		transform.setTranslate(translation.x(), translation.y(), translation.z());
		transform.scale(scale.x(), scale.y(), scale.z(), tmp);
	}
	
	/**
	 * Returns the live vector; changing it does not update the transform until setTranslation is
	 * called.
	 */
	public Vector3Df getTranslation()
	{
		return translation;
	}
	public void setTranslation(Vector3Df translation)
	{
		this.translation = translation;
		recomputeTransform();
	}
	private void setScale(Vector3Df scale)
	{
		this.scale = scale;
		recomputeTransform();
	}
	
	public void refreshScene(C3DScene scene)
	{
		// X and z come from the attribute; y is replaced by the render-space Y of world height 0
		// from the model origin.
		Vector3Df translate = heightmapAttribute.getTranslation().vec();
		translate.y(heightmapAttribute.getModel().getOrigin().wc2renderY(0));
		basemapTexture.setTexture(heightmapAttribute.getTextureFrame());
		setTranslation(translate);
		setScale(heightmapAttribute.getScale());
		// The old terrain is disposed before it is replaced.
		if (terrain != null) terrain.dispose();
		try
		{
			terrain = RenderableTerrainFactory.
				createTerrain(
					heightmapAttribute,
					basemapTextureHandle);
		}
		catch (Exception e)
		{
			// A failed build is logged and ends in the FunctionQuad fallback below.
			terrain = null;
			LOG.warning(e);
		}
		if (terrain == null) terrain = new FunctionQuad(heightmapAttribute);
		// Remove then add, so this renderer is re-registered after each rebuild.
		removeFromScene(scene);
		addToScene(scene);
	}
	
	private void addToScene(C3DScene scene)
	{
		scene.getTerrainUnit().addTerrain(this);
	}
	public void removeFromScene(C3DScene scene)
	{
		scene.getTerrainUnit().removeTerrain(this);
	}
	
	public C3DBoundingBox getBoundingBox()
	{
		// Copies the local box before transforming it, so the terrain's own box is left unchanged.
		C3DBoundingBox box = new C3DBoundingBox(terrain.getLocalBoundingBox());
		box.multiply(transform);
		return box;
	}
	public void updateFullBoundingBox()
	{
		terrain.updateFullLocalBoundingBox();
	}
	
	public Frame getTextureFrame()
	{
		Frame frame = heightmapAttribute.getTextureFrame();
		// Grey16 frames become RGB8 and float frames become RGBA8; other frames are returned as
		// they are.
		if (frame instanceof Grey16Frame) 
		{
			Grey16Frame grey16 = (Grey16Frame)frame;
			frame = new RGB8Frame(grey16);
		}
		if (frame instanceof FloatFrame)
		{
			FloatFrame floatFrame = (FloatFrame)frame;
			frame = new RGBA8Frame(floatFrame);
		}
		  
		assert frame instanceof RGB8Frame;
		return frame;
	}
	
	public void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
		// Hidden layers are skipped entirely.
		if (!context.isVisible(this.heightmapAttribute.getLayer())) return;
		
		C3DCameras.Camera camera = context.getCamera();
		// For an unlit camera, lighting is turned on only while the light setup unit initialises,
		// then turned off again. Change triggers stay suppressed throughout and are re-enabled in
		// finally, even if initContent throws.
		if (!camera.isLighted()) // ensure lights here
		{
			try
			{
				camera.preventChangeTrigger();
				camera.setLighted(true);
				IC3DRenderContentUnit lightSetupUnit = context.getRenderCore().
					getRenderContentUnit(LightSetupUnitFactory.LightSetupContentUnit.class);
				if (lightSetupUnit instanceof LightSetupUnitFactory.LightSetupContentUnit)
					lightSetupUnit.initContent(gl, context, stack, state);
				camera.setLighted(false);
			}
			finally { camera.allowChangeTrigger(); }
		}
		
		// Push and pop confine the terrain transform to this terrain's draw.
		stack.getMv().pushMatrix();
		stack.getMv().multMatrix(transform.toArrayColumnFirst(null));
		terrain.renderTerrain(gl, context, stack, state);
		stack.getMv().popMatrix();
	}

	public float getResolution() { return heightmapAttribute.getElevationResolution(); }
	
	/**
	 * Only marks this renderer disposed and hands it to C3DUtilities; GL cleanup happens in
	 * dispose(GL4).
	 */
	public void dispose()
	{
		disposed = true;
		C3DUtilities.dispose(this);
	}
	public void dispose(GL4 gl)
	{
		// Each resource is nulled after release, so a second call does nothing.
		if (basemapTextureHandle != null)
		{
			basemapTextureHandle.dispose(gl);
			basemapTextureHandle = null;
		}
		if (terrain != null)
		{
			terrain.dispose(gl);
			terrain = null;
		}
	}

	public void prepareTerrain(C3DContext context, MatricesStack stack)
	{
		// Like render, preparation is skipped for hidden layers.
		if (!context.isVisible(this.heightmapAttribute.getLayer())) return;
		
		terrain.prepareTerrain(context, stack);
	}

	public boolean isDisposed()
	{
		return disposed;
	}
}
