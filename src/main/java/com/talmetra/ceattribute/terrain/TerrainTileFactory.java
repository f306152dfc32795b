package com.talmetra.ceattribute.terrain;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.talmetra.ceattribute.terrain.TiledTerrain.AbstractTileInfo;
import com.talmetra.ceattribute.terrain.TiledTerrain.Direction;
import com.talmetra.ceattribute.terrain.TiledTerrain.ITerrainTileComponent;

import org.corebounce.math.Vector3Df;

/**
 * Responsible for getting the necessary single tile components from all the required tiles to project them on the screen.
 */
public class TerrainTileFactory {
    /**
     * Given the info objects for the tiles that need to be painted on screen, creates the necessary scales and translation for each of
     * them in the shared texture that contains the information for the terrain. After that info is received, the painting mechanism of
     * the terrain tile will be able to get the data it needs from the shared texture.
     *
     * @param tilesInfo all of the info for the tiles that need to be rendered on screen as entities are visible.
     * @return a collection of the {@link ITerrainTileComponent}s that represent each tile that will be rendered on screen.
     */
    public Iterable<ITerrainTileComponent> createTileComponents(Collection<AbstractTileInfo> tilesInfo) {
        // Output keeps the input order, one component per tile. The returned list is unmodifiable.
        return tilesInfo.stream().map(info -> createTerrainTileComponent(info.level, info.mipmapLevel, info.posX, info.posY)).toList();
    }

    /**
     * Given the info objects of the tiles that need to be painted on screen, creates the necessary scales and translation for each of
     * the stitching pastes that need to be rendered on screen. After that info is received, the painting mechanism of the stitching
     * pastes will be able to get the data it needs from the shared texture.
     *
     * @param tilesInfo all of the info for the tiles that need to be rendered on screen as entities are visible.
     * @param alongV indicates if we are positioning the stitching pastes along the V direction.
     * @return a collection of the {@link ITerrainTileComponent}s that represent each stitching that will be rendered on screen.
     */
    public Iterable<ITerrainTileComponent> createStitchingComponents(Collection<AbstractTileInfo> tilesInfo, boolean alongV) {
        // Along V only north and south edges are stitched, otherwise only west and east, so each
        // strip orientation matches one stitching geometry.
        return alongV
            ? createStitchingComponentsForTile(tilesInfo, Direction.NORTH, Direction.SOUTH)
            : createStitchingComponentsForTile(tilesInfo, Direction.WEST, Direction.EAST);
    }

    private List<ITerrainTileComponent> createStitchingComponentsForTile(Collection<AbstractTileInfo> tilesInfo, Direction... directionsToProcess) {
        // Each tile yields zero to two components, ordered by tile and then by
        // directionsToProcess. Nulls stand for edges without a stitching strip.
        return tilesInfo.stream().flatMap(tile -> Arrays.stream(directionsToProcess).map(direction -> createStitchingComponentForTile(tile, direction)).filter(Objects::nonNull)).toList();
    }

    private ITerrainTileComponent createStitchingComponentForTile(AbstractTileInfo tileInfo, Direction direction) {
        // Only a neighbour exactly one level apart gets a strip. A difference of 0, 2 or more
        // returns null, which the caller filters out.
        if (tileInfo.getTileLevelDifferenceInDirection(direction) == 1) {
            return switch (direction) {
                // North and west strips sit at the tile's own origin, while east and south ones
                // move one tile step along x or y onto the far edge. For example, a level 2 tile
                // at (3, 2) gives an east strip at translation (1.0, 0.5).
                case NORTH -> createTerrainTileComponent(tileInfo.level, tileInfo.mipmapLevel, tileInfo.posX, tileInfo.posY);
                case EAST -> createTerrainTileComponent(tileInfo.level, tileInfo.mipmapLevel, tileInfo.posX + 1, tileInfo.posY);
                case SOUTH -> createTerrainTileComponent(tileInfo.level, tileInfo.mipmapLevel, tileInfo.posX, tileInfo.posY + 1);
                case WEST -> createTerrainTileComponent(tileInfo.level, tileInfo.mipmapLevel, tileInfo.posX, tileInfo.posY);
            };
        }

        return null;
    }

    /**
     * The tile level passed here is the level difference, so it becomes the exponent of the
     * halving scale.
     */
    private ITerrainTileComponent createTerrainTileComponent(int tileLevel, int mipmapLevel, int relativePosX, int relativePosY) {
        return BasicTerrainTileComponent.create(tileLevel, mipmapLevel, relativePosX, relativePosY);
    }

    private static class BasicTerrainTileComponent implements ITerrainTileComponent {
        private final int mipmapLevel;
        private final Vector3Df scale;
        private final Vector3Df translation;

        public BasicTerrainTileComponent(float scaleX, float scaleZ, float translationX, float translationZ, int mipmapLevel) {
            this.mipmapLevel = mipmapLevel;
            // The height axis is left unscaled and untranslated. Only x and z are read when
            // drawing.
            scale = new Vector3Df(scaleX, 1.0f, scaleZ);
            translation = new Vector3Df(translationX, 0.0f, translationZ);
        }

        public static ITerrainTileComponent create(int tileLevelDifference, int mipmapLevel, int posX, int posY) {
            // Level 0 gives 1.0, level 3 gives 0.125.
            float scaleXAndScaleZ = (float) Math.pow(.5, tileLevelDifference); // 1/2^tileLevelDifference
            // Positions count tiles of this level, so translation is position times tile size.
            // Level 2 at (1, 3) becomes (0.25, 0.75). The grid y is stored in z.
            return new BasicTerrainTileComponent(scaleXAndScaleZ, scaleXAndScaleZ, posX * scaleXAndScaleZ, posY * scaleXAndScaleZ, mipmapLevel);
        }

        @Override
        public int getMipmapLevel() {
            return mipmapLevel;
        }

        @Override
        public Vector3Df getScale() {
            return scale;
        }

        @Override
        public Vector3Df getTranslation() {
            return translation;
        }
    }
}
