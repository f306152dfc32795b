/*
 * Builds a quadtree of terrain tiles over a heightmap layer's bounding box and returns its leaves
 * as the tiles to draw for one camera context. Starting from a single root, each tile's four
 * height-sampled corners are projected to the screen. Tiles wholly left or right of the viewport,
 * or wholly outside the near/far range, stop splitting; the rest split while any projected edge
 * exceeds 512 pixels, up to maxSubdivLevel. A second pass walks the leaves deepest first and
 * splits coarser neighbours so adjacent leaves differ by at most one level. TileInfo nodes share
 * the factory's sampler, attribute and scale, and find neighbours by walking parent links.
 */
package com.talmetra.ceattribute.terrain;

import com.esri.renderer.tools.MatricesStack;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.terrain.TiledTerrain.AbstractTileInfo;
import com.talmetra.ceattribute.terrain.TiledTerrain.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Function;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.misc.IC3DNearFar;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.math.Rectangle2f;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIProjection;

public class VisibleTileInfoFactory {

	/**
	 * Largest projected tile edge, in GL pixels, before a tile is split; the squared form lets
	 * shouldSubdivide compare squared distances without a square root.
	 */
	private static final int MAX_PIXELS_ON_EDGE = 512;
	private static final int MAX_PIXELS_ON_EDGE_SQ = MAX_PIXELS_ON_EDGE * MAX_PIXELS_ON_EDGE;

	private final HeightmapAttribute attr;
	private final TerrainSampler sampler;
	private final int maxSubdivLevel;
	private final Vector2Df squareQuadScale;

	protected VisibleTileInfoFactory(HeightmapAttribute attr, TerrainSampler sampler, int maxSubdivLevel, Vector2Df squareQuadScale) {
		this.attr = attr;
		this.sampler = sampler;
		this.maxSubdivLevel = maxSubdivLevel;
		this.squareQuadScale = squareQuadScale;
	}

	/**
	 * Builds a fresh tree on every call, so no tiles carry over between calls; subdivision must
	 * finish before the level restriction, which only adds children to existing leaves.
	 */
	public Collection<AbstractTileInfo> getVisibleTilesForContext(C3DContext context, MatricesStack stack) {
		C3DBoundingBox boundingBox = attr.getLayer().getBoundingBox();

		TileInfo root = new TileInfo(boundingBox);

		subdivideRecursively(root, context);
		restrictTileLevelDifference(root);

		return TileInfo.getLeaves(root, tile -> tile);
	}

	/*
	 * Subdivide
	 */

	private void subdivideRecursively(TileInfo tile, C3DContext context) {

		TileStatus status = computeTileStatus(tile, context);

		// Only Subdivide creates children; Render and Discard both leave the tile a leaf.
		if (status == TileStatus.Subdivide) {
			tile.createChildren();

			for (TileInfo child : tile.getChildren())
				subdivideRecursively(child, context);
		}
	}

	private TileStatus computeTileStatus(TileInfo tile, C3DContext context) {
		Vector3Df[] tileCorners = tile.getTileCorners();
		List<UIProjection> projection = ScreenProjection.getProjectedPoints(tileCorners, context);

		// Culling runs before the level cap, so an off-screen tile at the cap still gets Discard;
		// a tile is culled only when all corners fall outside on the same side, so tiles
		// straddling an edge are kept.
		if (isTileLeftOrRightOfViewport(projection, context) || isTileOutsideNearFar(tileCorners, context)) {
			return TileStatus.Discard;
		}

		if (tile.level >= maxSubdivLevel) {
			return TileStatus.Render;
		}

		if (shouldSubdivide(projection, context)) {
			return TileStatus.Subdivide;
		}

		return TileStatus.Render;
	}

	enum TileStatus {
		Discard, Render, Subdivide;
	}

	/*
	 * Viewport culling
	 */

	private static boolean isTileLeftOrRightOfViewport(List<UIProjection> projection, C3DContext context) {
		Rectangle2f glViewport = context.getViewport().getGL();
		// Only x is compared: every projected corner must lie left of 0, or every one right of the
		// viewport width, for the tile to count as outside.
		return projection.stream().allMatch(p -> p.getScreenPos().getGL().x() < 0) || projection.stream().allMatch(p -> p.getScreenPos().getGL().x() > glViewport.getWidth());
	}

	public static boolean isTileOutsideNearFar(Vector3Df[] tileCorners, C3DContext context) {
		C3DCameras.Camera camera = context.getCamera();

		Vector3Df camPos = camera.getTranslate(context.getRenderCore().getOrigin());
		Vector3Df negatedViewDirection = camera.getNegatedViewVector().normalized();
		IC3DNearFar nearFar = camera.getNearFar();

		// Each corner's depth along the view direction: the negated view vector dotted with camera
		// minus corner equals the view vector dotted with corner minus camera.
		List<Float> distances = Arrays.stream(tileCorners).map(t -> negatedViewDirection.dot(camPos.sub(t))).toList();

		return distances.stream().allMatch(d -> d < nearFar.getNear()) || distances.stream().allMatch(d -> d > nearFar.getFar());
	}

	/*
	 * Screen-space subdivision algorithm
	 */

	private static boolean shouldSubdivide(List<UIProjection> projection, C3DContext context) {

		// Subdiv if any projected edge is longer than 512px

		for (int i = 0; i < 4; i++) {
			// Corners come from getTileCorners in loop order, so i and (i + 1) % 4 are the ends of
			// one tile edge, with i = 3 closing back to corner 0; e.g. a 600 px edge gives 360000
			// > 262144 and forces a split.
			Vector2Df point = projection.get(i).getScreenPos().getGL();
			Vector2Df nextPoint = projection.get((i + 1) % 4).getScreenPos().getGL();

			float edgeLengthSq = point.distanceSquared(nextPoint);

			if (edgeLengthSq > MAX_PIXELS_ON_EDGE_SQ)
				return true;
		}

		return false;
	}

	/*
	 * Restriction of tile level difference (at most 1)
	 */

	private void restrictTileLevelDifference(TileInfo root) {
		// Orders by level descending, so poll returns the deepest remaining leaf first; levels are
		// small, so the subtraction cannot overflow.
		PriorityQueue<TileInfo> leaves = new PriorityQueue<>(new Comparator<TileInfo>() {
			@Override
			public int compare(TileInfo o1, TileInfo o2) {
				return o2.level - o1.level;
			}
		});

		leaves.addAll(TileInfo.getLeaves(root, Function.identity()));

		while (!leaves.isEmpty()) {
			// Process from leaves to root
			restrictTileLevelDifferenceRecursive(leaves.poll(), leaves);
		}
	}

	/**
	 * For each side, a neighbour exactly two levels coarser is split once; its new children enter
	 * the queue so their own neighbours are checked later.
	 */
	private void restrictTileLevelDifferenceRecursive(TileInfo tile, PriorityQueue<TileInfo> leaves) {
		for (Direction direction : Direction.values()) {

			TileInfo possiblyMoreDetailedNeighbour = tile.getNeighborOfGreaterOrEqualSize(direction);

			// Ensure parent is restricted to one subdivision, to have correct neighbours
			if (possiblyMoreDetailedNeighbour != null && tile.level - possiblyMoreDetailedNeighbour.level > 2) {
				// A difference above two is first reduced by restricting the parent, after which
				// the neighbour is at most two levels coarser than this tile; parent is non-null
				// here because a root has no neighbours. Example: a level-5 tile beside a level-2
				// leaf restricts its level-4 parent, which splits the neighbour to level 3.
				restrictTileLevelDifferenceRecursive(tile.parent, leaves);

				// Neighbours might have changed, so query again
				possiblyMoreDetailedNeighbour = tile.getNeighborOfGreaterOrEqualSize(direction);
			}

			// Splitting a neighbour two levels coarser leaves a difference of one, e.g. a level-4
			// tile beside a level-2 leaf gets level-3 neighbours.
			if (possiblyMoreDetailedNeighbour != null && tile.level - possiblyMoreDetailedNeighbour.level == 2) {
				// Split up neighbor if needed, still a leaf, so add children to the queue
				possiblyMoreDetailedNeighbour.createChildren();
				leaves.addAll(Arrays.asList(possiblyMoreDetailedNeighbour.getChildren()));
				// Must not be considered anymore, as it was subdivided
				leaves.remove(possiblyMoreDetailedNeighbour);
			}
		}
	}

	/*
	 * Quadtree implementation
	 */

	private class TileInfo extends AbstractTileInfo {

		/**
		 * Shared by every node and used to map a tile's u and v onto world X and Z.
		 */
		private final C3DBoundingBox rootBounds;
		private final TileInfo parent;
		/**
		 * The root's value is never read, because isRoot is checked before any position lookup.
		 */
		private final Position position;
		/**
		 * Null while the tile is a leaf; createChildren fills it once.
		 */
		private TileInfo[] children = null;

		public TileInfo(C3DBoundingBox rootBounds) {
			// The second argument is the number of levels left before maxSubdivLevel.
			super(0, maxSubdivLevel, 0, 0);
			this.rootBounds = rootBounds;
			this.parent = null;
			this.position = Position.NW;
		}

		public TileInfo(C3DBoundingBox rootBounds, TileInfo parent, Position position, int level, int posX, int posY) {
			super(level, maxSubdivLevel - level, posX, posY);
			this.rootBounds = rootBounds;
			this.parent = parent;
			this.position = position;
		}

		/*
		 * Neighbours
		 */

		@Override
		protected int getTileLevelDifferenceInDirection(Direction direction) {
			// Positive result means this tile is that many levels finer than its neighbour; zero
			// on the outer border, at the root, or beside a tile of equal level.
			TileInfo neighbour = getNeighborOfGreaterOrEqualSize(direction);

			if (isRoot() || neighbour == null) {
				return 0;
			} else {
				return level - neighbour.level;
			}
		}

		/**
		 * Collects leaves depth-first in child array order NW, NE, SW, SE; the cast function maps
		 * each TileInfo to the requested result type.
		 */
		public static <T extends AbstractTileInfo> List<T> getLeaves(TileInfo root, Function<TileInfo, T> cast) {
			List<T> leaves = new ArrayList<>();
			getLeavesRecursive(root, cast, leaves);
			return leaves;
		}

		private static <T extends AbstractTileInfo> void getLeavesRecursive(TileInfo tile, Function<TileInfo, T> cast, List<T> leaves) {
			if (!tile.isLeaf()) {
				for (TileInfo child : tile.getChildren())
					getLeavesRecursive(child, cast, leaves);
			} else {
				leaves.add(cast.apply(tile));
			}
		}

		/**
		 * Returns the same-level tile across the side, the coarser leaf covering it, or null on
		 * the outer border. Example: an SE child looking EAST has no sibling there, so it asks the
		 * parent for its east neighbour and, if that is split, takes its mirrored SW child.
		 */
		public TileInfo getNeighborOfGreaterOrEqualSize(Direction direction) {
			if (isRoot()) {
				return null;
			}

			if (position.isNeighborInParent(direction)) {
				return parent.getChild(position.getMirrored(direction));
			} else {
				TileInfo parentNeighbour = parent.getNeighborOfGreaterOrEqualSize(direction);
				// A coarser leaf is returned as is, which is how callers detect a level
				// difference.
				if (parentNeighbour == null || parentNeighbour.isLeaf()) {
					return parentNeighbour;
				} else {
					return parentNeighbour.getChild(position.getMirrored(direction));
				}
			}
		}

		/*
		 * Tree position and quadtree structure
		 */

		public void createChildren() {
			// Returns early on a split tile, so the restriction pass can call it without replacing
			// existing children.
			if (children != null)
				return;

			children = new TileInfo[4];
			// Grid coordinates double per level, plus one for east or south; e.g. a level-1 tile
			// at (1, 0) gets an SE child at level 2, (3, 1).
			children[Position.NW.getIndex()] = new TileInfo(rootBounds, this, Position.NW, level + 1, 2 * posX, 2 * posY);
			children[Position.NE.getIndex()] = new TileInfo(rootBounds, this, Position.NE, level + 1, 2 * posX + 1, 2 * posY);
			children[Position.SW.getIndex()] = new TileInfo(rootBounds, this, Position.SW, level + 1, 2 * posX, 2 * posY + 1);
			children[Position.SE.getIndex()] = new TileInfo(rootBounds, this, Position.SE, level + 1, 2 * posX + 1, 2 * posY + 1);
		}

		public TileInfo[] getChildren() {
			return children;
		}

		private TileInfo getChild(Position position) {
			return children[position.getIndex()];
		}

		public boolean isLeaf() {
			return children == null;
		}

		public boolean isRoot() {
			return parent == null;
		}

		/** Corner positions of this tile within the root bounds, with sampled heights */
		public Vector3Df[] getTileCorners() {

			/*
			 * Get tile corners in [0,1] world range (with squareQuadScale applied)
			 */

			float uvScale = (float) Math.pow(0.5, level);

			// Each level halves the tile size: at level 2 uvScale is 0.25, so posX 3 spans u 0.75
			// to 1.0 before scaling.
			float minU = uvScale * posX * squareQuadScale.x();
			// The 1 - squareQuadScale.y() offset anchors the v range at 1, e.g. with scale y 0.5
			// the root spans v 0.5 to 1.
			float minV = uvScale * posY * squareQuadScale.y() + 1 - squareQuadScale.y();
			float maxU = uvScale * (posX + 1) * squareQuadScale.x();
			float maxV = uvScale * (posY + 1) * squareQuadScale.y() + 1 - squareQuadScale.y();

			float minX = minU * rootBounds.getExtentX() + rootBounds.getMinX();
			float minZ = minV * rootBounds.getExtentZ() + rootBounds.getMinZ();
			float maxX = maxU * rootBounds.getExtentX() + rootBounds.getMinX();
			float maxZ = maxV * rootBounds.getExtentZ() + rootBounds.getMinZ();

			// Corners run around the tile in loop order (minX,minZ), (minX,maxZ), (maxX,maxZ),
			// (maxX,minZ), which shouldSubdivide relies on; heights are sampled at (u, 1 - v),
			// flipping v relative to Z.
			return new Vector3Df[] { new Vector3Df(minX, sampleNonNaN(minU, 1 - minV), minZ), new Vector3Df(minX, sampleNonNaN(minU, 1 - maxV), maxZ),
					new Vector3Df(maxX, sampleNonNaN(maxU, 1 - maxV), maxZ), new Vector3Df(maxX, sampleNonNaN(maxU, 1 - minV), minZ) };
		}

		private float sampleNonNaN(float u, float v) {
			float height = NanReplacementTerrainSampler.sampleNonNaN(sampler, u, v);
			// The sampled height is converted with the model origin's wc2renderY before becoming
			// the corner's Y.
			return attr.getModel().getOrigin().wc2renderY(height);
		}

		enum Position {
			NW, NE, SW, SE;

			/**
			 * Uses the ordinal, so the declaration order NW, NE, SW, SE fixes each child's array
			 * slot.
			 */
			private int getIndex() {
				return ordinal();
			}

			/*
			 * Neighbours
			 */

			private boolean isNeighborInParent(Direction direction) {
				// True when the neighbour across the side is a sibling: north of the south row,
				// south of the north row, east of the west column, west of the east column.
				return switch (direction) {
				case NORTH -> this == SW || this == SE;
				case SOUTH -> this == NW || this == NE;
				case EAST -> this == NW || this == SW;
				case WEST -> this == NE || this == SE;
				};
			}

			/**
			 * Vertical moves flip the row and horizontal moves flip the column, e.g. NW looking
			 * WEST maps to NE in the western tile.
			 */
			private Position getMirrored(Direction direction) {
				if (direction == Direction.NORTH || direction == Direction.SOUTH) {
					return getMirroredU();
				} else {
					return getMirroredV();
				}
			}

			private Position getMirroredU() {
				return switch (this) {
				case NW -> SW;
				case NE -> SE;
				case SW -> NW;
				case SE -> NE;
				};
			}

			private Position getMirroredV() {
				return switch (this) {
				case NW -> NE;
				case NE -> NW;
				case SW -> SE;
				case SE -> SW;
				};
			}
		}
	}
}
