package com.talmetra.ceattribute.terrain;

import java.util.function.Supplier;

import org.corebounce.math.Vector3Df;

/**
 * Implementation of {@link TerrainBrushAlgo.ITerrainBrushBorderAlgo} without a border, it leaves the height data unchanged.
 */
public class HardEdgeTerrainBrushBorderAlgo implements TerrainBrushAlgo.ITerrainBrushBorderAlgo {

   @Override
   public float getBorderSize() {
      // No border band, so the brush result is applied up to its edge and the other callbacks have
      // nothing to do.
      return 0;
   }

   @Override
   public void initUpdate(final TerrainBrushAlgo.UpdateData data) {
      // nothing to do
   }

   @Override
   public void updateBorderPixel(final Vector3Df dir, final int col, final int row, final float relDist, final float srcHeight, final Supplier<Float> heightSupplier) {
      // nothing to do
   }

   @Override
   public void finalizeUpdate() {
      // nothing to do
   }

}
