package com.talmetra.ceattribute.terrain;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.HeightmapAttribute;

import java.util.Collection;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

/**
 * Draws the heightmap as repeated draws of one shared tile grid plus stitching strips, each placed
 * by per-component scale and translation uniforms.
 */
public class TiledTerrain extends HeightMapTerrain {
    /**
     * Exponent to calculate the terrain quad resolution, where res=2^e
     */
    public static final int QUAD_RESOLUTION_EXPONENT = 6;

    /**
     * 2^6 gives 64 quads per tile side.
     */
    private static final int QUAD_RESOLUTION = (int) Math.pow(2, QUAD_RESOLUTION_EXPONENT);
    /**
     * A side of 64 quads needs 65 vertices.
     */
    private static final int TILE_RESOLUTION = QUAD_RESOLUTION + 1;

    private final C3DGLTexture.C3DGLTextureHandle basemapTextureHandle;

    private final TerrainTileFactory tileFactory = new TerrainTileFactory();
    private final VisibleTileInfoFactory visibleTileInfoFactory;

    private final TerrainTileRenderable[] tileRenderables;

    public TiledTerrain(TerrainSampler tilingSampler,
                        HeightmapAttribute attribute,
                        NanPaddedFloatFrame heightmapFrame,
                        C3DGLTexture.C3DGLTextureHandle basemapTextureHandle,
                        int maxLevel) {
        super(tilingSampler, attribute, heightmapFrame);
        this.basemapTextureHandle = basemapTextureHandle;
        visibleTileInfoFactory = new VisibleTileInfoFactory(attribute, tilingSampler, maxLevel, getSquareQuadScale());

        // Draw and prepare both follow this array order: plain tiles, then stitching along V
        // (north/south), then stitching along U (west/east).
        tileRenderables = new TerrainTileRenderable[]{
            new Tile(),
            new Stitching(true),
            new Stitching(false)
        };
    }

    @Override
    protected void drawTerrain(
        GL4 gl,
        C3DContext context,
        MatricesStack matricesStack,
        IRenderer.IImmutableState state,
        C3DColor color,
        float alpha,
        boolean drawLines) {

        for (TerrainTileRenderable renderable : tileRenderables) {
            renderable.drawComponents(gl, context, matricesStack, state, color, alpha, drawLines);
        }
    }

    @Override
    public void prepareTerrain(C3DContext context, MatricesStack matricesStack) {
        // Visibility is computed once per call and shared by all three renderables.
        Collection<AbstractTileInfo> tilesInfo = visibleTileInfoFactory.getVisibleTilesForContext(context, matricesStack);

        // Must run before drawTerrain, since each renderable's components stay null until
        // prepared.
        for (TerrainTileRenderable renderable : tileRenderables) {
            renderable.prepareComponents(tilesInfo);
        }
    }

    @Override
    public void dispose() {
        C3DUtilities.dispose(this);
    }

    @Override
    public void dispose(GL4 gl) {
        // Releases the base terrain first, then each renderable's geometry.
        super.dispose(gl);
        for (TerrainTileRenderable renderable : tileRenderables) {
            renderable.dispose(gl);
        }
    }

    /**
     * Raw geometry for one tile that can be translated and scaled. It should be used as many times as tiles need to be rendered.
     */
    private abstract class TerrainTileRenderable implements IC3DDisposable {

        /**
         * Built once in the subclass constructor and reused for every component drawn.
         */
        protected final RenderableTerrainGeometry geometry = new RenderableTerrainGeometry();
        private final boolean isStitching;

        /**
         * Replaced on each prepareComponents call and read by every draw until the next one. It is
         * null before the first call.
         */
        protected Iterable<ITerrainTileComponent> currentComponents;

        public TerrainTileRenderable(boolean isStitching) {
            this.isStitching = isStitching;
        }

        /**
         * Calculates the necessary data (scale, translation and mipmap level) for each of the incoming tiles so that the raw geometry is
         * peformed during the render call.
         *
         * @param visibleTiles the tiles that are visible by the context provided. Probably gathered by the {@link VisibleTileInfoFactory}.
         */
        public abstract void prepareComponents(Collection<AbstractTileInfo> visibleTiles);

        public void drawComponents(
            GL4 gl,
            C3DContext context,
            MatricesStack matricesStack,
            IRenderer.IImmutableState state,
            C3DColor color,
            float alpha,
            boolean drawLines) {

            IRenderer.IImmutableState currentState = color.iStateColor4(alpha, context.getRenderer(), state);
            int indicesCount;

            // Lines and triangles use separate buffers with their own index counts. The primitive
            // passed below must match the buffer chosen here.
            if (drawLines) {
                currentState = geometry.getLineBOHandle().getImmutableState(gl, context, currentState);
                indicesCount = geometry.getLineIndicesCount();
            } else {
                currentState = geometry.getTriangleBOHandle().getImmutableState(gl, context, currentState);
                indicesCount = geometry.getTriangleIndicesCount();

                // multiplyColorAlpha is set only on the triangle path.
                RendererHelper.ParameterHelper uniformData = new RendererHelper.ParameterHelper();
                uniformData.uniform1i("multiplyColorAlpha", 1); // TODO: check if necessary
                currentState = context.getRenderer().setUniforms(currentState, uniformData);
            }

            renderCurrentComponents(gl, context, matricesStack, currentState, indicesCount, drawLines ? GL4.GL_LINES : GL4.GL_TRIANGLES);
        }

        private void renderCurrentComponents(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState state, int indicesCount, int primitive) {
            for (ITerrainTileComponent tile : currentComponents) {
                RendererHelper.ParameterHelper uniformData;

                Vector3Df tileScale = tile.getScale();
                Vector3Df tileTranslation = tile.getTranslation();

                // flipping z here because frame 0 on the basemap is at the top left corner, while frame 0 on the terrain tile starts at
                // the bottom left corner, since I am considering the latter as a single 1x1 tile and NOT a tile within the entire
                // heightmap.
                Vector2Df translation = new Vector2Df(tileTranslation.x(), 1 - tileScale.z() - tileTranslation.z())
                    .mul(getSquareQuadScale()); // adding scale for when the heightmap is not squared

                // skip tiles translated outside the unit range
                if (translation.x() > 1.0f || translation.y() > 1.0f) {
                    continue;
                }

                // The texture and textured flag are reapplied for each component, and state
                // carries over from one component to the next.
                if (context.getRenderer().getUiMode(state) == IRenderer.Mode.M_TEXTURED) {
                    state = basemapTextureHandle.getImmutableState(gl, context, state, "colorMap", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
                    uniformData = new RendererHelper.ParameterHelper();
                    uniformData.uniform1i("textured", 1);
                    state = context.getRenderer().setUniforms(state, uniformData);
                }

                // All four tile uniforms are set on every iteration, so no value from the previous
                // component leaks into this draw.
                uniformData = new RendererHelper.ParameterHelper();
                uniformData.uniform1i("terrainMipmapLevel", tile.getMipmapLevel());
                uniformData.uniform2f("terrainScale", tileScale.x(), tileScale.z());
                uniformData.uniform2f("terrainTranslation", tileTranslation.x(), tileTranslation.z());
                uniformData.uniform1i("terrainIsStitching", isStitching ? 1 : 0);

                state = context.getRenderer().setUniforms(state, uniformData);
                // One draw call per component, each over the whole index range of the shared
                // geometry.
                context.getRenderer().drawCallElements(state, matricesStack.getMvCurrent(null), matricesStack.getProjCurrent(null), primitive, 0, indicesCount);
            }
        }

        @Override
        public void dispose(GL4 gl) {
            geometry.dispose(gl);
        }
    }

    private final class Tile extends TerrainTileRenderable {

        public Tile() {
            super(false);

            // Flat grid with zero height and every vertex kept. The scale and translation uniforms
            // place it for each tile.
            GridGeometryCreator.create(TILE_RESOLUTION, TILE_RESOLUTION, (x, y) -> 0f, (x, y) -> true, geometry);
        }

        @Override
        public void prepareComponents(Collection<AbstractTileInfo> tilesInfo) {
            currentComponents = tileFactory.createTileComponents(tilesInfo);
        }
    }

    private final class Stitching extends TerrainTileRenderable {
        private final boolean alongV;

        public Stitching(boolean alongV) {
            // Marks every draw of this renderable with terrainIsStitching = 1.
            super(true);
            this.alongV = alongV;
            StitchingGeometryCreator.create(TILE_RESOLUTION, alongV, geometry);
        }

        @Override
        public void prepareComponents(Collection<AbstractTileInfo> tilesInfo) {
            currentComponents = tileFactory.createStitchingComponents(tilesInfo, alongV);
        }
    }

    /**
     * Represents a single component to be used for raw geometry when drawing a tile.
     */
    public interface ITerrainTileComponent {
        /**
         * The heightmap mipmap level at the moment of painting the tile for the current node.
         *
         * @return the mipmap level index.
         */
        int getMipmapLevel();

        /**
         * The scale to be used at the moment of painting the tile for the current node. Used for painting the entire heightmap on a single
         * geometry.
         *
         * @return the direction scale vector.
         */
        Vector3Df getScale();

        /**
         * The translation to be used at the moment of painting the tile for the current node.
         *
         * @return the translation vector.
         */
        Vector3Df getTranslation();
    }

    /**
     * Represents a single tile that will need to be rendered on screen. It is used for getting the necessary data to be able to display
     * every tile.
     */
    abstract static class AbstractTileInfo {
        /**
         * Tile level difference with the maximum one requested. It is a measure of how much the heightmap should be shrank to show a single
         * tile, where shrank is a linear scale made by 2^tileLevelDifference.
         */
        public final int level;

        /**
         * Mipmap level that the tile is being rendered at. Useful to adjust slope and normals calculation.
         */
        public final int mipmapLevel;

        /**
         * Coordinates of the tile relative to the current node that represents it.
         */
        public final int posX, posY;

        /**
         * The level difference is stored as level and is the halving exponent used for scale and
         * translation.
         */
        public AbstractTileInfo(int tileLevelDifferenceCalculated, int mipmapLevelSelected, int x, int y) {
            level = tileLevelDifferenceCalculated;
            mipmapLevel = mipmapLevelSelected;
            posX = x;
            posY = y;
        }

        /**
         * Only a result of exactly 1 produces a stitching strip in TerrainTileFactory.
         */
        protected abstract int getTileLevelDifferenceInDirection(Direction direction);
    }

    /**
     * Cardinal directions in the terrain geometry.
     */
    enum Direction {
        /**
         * TerrainTileFactory switches over all four constants as an expression without a default,
         * so adding a constant fails to compile until that switch handles it.
         */
        NORTH,

        EAST,

        SOUTH,

        WEST
    }
}
