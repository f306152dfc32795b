/*
 * Resets terrain heightmaps to zero delta inside the footprints of selected shapes, following the
 * lifecycle init, loadParams, run, finish. loadParams picks the target terrain layers and, only
 * for the SELECTION constraint, the selected shapes. run rasterizes each shape's geometry onto
 * every layer's sample grid and writes a zero into a fresh mutable delta frame for each covered
 * sample. finish pairs those frames with the layers' current ones and commits both through
 * TerrainOperations.
 */
package com.talmetra.ceattribute.algos;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.HeightmapAttribute.DeltaFrame;
import com.talmetra.ceattribute.HeightmapAttribute.ImmutableDeltaFrame;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.TerrainOperations;
import com.talmetra.ceattribute.algos.ResetTerrainAttributes.Constraint;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;

import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DRasterizer;
import org.corebounce.lib3d2.C3DRasterizer.IRasterizable;
import org.corebounce.lib3d2.RasterizerUtilities;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Algorithm to reset the height of all or the selected terrains in the active scene.
 */
public class ResetTerrain implements ICEAlgorithm<ResetTerrainAttributes> {
	private CEModel model;
	/**
	 * Terrain layers to process; result and the frames built in finish are indexed in parallel
	 * with this array.
	 */
	private CEFunctionAttributeLayer[] layers; 
	/**
	 * Selected shapes, or null whenever the constraint is not SELECTION.
	 */
	private List<IDerivable> derivables;
	private boolean addBorder;
	private DeltaFrame[] result;
	
	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void loadParams(Collection<?> selection, ResetTerrainAttributes attr) {
		layers = AlignTerrain.filterTerrains(model, attr.terrainLayer);
		derivables = attr.CONSTRAINT != Constraint.SELECTION ? null : AlignTerrain.filterSelection(selection);
		addBorder = attr.ADD_BORDER;
		result = new DeltaFrame[layers.length];
	}
	
	@Override
	public void run(IProgressMonitor monitor) {
		// With no selected shapes nothing is rasterized and every result entry stays null.
		if (derivables == null)
			return;
		int numD = derivables.size();
		int work = layers.length*numD;
		// Border passes report 2 units per shape and the interior pass 1, so with a border the
		// total is three times the base: for 2 layers and 3 shapes that is 18 instead of 6.
		monitor.beginTask(I18N.RESETTING_TERRAIN.value(), addBorder ? 3*work : work);

		for (int i=0; i<layers.length; i++) {
			final HeightmapAttribute hmAtt = (HeightmapAttribute) layers[i].getFunctionAttribute();
			IRasterizable rast = hmAtt.getRasterizable();
			final DeltaFrame delta = hmAtt.createMutableDeltaFrame();
			
			C3DRasterizer.IRasterizationTarget rastTarget = new C3DRasterizer.IRasterizationTarget() {
				@Override
				public void setValues(int startX, int startY, float[] values) {
					// The rasterized values are ignored: each covered sample in the run gets a
					// delta of 0, with the row flipped so that startY 0 lands on row getDimJ()-1.
					for (int c=0; c<values.length; c++)
						delta.setDelta(startX + c, delta.getDimJ() - 1 - startY, 0.0f);
				}
			};
			C3DRasterizer rasterizer = new C3DRasterizer(rast, rastTarget);
			
			if (addBorder) {
				// The border is one sample spacing wide per axis, e.g. a width of 100 over 101
				// samples gives 1.0.
				float borderWX = rast.getWidthX() / (rast.getNumSamplesX()-1);
				float borderWY = rast.getWidthY() / (rast.getNumSamplesY()-1);
				for (int j=0; j<numD; j++) {
					IDerivable derivable = derivables.get(j);
					IC3DGeometryContainer cont = derivable.getGeometryContainer();
					RasterizerUtilities.rasterizeBorder(cont.getVertexAttr()[0], cont.getIndices()[0], cont.getFaces()[0], 
							AlignTerrain.getNormals(cont), 0.0f, borderWX, borderWY, rasterizer);
					monitor.worked(2);
				}
			}
			
			for (int j=0; j<numD; j++) {
				IDerivable derivable = derivables.get(j);
				IC3DGeometryContainer cont = derivable.getGeometryContainer();
				RasterizerUtilities.rasterize(cont.getVertexAttr()[0], cont.getIndices()[0], cont.getFaces()[0], 
						AlignTerrain.getNormals(cont), 0.0f, rasterizer);
				monitor.worked(1);
			}

			result[i] = delta;
		}
		
		monitor.done();
	}

	@Override
	public void finish() {
		// Snapshot each layer's current frame so the commit holds both the old and the new state
		// for every layer.
		ImmutableDeltaFrame[] old = new ImmutableDeltaFrame[layers.length];
		for (int i=0; i<layers.length; i++) {
			HeightmapAttribute hmAtt = (HeightmapAttribute) layers[i].getFunctionAttribute();
			old[i] = hmAtt.getDeltaFrame();
		}
		TerrainOperations.modifyTerrain(OP.COMMIT, model, new TerrainOperations.TerrainState(layers, old, result));
	}

	@Override
	public String getName() {
		return I18N.RESET_TERRAIN.value();
	}
}
