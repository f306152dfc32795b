package com.talmetra.ceattribute.terrain;

import org.corebounce.math.Vector2Df;
import org.corebounce.video.FloatFrame;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Float frame whose dimensions are rounded up to a multiple of the granularity. Cells outside
 * filledRectangle hold NaN.
 */
public class NanPaddedFloatFrame extends FloatFrame {

   /** region of valid data inside this frame */
   public final Rectangle filledRectangle;

   /** Factor for tex coords [0,1] which uses the valid region. Multiply with the normalized [0,1] in u,v direction. */
   public final Vector2Df paddingScale;

   public NanPaddedFloatFrame(final int width, final int height, final int granularity) {
      super(computePaddedDimension(width, granularity), computePaddedDimension(height, granularity));
      filledRectangle = new Rectangle(0, 0, width, height);
      paddingScale = computePaddingScale();
      fillPadding();
   }

   private Vector2Df computePaddingScale() {
      // Example: a filled width of 100 in a padded width of 128 gives 99 / 127.
      return new Vector2Df(
            (filledRectangle.width - 1.f)/(dimI - 1.f),
            (filledRectangle.height - 1)/(dimJ - 1.f)
            );
   }

   private static int computePaddedDimension(final int size, final int granularity) {
      // Granularity must be positive. For example, 100 with granularity 64 gives 128, and 128
      // stays 128.
      return size + (granularity - size % granularity) % granularity;
   }

   private void fillPadding() {
      final float nan = Float.NaN;

      // Fill all bottom lines in one step. This is cache friendly.
      for (int j = filledRectangle.height; j < dimJ; ++j) {
         for (int i = 0; i < dimI; ++i) {
            setBrightness(i, j, 0, nan);
         }
      }

      // Fill the columns right of the valid region.
      for (int i = filledRectangle.width; i < dimI; ++i) {
         for (int j = 0; j < filledRectangle.height; ++j) {
            setBrightness(i, j, 0, nan);
         }
      }
   }
}
