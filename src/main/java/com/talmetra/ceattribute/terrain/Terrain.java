/*
 * Builds a renderable grid mesh from a terrain sampler. Each of the numUSamples × numVSamples
 * samples becomes a vertex at (s, elevation, t) in the unit square, with texture coordinates,
 * normals from neighbouring heights, and triangle and line index lists for the cells that pass a
 * NaN and alpha check. The constructor fills all buffers once through prepareVBO; after that, each
 * render call first runs refreshVBO, which resamples only the attribute's dirty region and
 * re-uploads vertices and normals. render then picks programs, colour and mask state for each
 * render pass and draws through drawTerrain. createDerivable exports the same grid as quads in the
 * world coordinates of the attribute's layer.
 */
package com.talmetra.ceattribute.terrain;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CETransientLayerSource;
import com.talmetra.lang.cga.CELibProjectNature;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.units.ViewshedStatsEffectUnit;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Owns the CPU-side buffers together with their GPU handles, which dispose(GL4) releases.
 */
public class Terrain implements IC3DDisposable
{
    static final Log log = Activator.getDefault().log;

    /**
     * Base height given to NaN samples; the sampler's elevation offset is added to it.
     */
    private static final float NAN_REPLACEMENT = 0;

    private static final boolean DBG = false;

    /**
     * Decides for grid cell (i, j), the quad spanning samples i..i+1 and j..j+1, whether it gets
     * triangles; createIndices calls it once per cell in row order.
     */
    private interface TerrainChecker
    {
        boolean checkPosition(int i, int j);
    }

    private abstract class NaNChecker implements TerrainChecker
    {

        /**
         * True when any of the cell's four corner samples was flagged NaN by sampleNonNaN, so one
         * NaN sample drops up to four neighbouring cells. It relies on the isNaN flags being
         * filled already, which is why prepareVBO fills vertices before building indices.
         */
        protected boolean hasNaN(int i, int j)
        {
            for (int i2 = i; i2 <= (i + 1); ++i2) {
                for (int j2 = j; j2 <= (j + 1); ++j2) {
                    if (isNaN(i2, j2))
                        return true;
                }
            }

            return false;
        }
    };

    /**
     * Used when the sampler reports no alpha, so only NaN corners exclude a cell.
     */
    private class NoAlphaChecker extends NaNChecker
    {
        @Override
        public boolean checkPosition(int i, int j)
        {
            return !hasNaN(i, j);
        }

    };

    private class RegularAlphaChecker extends NaNChecker
    {
        /**
         * A cell is kept only when the alpha at its centre is above this value.
         */
        private static final float ALPHA_TOLERANCE_REGULAR = 0.2f;
        private Vector2Df delta;

        public RegularAlphaChecker(Vector2Df delta)
        {
            this.delta = delta;
        }

        @Override
        public boolean checkPosition(int i, int j)
        {
            if (hasNaN(i, j))
                return false;

            // Samples the cell centre: with delta 0.25, cell (1, 2) is probed at s = 0.375 and t =
            // 0.625, and v is flipped to 1 - t to match the texture coordinates written by addUV.
            float s = delta.x() * (i + 0.5f);
            float t = delta.y() * (j + 0.5f);

            sampler.sample(s, 1 - t);
            if (sampler.alpha() > ALPHA_TOLERANCE_REGULAR)
                return true;

            return false;

        }
    };

    private class MagicAlphaChecker extends NaNChecker
    {
        /**
         * Every corner must reach at least this alpha, so a single corner below it drops the whole
         * cell.
         */
        private static final float ALPHA_TOLERANCE_MAGIC = 0.99f;
        /**
         * Offsets of the four cell corners in grid units, probed in turn.
         */
        private final float[][] CORNERS = {{0,0}, {1,0}, {0,1}, {1,1}};
        private Vector2Df delta;

        public MagicAlphaChecker(Vector2Df delta)
        {
            this.delta = delta;
        }

        @Override
        public boolean checkPosition(int i, int j)
        {
            if (hasNaN(i, j))
                return false;

            for (float[] corner : CORNERS)
            {
                float s = delta.x() * (i + corner[0]);
                float t = delta.y() * (j + corner[1]);

                // For the last column, s = delta.x * (numUSamples - 1) is meant to be exactly 1;
                // the clamp keeps float rounding from pushing the probe past that edge.
                float sClamped = MathUtilities.clamp(0, 1, s);
                float tClamped = MathUtilities.clamp(0, 1, t);

                sampler.sample(sClamped, 1 - tClamped);
                if (sampler.alpha() < ALPHA_TOLERANCE_MAGIC)
                    return false;
            }
            return true;
        }
    };

    /**
     * Source of elevations and alpha; it also gives the grid size and the lock held while
     * sampling.
     */
    TerrainSampler sampler;

    /**
     * Local box of the mesh, with x and z in 0..1. Heights are added to it on every fill, and it
     * is never reset after construction.
     */
    C3DBoundingBox boundingBox;

    HeightmapAttribute attribute;

    int numIndices;
    C3DBufferObjects.C3DBufferObjectsHandle bufferObjectsHandle;
    C3DBufferObjects bufferObjects;

    /**
     * One flag per sample, stored row-major at j * numUSamples + i, set by sampleNonNaN and read
     * by the checkers.
     */
    boolean[/*numUSamples times numVSamples*/] isNaN;

    /**
     * Byte buffers handed to the buffer objects. The typed views below share their contents but
     * keep their own positions, so code that writes through a view sets the byte buffer's position
     * separately.
     */
    ByteBuffer bVertices;
    ByteBuffer bIndicies;
    ByteBuffer bNormals;
    ByteBuffer bTexcoords;

    /**
     * Vertices hold (s, elevation, t) triples, texture coordinates hold (s, 1 - t) pairs and
     * normals hold xyz triples, all in the same row-major order as isNaN.
     */
    FloatBuffer vertices;
    FloatBuffer texcoords;
    FloatBuffer normals;
    IntBuffer indicies;

    /**
     * Index count and buffers for the wireframe; the line buffer set reuses bVertices, so it
     * shares vertex data with the triangle mesh.
     */
    int linesNumIndices;
    C3DBufferObjects.C3DBufferObjectsHandle linesBufferObjectsHandle;
    C3DBufferObjects linesBufferObjects;

    ByteBuffer linesBIndicies;
    IntBuffer linesIndicies;

    /**
     * Layer id within the current model's layers, plus a variant of 0, sent as a two-float uniform
     * in the ATTRIBUTES pass.
     */
    float[] layerAndVariant;

    public Terrain(TerrainSampler sampler, HeightmapAttribute attribute)
    {

        final int layer = ViewshedStatsEffectUnit.LayerRef.getId(CEModelProvider.getDefault().getCurrentModel().getLayers(), attribute.getLayer());
        layerAndVariant = new float[]{layer, 0};

        int numVerticesTotal = sampler.numUSamples * sampler.numVSamples;

        this.sampler = sampler;
        this.attribute = attribute;
        boundingBox = new C3DBoundingBox();
        isNaN = new boolean[numVerticesTotal];

        // Four bytes per float: three floats per position and per normal, two per texture
        // coordinate. A 100 × 100 grid therefore takes 120000 bytes for positions.
        bVertices = C3DUtilities.newByteBuffer(numVerticesTotal * 3 * 4);
        bNormals = C3DUtilities.newByteBuffer(numVerticesTotal * 3 * 4);
        bTexcoords = C3DUtilities.newByteBuffer(numVerticesTotal * 2 * 4);

        vertices = bVertices.asFloatBuffer();
        normals = bNormals.asFloatBuffer();
        texcoords = bTexcoords.asFloatBuffer();

        // worst case of two triangles with three indices each per vertex
        bIndicies = C3DUtilities.newByteBuffer(numVerticesTotal * 6 * 4);
        indicies = bIndicies.asIntBuffer();

        // two lines per vertex plus the closing lines along both borders
        linesBIndicies = C3DUtilities.newByteBuffer(numVerticesTotal * 4 * 4 + (sampler.numUSamples + sampler.numVSamples) * 2 * 4);
        linesIndicies = linesBIndicies.asIntBuffer();

        bufferObjects = new C3DBufferObjects("terrain", new C3DBufferObjects.C3DBufferObject[]{
                new C3DBufferObjects.C3DBufferObject(bVertices, C3DBufferObjects.Type.VERTEX, 3),
                new C3DBufferObjects.C3DBufferObject(bNormals, C3DBufferObjects.Type.NORMAL, 3),
                new C3DBufferObjects.C3DBufferObject(bTexcoords, C3DBufferObjects.Type.TEXTURE, 2),
                new C3DBufferObjects.C3DBufferObject(bIndicies, C3DBufferObjects.Type.INDICIES, 1)
        });

        // Shares bVertices with the triangle set, so refreshing the vertex data serves both draw
        // modes.
        linesBufferObjects = new C3DBufferObjects("terrainLines", new C3DBufferObjects.C3DBufferObject[]{
                new C3DBufferObjects.C3DBufferObject(bVertices, C3DBufferObjects.Type.VERTEX, 3),
                new C3DBufferObjects.C3DBufferObject(linesBIndicies, C3DBufferObjects.Type.INDICIES, 1)
        });

        // Fills every buffer before any handle is created from the buffer objects.
        prepareVBO();

        bufferObjectsHandle = bufferObjects.newHandle();
        linesBufferObjectsHandle = linesBufferObjects.newHandle();
    }

    public void render(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState immutableState)
    {
        // Resamples the dirty region, if any, before drawing, so every pass in this frame sees the
        // same heights.
        refreshVBO();

        // The terrain counts as alpha-mapped when the attribute is partly transparent or its
        // texture frame carries alpha. Such terrain is coloured in the TRANSPARENT pass instead of
        // the OPAQUE one.
        boolean isAlphaMap = (attribute.getAlpha() < 1) || attribute.getTextureFrame().hasAlpha();

        C3DColor renderTerrainColor = attribute.getRenderTerrainColor(context.getColorPolicy());
        C3DColor renderWireframeColor = attribute.getRenderWireframeColor(context.getColorPolicy(), context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME);

        C3DCameras.Camera camera = context.getCamera();

        switch (context.currentRenderContentType)
        {
        case ATTRIBUTES:
            // The attribute pass skips partly transparent terrain; otherwise it draws in white
            // with the layer id uniform set.
            if (attribute.getAlpha() < 1)
                return;
            RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
            parameters.uniform2f(IRenderer.VertexAttr.IDs.getName(), layerAndVariant[0], layerAndVariant[1]);
            immutableState = context.getRenderer().setUniforms(immutableState, parameters);
            drawTerrain(gl, context, matricesStack, immutableState, C3DColor.WHITE, 1, false);
            break;
        case OPAQUE:
            // Opaque terrain is drawn here with the terrain program. Alpha-mapped terrain only
            // writes its mask here, and its colour follows in the TRANSPARENT case.
            if (!isAlphaMap)
            {
                C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "terrain");
                IRenderer.IImmutableState programState = context.getRenderer().setProgram(immutableState, glslProgram);

                drawTerrain(gl, context, matricesStack, programState, renderTerrainColor, 1, false);
            }
            else
            {
                if (camera.hasTerrainMasking())
                    drawTerrainMask(gl, context, matricesStack, immutableState);
            }
            break;
        case WIREFRAME:
            // Only a fully opaque wireframe is drawn in this pass. A wireframe alpha strictly
            // between 0 and 1 is drawn in the TRANSPARENT case, and 0 draws nothing.
            if (attribute.getWireframeAlpha() != 1)
                break;

            immutableState = context.setThickLinesShader(gl, immutableState, context.lineWidth, false, false);
            drawTerrain(gl, context, matricesStack, immutableState, renderWireframeColor, 1, true);
            break;
        case TRANSPARENT:
            IRenderer.IImmutableState drawState = immutableState;
            // Alpha-mapped terrain with some opacity is drawn here, unless the initial UI mode is
            // wireframe.
            if (isAlphaMap && attribute.getAlpha() > 0 && context.getInitialUiMode() != IRenderer.Mode.M_WIREFRAME)
            {
                // Without a depthTex uniform in the current state, the plain terrain program is
                // used. With it, the mask is drawn first and then the terrainAlpha program is
                // used.
                if (!context.getRenderer().hasUniform(drawState, "depthTex"))
                {
                    C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "terrain");
                    drawState = context.getRenderer().setProgram(drawState, glslProgram);
                }
                else
                {
                    if (camera.hasTerrainMasking())
                        drawTerrainMask(gl, context, matricesStack, immutableState);

                    C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "terrainAlpha");
                    drawState = context.getRenderer().setProgram(drawState, glslProgram);
                }
                drawTerrain(gl, context, matricesStack, drawState, renderTerrainColor, attribute.getAlpha(), false);
            }
            else
            {
                if (camera.hasTerrainMasking())
                    drawTerrainMask(gl, context, matricesStack, immutableState);
            }
            // Translucent wireframe overlay, drawn in wireframe mode or wireframe-on-shaded, with
            // alpha strictly inside 0..1.
            if ((context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME || context.hasWireframeOnShaded()) && attribute.getWireframeAlpha() < 1 && attribute.getWireframeAlpha() > 0)
            {
                drawState = context.setThickLinesShader(gl, immutableState, context.lineWidth, false, true);
                drawTerrain(gl, context, matricesStack, drawState, renderWireframeColor, attribute.getWireframeAlpha(), true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the mesh with the terrainMask program, with all four colour channels and depth writes
     * masked off and the colour alpha set to 0.
     */
    private void drawTerrainMask(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState immutableState)
    {
        C3DGLSLProgram glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "terrainMask");
        IRenderer.IImmutableState maskState = context.getRenderer().setProgram(immutableState, glslProgram);
        maskState = context.getRenderer().setColorMask(maskState, false, false, false, false);

        maskState = context.getRenderer().setDepthMask(maskState, false);

        drawTerrain(gl, context, matricesStack, maskState, C3DColor.WHITE, 0, false);

    }

    /**
     * Sets the colour with the given alpha, binds the line or triangle buffer set, and issues one
     * indexed draw with the current modelview and projection matrices. Wireframe uses GL_LINES
     * with linesNumIndices, otherwise GL_TRIANGLES with numIndices. Only triangle draws set the
     * textured and multiplyColorAlpha uniforms, and textured is 1 only when the state's UI mode is
     * textured.
     */
    private void drawTerrain(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState immutableState, C3DColor renderColor, float alpha, boolean wireframe)
    {
        IRenderer.IImmutableState colorState = renderColor.iStateColor4(alpha, context.getRenderer(), immutableState);

        IRenderer.IImmutableState drawState;

        if (wireframe)
            drawState = linesBufferObjectsHandle.getImmutableState(gl, context, colorState);
        else
        {
            IRenderer.IImmutableState bufferState = bufferObjectsHandle.getImmutableState(gl, context, colorState);

            RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
            parameters.uniform1i("textured", context.getRenderer().getUiMode(bufferState) == IRenderer.Mode.M_TEXTURED ? 1 : 0);
            parameters.uniform1i("multiplyColorAlpha", 1);

            drawState = context.getRenderer().setUniforms(bufferState, parameters);
        }

        context.getRenderer().drawCallElements(drawState, matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), wireframe ? GL4.GL_LINES : GL4.GL_TRIANGLES, 0, wireframe ? linesNumIndices : numIndices);
    }

    private void prepareVBO()
    {
        // Grid step in unit-square coordinates: 1 / (samples - 1) maps sample 0 to 0 and the last
        // sample to 1, so 5 samples give 0.25. At least two samples per axis are needed, since a
        // single one gives an infinite step.
        Vector2Df delta = new Vector2Df(1.0f / (sampler.numUSamples - 1), 1.0f / (sampler.numVSamples - 1));

        // Vertices come first because they set the isNaN flags the checkers read and the heights
        // the normals use.
        fillVerticesUVsBoundingBox(delta);
        fillNormals(delta);

        TerrainChecker alphaChecker = createAlphaChecker(delta);
        createIndices(alphaChecker);

        // Index counts are read from the view positions after createIndices. Each byte buffer's
        // position is set to four times its int count because the views keep positions of their
        // own.
        numIndices = indicies.position();
        bIndicies.position(indicies.position() * 4);

        linesNumIndices = linesIndicies.position();

        linesBIndicies.position(linesIndicies.position() * 4);

    }

    private void refreshVBO()
    {
        Rectangle dirtyRegion = attribute.getDirtyRegion();
        // An empty dirty region means nothing changed, so the frame reuses the buffers as they
        // are.
        if (dirtyRegion.isEmpty())
            return; // no recalc

        HeightmapAttribute.ImmutableDeltaFrame deltaFrame = attribute.getDeltaFrame();

        // Without a delta frame, the whole grid is refreshed.
        Rectangle dirtyRect = new Rectangle(0, 0, sampler.numUSamples, sampler.numVSamples);

        // The dirty region is given in delta-frame cells and is scaled to sample indices, rounding
        // outward. With 257 samples and dimI 512, fi is about 0.502, so a region at x 100 of width
        // 10 becomes x = floor(50.2) = 50 and x1 = ceil(55.2) = 56; columns 50 to 55 are refilled.
        if (deltaFrame != null)
        {
            int dimI = deltaFrame.getDimI();
            int dimJ = deltaFrame.getDimJ();
            float fi = (float) sampler.numUSamples / dimI;
            float fj = (float) sampler.numVSamples / dimJ;

            int x = (int) Math.floor(dirtyRegion.x * fi);
            int y = (int) Math.floor(dirtyRegion.y * fj);
            int x1 = (int) Math.ceil((dirtyRegion.x + dirtyRegion.width) * fi);
            int y1 = (int) Math.ceil((dirtyRegion.y + dirtyRegion.height) * fj);

            dirtyRect = new Rectangle(x, y, x1 - x, y1 - y);
        }

        // The elevation delta and filter are reapplied on every refresh, so changed attribute
        // settings take effect in the resampled area.
        sampler.setDelta(attribute.getElevationDeltaEnabled() ? deltaFrame : null);
        sampler.setBilinear(attribute.getFilter() == PixmapAttribute.PixmapFilter.LINEAR);

        Vector2Df delta = new Vector2Df(1.0f / (sampler.numUSamples - 1), 1.0f / (sampler.numVSamples - 1));

        // Only vertices, texture coordinates and normals are refilled. The index lists built at
        // construction stay as they are, so cells are not re-checked for NaN or alpha here even
        // though isNaN is updated.
        fillVerticesUVsBoundingBox(delta, dirtyRect);
        fillNormals(delta, dirtyRect);

        // Both buffer sets get the new vertices since they share bVertices. Texture coordinates
        // depend only on i and j, so their values do not change and no TEXTURE update is issued.
        bufferObjects.update(C3DBufferObjects.Type.VERTEX);
        bufferObjects.update(C3DBufferObjects.Type.NORMAL);
        linesBufferObjects.update(C3DBufferObjects.Type.VERTEX);

        // Clearing the region afterwards stops later frames from repeating the same work.
        attribute.resetDirtyRegion();
    }

    private void fillVerticesUVsBoundingBox(Vector2Df delta)
    {
        fillVerticesUVsBoundingBox(delta, new Rectangle(0, 0, sampler.numUSamples, sampler.numVSamples));
    }

    /**
     * Samples each grid point in r, clipped to the grid, writes positions and texture coordinates
     * at their row-major offsets and tracks the height range. It runs under the sampler lock after
     * setupEnv, the same order createIndices keeps.
     */
    private void fillVerticesUVsBoundingBox(Vector2Df delta, Rectangle r)
    {
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        int fromX = Math.max(0, r.x);
        int fromY = Math.max(0, r.y);
        int toX = Math.min(r.x + r.width, sampler.numUSamples);
        int toY = Math.min(r.y + r.height, sampler.numVSamples);

        if (fromX > toX || fromY > toY)
            return;

        synchronized (sampler.getLock())
        {
            sampler.setupEnv();

            for (int j = fromY; j < toY; ++j)
            {
                // Each row starts at its own offset, so only the columns inside r are overwritten.
                int offset = j * sampler.numUSamples + fromX;
                vertices.position(offset * 3);
                texcoords.position(offset * 2);

                for (int i = fromX; i < toX; ++i)
                {
                    float s = delta.x() * i; // map 0..numUSamples to 0..1 range
                    float t = delta.y() * j; // map 0..numVSamples to 0..1 range

                    float elevation = sampleNonNaN(s, 1 - t, i, j);
                    addVertex(s, elevation, t);
                    addUV(s, 1 - t);

                    minY = Math.min(elevation, minY);
                    maxY = Math.max(elevation, maxY);
                }
            }
        }

        // x and z span 0..1 on every fill, so only the height range extends the box.
        boundingBox.add(0, minY, 0);
        boundingBox.add(1, maxY, 1);

        // Positions are moved to the end of the full grid, not to the last written sample, because
        // getVertices and getTexCoords size their copies from these positions.
        int numVerticesTotal = sampler.numUSamples * sampler.numVSamples;
        bVertices.position(numVerticesTotal * 3 * 4);
        bTexcoords.position(numVerticesTotal * 2 * 4);
        vertices.position(numVerticesTotal * 3);
        texcoords.position(numVerticesTotal * 2);

    }

    /**
     * Returns the height for grid point (i, j) and records whether the raw sample was NaN. NaN
     * becomes NAN_REPLACEMENT plus the sampler's elevation offset; other values are clamped to
     * -100000..100000, so 250000 is stored as 100000.
     */
    private float sampleNonNaN(float u, float v, int i, int j)
    {
        final float sample = sampler.sample(u, v);
        boolean isNaN = Float.isNaN(sample);
        setIsNaN(i, j, isNaN);
        return isNaN ? NAN_REPLACEMENT + (float) sampler.elevationOffset : MathUtilities.clamp(-100000, 100000, sample);
    }

    private void setIsNaN(int i, int j, boolean value)
    {
        isNaN[j * sampler.numUSamples + i] = value;
    }

    private boolean isNaN(int i, int j)
    {
        return isNaN[j * sampler.numUSamples + i];
    }

    private void fillNormals(Vector2Df delta)
    {
        fillNormals(delta, new Rectangle(0, 0, sampler.numUSamples, sampler.numVSamples));
    }

    /**
     * Widens r by one sample on every side, because each normal uses its four neighbours' heights,
     * so changed heights also change the normals next to them.
     */
    private void fillNormals(Vector2Df delta, Rectangle r)
    {
        int fromX = Math.max(0, r.x - 1);
        int fromY = Math.max(0, r.y - 1);
        int toX = Math.min(r.x + r.width + 1, sampler.numUSamples);
        int toY = Math.min(r.y + r.height + 1, sampler.numVSamples);

        if (fromX > toX || fromY > toY)
            return;

        final Vector3Df normal = new Vector3Df();

        for (int j = fromY; j < toY; ++j)
        {
            normals.position((j * sampler.numUSamples + fromX) * 3);
            for (int i = fromX; i < toX; ++i)
            {
                // left right, up down

                int idxDiF = 0;
                int idxDiT = 0;
                int idxDjF = 0;
                int idxDjT = 0;

                // At a border the missing neighbour offset stays 0 and the point itself is used.
                // At i = 0, z0 is the point's own height, so the x difference spans one step
                // instead of two.
                if (i < sampler.numUSamples - 1)
                {
                    idxDiT = +1;
                }
                if (i > 0)
                {
                    idxDiF = -1;
                }

                if (j < sampler.numVSamples - 1)
                {
                    idxDjT = +sampler.numUSamples;
                }
                if (j > 0)
                {
                    idxDjF = -sampler.numUSamples;
                }

                int idx0 = j * sampler.numUSamples + i;

                float z0 = vertices.get((idx0 + idxDiF) * 3 + 1);
                float z1 = vertices.get((idx0 + idxDiT) * 3 + 1);
                float z2 = vertices.get((idx0 + idxDjF) * 3 + 1);
                float z3 = vertices.get((idx0 + idxDjT) * 3 + 1);

                // Differences of neighbour heights in x and z, with the y part set to twice the
                // spacing sum. For 3 × 3 samples delta is 0.5 each way, so y is 2, and a left
                // height of 1 with a right height of 0 gives (1, 2, 0) before normalizing.
                normal.set(z0 - z1, 2.f * (delta.x() + delta.y()), z2 - z3);
                normal.normalize();

                normals.put(normal.c[0]);
                normals.put(normal.c[1]);
                normals.put(normal.c[2]);
            }
        }
        int numVerticesTotal = sampler.numUSamples * sampler.numVSamples;
        // Matches the vertex buffer: the byte position ends at the full grid size.
        bNormals.position(numVerticesTotal * 3 * 4);
    }

    /**
     * Picks the cell test from the sampler's alpha capabilities: NaN only without alpha, all four
     * corners nearly opaque for magic-number alpha, or the cell centre for regular alpha.
     */
    private TerrainChecker createAlphaChecker(Vector2Df delta)
    {
        if (!sampler.hasAlpha())
        {
            return new NoAlphaChecker();
        }
        else
        {
            if (sampler.hasMagicNumberAlpha())
            {
                return new MagicAlphaChecker(delta);
            }
            else
            {
                return new RegularAlphaChecker(delta);
            }
        }
    }

    /**
     * Walks every cell once under the sampler lock, emitting two triangles and grid lines for each
     * valid cell. For cell (i, j) the corners are i0j = (i, j), i1j = (i, j + 1), i11 = (i + 1, j
     * + 1) and i01 = (i + 1, j); with 4 samples per row, cell (1, 0) uses 1, 5, 6 and 2.
     */
    private void createIndices(TerrainChecker alphaChecker)
    {
        // cells that got triangles, so invalid neighbours still get their border lines
        boolean[][] valids = new boolean[sampler.numUSamples][sampler.numVSamples];

        synchronized (sampler.getLock())
        {
            sampler.setupEnv();

            for (int j = 0; j < sampler.numVSamples - 1; j++)
            {
                int idx0j = j * sampler.numUSamples;

                for (int i = 0; i < sampler.numUSamples - 1; i++)
                {
                    int i0j = idx0j + i;
                    int i1j = i0j + sampler.numUSamples;
                    int i11 = i0j + sampler.numUSamples + 1;
                    int i01 = i0j + 1;

                    valids[i][j] = alphaChecker.checkPosition(i, j);
                    if (valids[i][j])
                    {
                        addTriangle(i0j, i1j, i11);
                        addTriangle(i0j, i11, i01);

                        // Each valid cell adds its two edges leaving i0j. Its far edges are drawn
                        // by the next cells, or right here for the last row and column.
                        addLine(i0j, i1j);
                        addLine(i0j, i01);

                        if (j == sampler.numVSamples - 2)
                            addLine(i1j, i11);
                        if (i == sampler.numUSamples - 2)
                            addLine(i11, i01);

                    }
                    else
                    {
                        // An invalid cell still draws the edge it shares with a valid neighbour at
                        // i - 1 or j - 1, so the border of the valid region is closed.
                        if (i > 0 && valids[i - 1][j])
                            addLine(i0j, i1j);
                        if (j > 0 && valids[i][j - 1])
                            addLine(i0j, i01);
                    }
                }
            }
        }
    }

    private void addVertex(float s, float elevation, float t)
    {
        vertices.put(s);
        vertices.put(elevation);
        vertices.put(t);
    }

    private void addUV(float s, float t)
    {
        texcoords.put(s);
        texcoords.put(t);
    }

    private void addTriangle(int i0j, int i1j, int i11)
    {
        indicies.put(i0j);
        indicies.put(i1j);
        indicies.put(i11);
    }

    private void addLine(int i0j, int i1j)
    {
        linesIndicies.put(i0j);
        linesIndicies.put(i1j);
    }

    public C3DBoundingBox getLocalBoundingBox()
    {
        return boundingBox;
    }

    public void dispose()
    {
        C3DUtilities.dispose(this);
    }

    /**
     * Releases the GPU handles of both the triangle and line buffer sets.
     */
    public void dispose(GL4 gl)
    {
        bufferObjectsHandle.dispose(gl);
        linesBufferObjectsHandle.dispose(gl);
    }

    /**
     * Exports the mesh as a transient layer source with the CGA library rule file and the given
     * start rule. Without a resolvable texture file the geometry has positions and quad indices
     * only. With one, texture coordinates share the quad indices and the texture's full path
     * becomes a material.
     */
    public IDerivable createDerivable(String startRule)
    {
        CEFunctionAttributeLayer layer = attribute.getLayer();
        IFile textureFile = attribute.resolve(attribute.getTexture());

        IDerivable terrainDerivable = null;

        if (textureFile == null)
            terrainDerivable = new CETransientLayerSource(layer, getVertices(), getIndicesQuads(), getCounts());
        else
        {
            String fullPath = TextUtilities.toString(textureFile.getFullPath());
            terrainDerivable = new CETransientLayerSource(layer, new float[][]{getVertices(), getTexCoords()}, new int[][]{getIndicesQuads(), getIndicesQuads()},
                    new int[][]{getCounts(), new int[1]}, new CEGeometry.Material[]{new CEGeometry.Material(fullPath)});
        }
        terrainDerivable.setRuleBase(TextUtilities.toString(CELibProjectNature.getCELibRuleFile().getFullPath()));
        terrainDerivable.setStartRule(startRule);

        return terrainDerivable;
    }

    /**
     * Copies the filled positions and maps them into the layer's world coordinates: x and z are
     * interpolated from 0..1 onto origin to origin plus scale, and y is shifted by the origin
     * height. With origin x 10 and scale 200, s = 0.5 becomes 110. The view position ends where it
     * started, since rewind followed by a full get stops at the same place.
     */
    private float[] getVertices()
    {
        float[] vertices2 = new float[vertices.position()];
        vertices.rewind();
        vertices.get(vertices2);

        CEFunctionAttributeLayer layer = attribute.getLayer();
        Vector3Df[] origScale = CEFunctionAttributeLayer.transScaleFromBounds(layer.getOrigin(), layer.getBoundsWC(), 0.0);
        Vector3Df orig = origScale[0];
        Vector3Df scale = origScale[1];

        float oX = orig.x();
        float oY = orig.y();
        float oZ = orig.z();
        float eX = oX + scale.x();
        float eZ = oZ + scale.z();

        for (int i = 0; i < vertices2.length / 3; ++i)
        {
            vertices2[3 * i] = LinearInterpolation.interpolate(oX, eX, vertices2[3 * i]);
            vertices2[3 * i + 1] = oY + vertices2[3 * i + 1];
            vertices2[3 * i + 2] = LinearInterpolation.interpolate(oZ, eZ, vertices2[3 * i + 2]);
        }

        return vertices2;
    }

    private float[] getTexCoords()
    {
        float[] texCoords2 = new float[texcoords.position()];
        texcoords.rewind();
        texcoords.get(texCoords2);
        return texCoords2;
    }

    /**
     * Rebuilds quads from triangle pairs. Triangles (a, b, c) and (a, c, d) take six indices, and
     * entries 0, 1, 2 and 5 give the quad a, b, c, d. Reads use absolute indices, so the view
     * position is unchanged.
     */
    private int[] getIndicesQuads()
    {
        int[] indices2 = new int[4 * (indicies.position() / 6)];
        for (int i = 0; i < indices2.length / 4; ++i)
        {
            indices2[4 * i + 0] = indicies.get(6 * i + 0);
            indices2[4 * i + 1] = indicies.get(6 * i + 1);
            indices2[4 * i + 2] = indicies.get(6 * i + 2);
            indices2[4 * i + 3] = indicies.get(6 * i + 5);
        }
        return indices2;
    }

    /**
     * One count of four per quad, matching getIndicesQuads.
     */
    private int[] getCounts()
    {
        int[] counts = new int[indicies.position() / 6];
        Arrays.fill(counts, 4);
        return counts;
    }
}
