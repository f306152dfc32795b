package com.talmetra.ceattribute.terrain;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.IRenderableTerrain;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.cemodel.CEModelProvider;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.units.ViewshedStatsEffectUnit;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Abstract class which implements the {@link IRenderableTerrain} interface and wraps common functionality like creating a texture for the height map data.
 */
public abstract class HeightMapTerrain implements IC3DDisposable, IRenderableTerrain {
   static final Log log = Activator.getDefault().log;

   private static final boolean DBG = false;

   final protected TerrainSampler sampler;
   final protected HeightmapAttribute attribute;

   private final NanPaddedFloatFrame   paddedHeightMap;
   private final C3DGLTexture          heightMapTexture;
   private final C3DGLTexture.C3DGLTextureHandle heightMapTextureHandle;
   private C3DBoundingBox              boundingBox;
   private final float[]               layerAndVariant;
   private final Vector2Df             squareQuadScale;


   public HeightMapTerrain(final TerrainSampler sampler, final HeightmapAttribute attribute, final NanPaddedFloatFrame paddedHeightMap) {
      this.sampler = sampler;
      this.attribute = attribute;
      this.paddedHeightMap = paddedHeightMap;

      // Layer index in the current model. It is sent with variant 0 as the IDs uniform in the
      // attributes pass.
      final int layerId = ViewshedStatsEffectUnit.LayerRef.getId(CEModelProvider.getDefault().getCurrentModel().getLayers(), attribute.getLayer());

      this.layerAndVariant = new float[] {
            layerId, // layer
            0  // variant
      };
      boundingBox = new C3DBoundingBox();
      this.squareQuadScale = computeSquareQuadScale();

      // The frame must be filled before the texture is created from it below. The bounding box is
      // filled last from the same data.
      updateHeightMap();
      // create and upload texture
      final C3DTexture.FilterMode filterMode =
            (attribute.getFilter() == PixmapAttribute.PixmapFilter.LINEAR) ?
                  C3DTexture.FilterMode.LINEAR_MIPMAP_LINEAR :
                  C3DTexture.FilterMode.NEAREST_MIPMAP_LINEAR;

      // The texture has the padded size, not the filled one. Shaders use paddingScale to stay
      // inside the valid region.
      final C3DGLTexture.C3DGLTextureSettings settings = new C3DGLTexture.C3DGLTextureSettings(
            GL4.GL_TEXTURE_2D, GL4.GL_R32F,
            paddedHeightMap.dimI, paddedHeightMap.dimJ, filterMode);
      this.heightMapTexture = new C3DGLTexture(settings);
      this.heightMapTexture.setFloatTexture(paddedHeightMap, false);
      this.heightMapTextureHandle = this.heightMapTexture.newHandle();

      fillBoundingBox();
   }

   protected Vector2Df getSquareQuadScale() {
      return squareQuadScale;
   }

   /**
    * Example: a filled size of 101x51 and a scale of x = 200, z = 50 give 0.5 and 1 quads per
    * unit. With max 1, the counts are 200 and 50. 200 rounds up to 256, giving (1.28, 5.12).
    * Counts below 64 resolve to 64. Because of the floor, 64.5 gives 64.
    */
   private Vector2Df computeSquareQuadScale() {
      final int width = paddedHeightMap.filledRectangle.width;
      final int height = paddedHeightMap.filledRectangle.height;
      final Vector3Df scale = attribute.getScale();

      // quads per local unit in x and z
      final Vector2Df quadsPerUnit = new Vector2Df(
            (width - 1)/scale.x(),
            (height - 1)/scale.z()
            );

      // higher quad density
      float maxQuadsPerUnit = Math.max(quadsPerUnit.x(), quadsPerUnit.y());

      // quad count per axis for square quads
      final Vector2Df squareQuadCount = new Vector2Df(
            maxQuadsPerUnit * scale.x(),
            maxQuadsPerUnit * scale.z()
            );

      // round squareQuadCount to higher power of 2
      final int sizeUpperBound = (int) Math.floor(Math.max(squareQuadCount.x(), squareQuadCount.y()));
      final int sizeExponent = (int) Math.ceil(Math.log(sizeUpperBound)/Math.log(2));
      final int patchExponent = Math.max(sizeExponent, 6); // square quad size is at least 2^6
      final int patchSize = (int) Math.pow(2, patchExponent);

      return new Vector2Df(patchSize/squareQuadCount.x(), patchSize/squareQuadCount.y());
   }

   @Override
   public void renderTerrain(final GL4 gl, final C3DContext ctx, final MatricesStack matricesStack, final IImmutableState state) {
      // Uploads pending edits before the texture is bound for drawing.
      refreshHeightMap();

      IImmutableState renderState = state;

      renderState = heightMapTextureHandle.getImmutableState(gl, ctx, renderState, "heightMap", C3DGLTexture.TextureUnit.ELEVATION_MAP_UNIT);
      RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
      ph.uniform2f("invResolution", 1.0f/paddedHeightMap.dimI, 1.0f/paddedHeightMap.dimJ);
      ph.uniform2f("paddingScale", paddedHeightMap.paddingScale.x(), paddedHeightMap.paddingScale.y());
      ph.uniform2f("squareQuadScale", squareQuadScale.x(), squareQuadScale.y());

      renderState = ctx.getRenderer().setUniforms(renderState, ph);


      // Any alpha moves the shaded terrain from the opaque pass to the transparent pass.
      final boolean hasAlpha = (attribute.getAlpha() < 1) || (attribute.getTextureFrame().hasAlpha());
      final C3DColor renderTerrainColor = attribute.getRenderTerrainColor(ctx.getColorPolicy());
      final C3DColor renderWireframeColor = attribute.getRenderWireframeColor(ctx.getColorPolicy(), ctx.getInitialUiMode() == Mode.M_WIREFRAME);
      final C3DCameras.Camera cam = ctx.getCamera();

      // Draw
      switch (ctx.currentRenderContentType) {
         case OPAQUE: {
            if (!hasAlpha) {
               final C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "terrain");
               final IImmutableState theState = ctx.getRenderer().setProgram(renderState, glslProgram);
               drawTerrain(gl, ctx, matricesStack, theState, renderTerrainColor, 1.0f, false);
            } else if (cam.hasTerrainMasking()) { // Pseudo-transparency: in the opaque pass, we render a completely transparent texture to form the shape on the depth buffer.

               drawTerrainMask(gl, ctx, matricesStack, renderState, false);
            }
         } return;

         case TRANSPARENT: {
            if (hasAlpha && (attribute.getAlpha() > 0) && (ctx.getInitialUiMode() != Mode.M_WIREFRAME)) {

               final IImmutableState theState;
               // Without a depthTex uniform, the opaque terrain program is used even in the
               // transparent pass.
               if (!ctx.getRenderer().hasUniform(renderState, "depthTex")) {
                  final C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "terrain");
                  theState = ctx.getRenderer().setProgram(renderState, glslProgram);
               } else {
                  if (cam.hasTerrainMasking()) { // re-write the depth buffer with the terrain shape
                     drawTerrainMask(gl, ctx, matricesStack, renderState, false);
                  }
                  final C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "terrainAlpha");
                  theState = ctx.getRenderer().setProgram(renderState, glslProgram);
               }
               drawTerrain(gl, ctx, matricesStack, theState, renderTerrainColor, attribute.getAlpha(), false);

            } else if (cam.hasTerrainMasking()) {

               drawTerrainMask(gl, ctx, matricesStack, renderState, false);
            }

            // Wireframe alpha strictly between 0 and 1 is drawn here. Alpha 1 is drawn in the
            // WIREFRAME pass, and alpha 0 is never drawn.
            final boolean drawWireframe = ((ctx.getInitialUiMode() == Mode.M_WIREFRAME) || ctx.hasWireframeOnShaded())
                  && (attribute.getWireframeAlpha() < 1) && (attribute.getWireframeAlpha() > 0);

            if (drawWireframe) {
               final IImmutableState programState = ctx.setThickLinesShader(gl, renderState, ctx.lineWidth, false, true, "Terrain");
               drawTerrain(gl, ctx, matricesStack, programState, renderWireframeColor, attribute.getWireframeAlpha(), true);
            }
         } return;

         case WIREFRAME: {
            if (attribute.getWireframeAlpha() == 1) {
               final IImmutableState thickLineState = ctx.setThickLinesShader(gl, renderState, ctx.lineWidth, false, false, "Terrain");
               drawTerrain(gl, ctx, matricesStack, thickLineState, renderWireframeColor, 1.0f, true);
            }
         } return;

         case ATTRIBUTES: {
            if (attribute.getAlpha() < 1) // attributes are only rendered for opaque terrain
               return;
            // The attribute program is looked up by the bound program's ID plus "Terrain". If it
            // is missing, the pass is logged and skipped.
            final String curProgram = ((C3DGLSLProgram) ctx.getRenderer().getProgram(renderState)).getID();
            final String progName = curProgram.concat("Terrain");

            final C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, progName);
            if (glslProgram == null) {
               Activator.getDefault().log.severeNoDialog("Cannot find requested program '"+progName+"'.", null);
               return;
            }
            final IImmutableState theState = ctx.getRenderer().setProgram(renderState, glslProgram);
            RendererHelper.ParameterHelper help = new RendererHelper.ParameterHelper();
            help.uniform2f(IRenderer.VertexAttr.IDs.getName(), layerAndVariant[0], layerAndVariant[1]);
            final IImmutableState uniformState = ctx.getRenderer().setUniforms(theState, help);
            drawTerrain(gl, ctx, matricesStack, uniformState, C3DColor.WHITE, 1.0f, false);
         } return;

         case OVERLAY:
            // Writes depth (depthMask true) for terrain with alpha.
            if (hasAlpha) {
               drawTerrainMask(gl, ctx, matricesStack, renderState, true);
            }
            return;

         default:
            return;
      }
   }

   private void drawTerrainMask(final GL4 gl, final C3DContext ctx, final MatricesStack matricesStack, final IImmutableState state, final boolean depthMask) {
      final C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "terrainMask");
      IImmutableState theState = ctx.getRenderer().setProgram(state, glslProgram);
      theState = ctx.getRenderer().setColorMask(theState, false, false, false, false); // Disable color writing. We only want to write the depths.
      theState = ctx.getRenderer().setDepthMask(theState, depthMask);
      drawTerrain(gl, ctx, matricesStack, theState, C3DColor.WHITE, 0.0f, false);
   }

   /**
    * Draws the terrain into the already bound opengl context using the provided renderer.
    *
    * @param gl: gl context
    * @param ctx: renderContext
    * @param matricesStack: matrix stack
    * @param state: render state to use
    * @param color: color to use
    * @param alpha: alpha value
    * @param lineMode: flag if doing thick lines
    */
   protected abstract void drawTerrain(final GL4 gl, final C3DContext ctx, final MatricesStack matricesStack, final IImmutableState state, C3DColor color, float alpha, boolean lineMode);

   /**
    * Updates the image data of the height map.
    *
    * <p>
    * <em>Note:</em> Updating a texture is not cheap, so be conservative with when and when not to up update it!
    */
   private void updateHeightMap() {
      updateHeightMap(paddedHeightMap.filledRectangle);
   }

   /**
    * Updates the image data of the height map inside the given region. The update will not change the texture dimensions!
    *
    * <p>
    * <em>Note:</em> Updating a texture is not cheap, so be conservative with when and when not to up update it!
    *
    * @param region is a region in the height map which should be updated.
    */
   private void updateHeightMap(final Rectangle region) {
      // The attribute's delta frame is applied only when elevation deltas are enabled. Otherwise
      // it is set to null.
      sampler.setDelta(attribute.getElevationDeltaEnabled() ? attribute.getDeltaFrame() : null);
      // Bilinear sampling is forced for the fill. The previous setting is restored even if the
      // fill throws.
      final boolean origBilinear = sampler.getBilinear();
      try {
         sampler.setBilinear(true);
         // Step per texel, so the first and last filled texel map to 0 and 1. For example, a width
         // of 101 gives 0.01.
         final float du = 1f / (paddedHeightMap.filledRectangle.width - 1f);
         final float dv = 1f / (paddedHeightMap.filledRectangle.height - 1f);
         sampler.fillFloatFrame(paddedHeightMap, du, dv, region);
      } finally {
         sampler.setBilinear(origBilinear);
      }
      paddedHeightMap.modified();
   }

   /**
    * Updates the image data of the height map inside the dirty region reported by the attribute.
    *
    * <p>
    * <em>Note:</em> Updating a texture is not cheap, so be conservative with when and when not to up update it!
    */
   protected void refreshHeightMap() {
      final Rectangle dirtyRegion = attribute.getDirtyRegion();
      // Nothing changed, so the costly upload is skipped.
      if (dirtyRegion.isEmpty()) {
         return;
      }

      // scale the dirty region to the padded height map and flip it vertically
      final Rectangle boundedRegion = adaptRegionToGlLimits(dirtyRegion);

      // Example: a filled height of 100 and a region with y 10 and height 20 give a flipped y of
      // 70.
      final int flippedY = paddedHeightMap.filledRectangle.height - boundedRegion.y - boundedRegion.height;
      final Rectangle region = new Rectangle(boundedRegion.x, flippedY, boundedRegion.width, boundedRegion.height);
      updateHeightMap(region);

      // The whole padded frame is uploaded again, although only the region was refilled.
      heightMapTexture.setFloatTexture(paddedHeightMap, false);

      fillBoundingBox(region);
      // Reset only after the upload, so the region is processed exactly once.
      attribute.resetDirtyRegion();
   }

   /**
    * Fills the bounding box of the size and orientation of the maximum region of the height map.
    */
   private void fillBoundingBox() {
      fillBoundingBox(paddedHeightMap.filledRectangle);
   }

   /**
    * Fills the bounding box only with the values of the given region.
    *
    * @param region is a region in the height map.
    */
   private void fillBoundingBox(final Rectangle region) {
      final float[] minMax = paddedHeightMap.getMinMax(region);
      // The box only grows and spans 0 to 1 in x and z. updateFullLocalBoundingBox rebuilds it so
      // old extremes can shrink away.
      this.boundingBox.add(0.0f, minMax[0], 0.0f);
      this.boundingBox.add(1.0f, minMax[1], 1.0f);
   }

   /**
    * Scales the region from the height map resolution of the attribute to the padded height map, rounding outwards.
    */
   private Rectangle adaptRegionToGlLimits(final Rectangle region) {
      // Rounds outward so every partly touched texel is refilled. For example, a resolution of 200
      // and a width of 100 give a scale of 0.5. Region x 3, width 4 becomes x 1, width 3.
      final double scaleI = (double) paddedHeightMap.filledRectangle.width / attribute.getHeightMapResolutionU();
      final double scaleJ = (double) paddedHeightMap.filledRectangle.height / attribute.getHeightMapResolutionV();
      final int x = (int) Math.floor(region.x * scaleI);
      final int y = (int) Math.floor(region.y * scaleJ);
      final int width = (int) Math.ceil((region.x + region.width) * scaleI) - x;
      final int height = (int) Math.ceil((region.y + region.height) * scaleJ) - y;
      return new Rectangle(x, y, width, height);
   }

   @Override
   public C3DBoundingBox getLocalBoundingBox() {
      return boundingBox;
   }

   @Override
   public void updateFullLocalBoundingBox() {
      // A new box drops extremes left by earlier partial updates.
      boundingBox = new C3DBoundingBox();
      fillBoundingBox();
   }

   @Override
   public void dispose() {
      C3DUtilities.dispose(this);
   }

   @Override
   public void dispose(final GL4 gl) {
      heightMapTextureHandle.dispose(gl);
   }
}
