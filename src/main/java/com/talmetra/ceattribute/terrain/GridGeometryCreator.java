package com.talmetra.ceattribute.terrain;

import org.corebounce.math.Vector2Df;

/**
 * Helper class which creates a grid mesh which corresponds to the data of a height map. A height sampling and alpha mask sampling is used for the creation of vertices and indices.
 */
public final class GridGeometryCreator {

   /***********************************************************************************
    * Geometry container definitions.
    ***********************************************************************************/

   /**
    * Interface to create an indexed container for the grid geometry. Its methods are called from the
    * {@link GridGeometryCreator#create(int, int, IElevationSampler, IAlphaSampler, IQuadGeometryContainer)} method. Quads and lines refer to the vertices by the order in which they were added.
    */
   public static interface IQuadGeometryContainer {
      public void initQuadContainer(final int vertexCount, final int quadCount, final int lineCount);

      public void finishContainer();

      public void addVertex(float u, float elevation, float v);

      public void addUV(final float u, final float v);

      public void addQuad(int idx0, int idx1, int idx2, int idx3);

      public void addLine(int idx0, int idx1);
   }

   /** Reads the elevation values at the grid coordinates. */
   @FunctionalInterface
   public static interface IElevationSampler {
      /**
       * Returns the elevation value.
       *
       * @param u [0, 1], position inside the heightfield mapped to the u dimension of the texture
       * @param v [0, 1], position inside the heightfield mapped to the v dimension of the texture
       * @return the elevation value which will be used with y-up
       */
      public float sample(float u, float v);
   }

   /** Reads the alpha values of the grid coordinates. */
   @FunctionalInterface
   public static interface IAlphaSampler {
      /**
       * Returns whether the grid point is active.
       *
       * @param col [0, imCols-2]
       * @param row [0, imRows-2]
       * @return true, if there is any alpha at this point
       */
      public boolean sample(int col, int row);
   }

   private GridGeometryCreator() {}

   /**
    * Needs at least 2 columns and 2 rows, since steps divide by imCols - 1 and imRows - 1. The
    * counts are upper bounds, because only quads with alpha are added. For example, a 3x3 grid
    * gives 9 vertices, 4 quads and 12 lines. The vertex index is row * imCols + col.
    */
   public static void create(final int imCols, final int imRows, final IElevationSampler elevationSampler, final IAlphaSampler alphaSampler, final IQuadGeometryContainer container) {
      container
            .initQuadContainer(imCols * imRows, (imCols - 1) * (imRows - 1), imCols * (imRows - 1) + (imCols - 1) * imRows);

      createVerticesAndUVs(imCols, imRows, elevationSampler, container);
      createIndices(imCols, imRows, alphaSampler, container);

      container.finishContainer();
   }

   private static void createVerticesAndUVs(final int imCols, final int imRows, final IElevationSampler elevationSampler, final IQuadGeometryContainer container) {

      // Create vertices. The vertices are arranged in columns and
      // rows.
      // . . . . . . . .
      // . . . . . . . .
      // . . . . . . . .
      // . . . . . . . .

      final Vector2Df vsDelta = new Vector2Df(1.f / (imCols - 1), 1.f / (imRows - 1));
      for (int row = 0; row < imRows; ++row) {
         for (int col = 0; col < imCols; ++col) {
            final float u = vsDelta.x() * col;
            final float v = vsDelta.y() * row;
            // Elevation is sampled at the same flipped v as the UV, because samplers are y-up.
            container.addVertex(u, elevationSampler.sample(u, 1 - v), v);
            container.addUV(u, 1 - v); // v is flipped, sample functions are y-up
         }
      }
   }

   private static void createIndices(final int imCols, final int imRows, final IAlphaSampler alphaSampler, final IQuadGeometryContainer container) {
      // Create indices to describe quads and lines. The indices are
      // arranged in columns and rows to have a regular structure to
      // determine neighbors.
      // . --- . --- . --- .
      // |     |     |     |
      // . --- . --- . --- .
      // |     |     |     |
      // . --- . --- . --- .
      // |     |     |     |
      // . --- . --- . --- .
      // do a boolean cache to have at least a temporal locality read from alphaSampler

      final boolean[][] alphaCache = new boolean[imCols][imRows];

      for (int j = 0; j < imRows - 1; ++j) {
         final int rowStart = j * imCols;
         for (int i = 0; i < imCols - 1; ++i) {
            // tL is vertex (i, j), tR is (i, j+1), bR is (i+1, j+1) and bL is (i+1, j).
            final int tL = rowStart + i;
            final int tR = rowStart + i + imCols;
            final int bR = rowStart + i + imCols + 1;
            final int bL = rowStart + i + 1;
            alphaCache[i][j] = alphaSampler.sample(i, j);
            if (alphaCache[i][j]) {
               container.addQuad(tL, tR, bR, bL);
               // An active quad emits only its two edges shared with the previous quads in i and
               // j. The opposite edges come from the next quad, or from the checks below on the
               // last row and column.
               container.addLine(tL, tR);
               container.addLine(tL, bL);
               if (j == imRows - 2) {
                  container.addLine(tR, bR);
               }
               if (i == imCols - 2) {
                  container.addLine(bR, bL);
               }
            } else {
               // An inactive quad still emits the edge it shares with an active previous quad, so
               // outlines close and each edge is added once. The alpha cache only reads entries
               // already filled, because traversal runs row by row.
               if (i > 0 && alphaCache[i - 1][j]) {
                  container.addLine(tL, tR);
               }
               if (j > 0 && alphaCache[i][j - 1]) {
                  container.addLine(tL, bL);
               }
            }
         }
      }
   }
}
