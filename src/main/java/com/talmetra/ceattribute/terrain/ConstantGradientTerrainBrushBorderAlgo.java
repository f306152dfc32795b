/*
 * Blends the terrain around a brush stroke so that the border keeps a slope set by a fixed angle.
 * Border pixels reported through updateBorderPixel are only collected. finalizeUpdate then
 * processes them from the outer edge inward. It checks each pixel's 3x3 neighbours in the shared
 * update delta frame to see whether they were raised or lowered. It then clamps the pixel's height
 * to within a band around its source height. initUpdate must run before pixels are added, because
 * it sets the cell-size threshold and reserves the list.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;

import java.util.ArrayList;
import java.util.function.Supplier;

import org.corebounce.math.Vector3Df;
import org.corebounce.video.FloatFrame;

public final class ConstantGradientTerrainBrushBorderAlgo implements TerrainBrushAlgo.ITerrainBrushBorderAlgo {
   private final TerrainBrushAlgo.TerrainBrushAlgoState algoState;
   private final float borderSize;
   /** offset at border */
   private final float borderOffset;
   private final ArrayList<PixelData> pixels = new ArrayList<>();
   /**
    * Squared length of one diagonal grid cell, in units of the squared border size; set in
    * initUpdate.
    */
   private float gridCellDiag2;

   private static final class PixelData {
      public final int col;
      public final int row;
      public final float relDist;
      public final float srcHeight;

      public PixelData(final int col, final int row, final float relDist, final float srcHeight) {
         super();
         this.col = col;
         this.row = row;
         this.relDist = relDist;
         this.srcHeight = srcHeight;
      }
   }

   public ConstantGradientTerrainBrushBorderAlgo(final TerrainBrushAlgo.TerrainBrushAlgoState algoState, final float borderSize, final float borderAngle) {
      super();
      this.algoState = algoState;
      this.borderSize = borderSize;
      // Height change allowed over the whole border width, e.g. an angle of 45 degrees and a size
      // of 2 give about 2.
      this.borderOffset = (float) Math.tan(Math.toRadians(borderAngle)) * borderSize;
   }

   @Override
   public float getBorderSize() {
      return borderSize;
   }

   @Override
   public void initUpdate(final TerrainBrushAlgo.UpdateData data) {
      // With a scale of (1,1,1) and borderSize 4 this is 2/16 = 0.125, so pixels with brushWeight
      // up to about 0.35 lie within one cell of the outer edge.
      this.gridCellDiag2 = new Vector3Df(1f, 0f, 1f).mulEq(data.localToGlobalScale).lengthSquared() / (borderSize * borderSize);
      pixels.ensureCapacity(data.regionSize);
   }

   @Override
   public void updateBorderPixel(final Vector3Df dir, final int col, final int row, final float relDist, final float srcHeight, final Supplier<Float> heightSupplier) {
      pixels.add(new PixelData(col, row, relDist, srcHeight));
   }

   @Override
   public void finalizeUpdate() {
      final HeightmapAttribute.ImmutableDeltaFrame oldDeltaFrame = algoState.getOldDeltaFrame();
      final HeightmapAttribute.DeltaFrame updateDeltaFrame = algoState.getUpdateDeltaFrame();
      final FloatFrame distFrame = algoState.getDistFrame();

      final int dimI = updateDeltaFrame.getDimI();
      final int dimJ = updateDeltaFrame.getDimJ();

      // Descending relDist: the neighbour check reads only cells whose distance is at least this
      // pixel's, so those border pixels are already written.
      pixels.sort((a, b) -> Float.compare(b.relDist, a.relDist)); // sort inverse

      for (final PixelData pixel : pixels) {

         final float brushWeight = 1 - pixel.relDist;

         boolean canSetHigher = false;
         boolean canSetLower = false;

         // Pixels within about one cell of the outer border edge may move either way without a
         // neighbour check.
         if (brushWeight * brushWeight <= gridCellDiag2) {
            canSetHigher = true;
            canSetLower = true;
         } else {
            // check the neighbors which were changed by this update
            final int firstCol = Math.max(0, pixel.col - 1);
            final int lastCol = Math.min(dimI - 1, pixel.col + 1);
            final int firstRow = Math.max(0, pixel.row - 1);
            final int lastRow = Math.min(dimJ - 1, pixel.row + 1);

            for (int gridRow = firstRow; gridRow <= lastRow; ++gridRow) {
               for (int gridCol = firstCol; gridCol <= lastCol; ++gridCol) {
                  // Frames are addressed with the row flipped vertically.
                  if (distFrame.getBrightness(gridCol, dimJ - gridRow - 1, 0) < pixel.relDist) {
                     // cell with lower relDist is not relevant
                     continue;
                  }
                  final float oldDelta = oldDeltaFrame.getDelta(gridCol, dimJ - gridRow - 1);
                  final float updateDelta = updateDeltaFrame.getDelta(gridCol, dimJ - gridRow - 1);
                  // A lowered neighbour caps this pixel from above; a raised one lifts it from
                  // below.
                  if (updateDelta != oldDelta) {
                     if (updateDelta < oldDelta) {
                        canSetHigher = true;
                     } else {
                        canSetLower = true;
                     }
                  }
               }
            }
         }

         if (!canSetHigher && !canSetLower) {
            // nothing to do
            continue;
         }

         final float srcElevation = algoState.sampleElevation(null, pixel.col, pixel.row);
         // Compared against the height before this update, not the partial update.
         final float currentHeight = srcElevation + oldDeltaFrame.getDelta(pixel.col, dimJ - pixel.row - 1);

         // h is the allowed difference between the final point on the border curve and the original center curve
         final float h = brushWeight * borderOffset;
         if (canSetHigher) {
            final float newHeight = pixel.srcHeight + h;
            if (newHeight < currentHeight) {
               // Deltas are stored relative to the sampled elevation; continue skips the
               // lower-bound check.
               updateDeltaFrame.setDelta(pixel.col, dimJ - pixel.row - 1, newHeight - srcElevation);
               // there can be only one...
               continue;
            }
         }
         if (canSetLower) {
            final float newHeight = pixel.srcHeight - h;
            if (newHeight > currentHeight) {
               updateDeltaFrame.setDelta(pixel.col, dimJ - pixel.row - 1, newHeight - srcElevation);
            }
         }
      }
      // Emptied so the next initUpdate starts with no pixels.
      pixels.clear();
   }
}
