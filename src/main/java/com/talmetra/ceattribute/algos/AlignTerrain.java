package com.talmetra.ceattribute.algos;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.ceattribute.AttrLayerUtilities;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.TerrainOperations;
import com.talmetra.ceattribute.terrain.ConstantGradientTerrainBrushBorderAlgo;
import com.talmetra.ceattribute.terrain.HardEdgeTerrainBrushBorderAlgo;
import com.talmetra.ceattribute.terrain.SmoothRangeTerrainBrushBorderAlgo;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceshape.ShapeOperationsUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.lib3d2.C3DRasterizer;
import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.RasterizerUtilities;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.video.FloatFrame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Moves terrain heightmaps onto the selected shapes by rasterizing each shape into every chosen
 * layer's delta frame. It can add a border pass, smooth the border and compute cut/fill volumes.
 * The deltas are committed in finish().
 */
public class AlignTerrain implements ICEAlgorithm<AlignTerrainAttributes> {

	private static final String AF_CUT = "cutVolume";
	private static final String AF_FILL = "fillVolume";
	private static final boolean REQUIRE_SEPARATE_EDIT_DELTAFRAME = false;
	private CEModel model;
	AlignTerrainAttributes params;
	private List<IDerivable> derivables;
	private CEFunctionAttributeLayer[] layers;
	private HeightmapAttribute.DeltaFrame[] result;
	/**
	 * Indexed by position in derivables and summed over all layers, so with several layers a
	 * shape's volume covers each of them.
	 */
	double[] cut;
	double[] fill;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.talmetra.cemodel.ICEAlgorithm#init(com.talmetra.cemodel.CEModel)
	 */
	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void loadParams(Collection<?> selection, AlignTerrainAttributes params) {
		this.params = params;
		this.derivables = filterSelection(selection);
		// params.terrainLayer must be ALL or a CEFunctionAttributeLayer; for anything else
		// filterTerrains returns null.
		this.layers = filterTerrains(model, params.terrainLayer);
		this.result = new HeightmapAttribute.DeltaFrame[layers.length];
	}

	@Override
	public void run(IProgressMonitor monitor) {
		int ndraw = derivables.size();
		cut = new double[ndraw];
		fill = new double[ndraw];
		// Progress per layer and shape is 1 unit for the main pass, 2 for the border and 3 for
		// smoothing. For example, 2 layers, 3 shapes and both options give 2*3*6 = 36.
		int ntasks = layers.length * ndraw;
		int steps = 1;
		if (params.BORDER) {
			steps += 2;
		}
		if (this.hasBorderSmoothing()) {
			steps += 3;
		}
		monitor.beginTask(I18N.ALIGNING_TERRAIN.value(), ntasks * steps);
		for (int i = 0; i < layers.length; i++) {
			/*
			 * produce layers
			 */
			final HeightmapAttribute sourceAttr = (HeightmapAttribute) layers[i].getFunctionAttribute();
			final TerrainBrushAlgo.TerrainBrushAlgoState algoState = new TerrainBrushAlgo.TerrainBrushAlgoState(sourceAttr, REQUIRE_SEPARATE_EDIT_DELTAFRAME);
			final HeightmapAttribute.DeltaFrame target = algoState.getUpdateDeltaFrame();
			final Filter filter = new Filter();
			// Bits use rasterizer rows (y * dimI + x). Smoothing later finds the edge of the
			// written region from them.
			final BitSet writtenVals = new BitSet(target.getDimI() * target.getDimJ());
			C3DRasterizer.IRasterizable source = sourceAttr.getRasterizable();
			C3DRasterizer.IRasterizationTarget visitor = new C3DRasterizer.IRasterizationTarget() {

				private final FloatFrame distFrame;

				{
					distFrame = algoState.getDistFrame();
				}

				@Override
				public void setValues(int x, int y, float[] val) {
					for (int i = 0; i < val.length; i++) {
						// Positive means the shape lies above the terrain (raise), negative means
						// below (lower).
						float dist = val[i] - algoState.sampleElevation(null, x + i, y);
						if (filter.pass(dist)) {
							// The bitset keeps rasterizer y, while both frames are written at the
							// flipped row dimJ - 1 - y.
							writtenVals.set(y * target.getDimI() + x + i);
							distFrame.setBrightness(x + i, target.getDimJ() - y - 1, 0, 1);
							target.setDelta(x + i, target.getDimJ() - 1 - y, dist);
						}
					}
				}
			};
			C3DRasterizer rasterizer = new C3DRasterizer(source, visitor);

			float baseElevation = sourceAttr.getTranslation().y() - (float) layers[i].getYOffset();
			if (params.BORDER) {
				// Sample spacing, e.g. a width of 100 over 101 samples gives 1.
				float sizeX = source.getWidthX() / (source.getNumSamplesX() - 1);
				float sizeY = source.getWidthY() / (source.getNumSamplesY() - 1);
				// curDerivable is a field so Filter.pass can add volume to the shape being
				// rasterized.
				for (curDerivable = 0; curDerivable < ndraw; curDerivable++) {
					IC3DGeometryContainer geomcon = derivables.get(curDerivable).getGeometryContainer();
					RasterizerUtilities.rasterizeBorder(geomcon.getVertexAttr()[0], geomcon.getIndices()[0], geomcon.getFaces()[0], getNormals(geomcon), baseElevation, sizeX, sizeY, rasterizer);
					monitor.worked(2);
				}
			}

			// Volumes are enabled only after the border pass, so border samples never count toward
			// cut/fill.
			if (params.WRITE_CUT_FILL) {
				// Cell area. For example, 2 x 2 cells and a dist of -0.5 add 2 to cut.
				filter.enableWriteCutFill(source.getWidthX() / (source.getNumSamplesX() - 1) * (source.getWidthY() / (source.getNumSamplesY() - 1)));
			}

			for (curDerivable = 0; curDerivable < ndraw; curDerivable++) {
				IC3DGeometryContainer geomcon = derivables.get(curDerivable).getGeometryContainer();
				RasterizerUtilities.rasterize(geomcon.getVertexAttr()[0], geomcon.getIndices()[0], geomcon.getFaces()[0], getNormals(geomcon), baseElevation, rasterizer);
				monitor.worked(1);
			}

			// Runs after both passes so writtenVals holds every aligned sample.
			this.addBorderSmoothing(algoState, writtenVals, monitor);

			/*
			 * write layers
			 */
			this.result[i] = target;
		} // end for each layer
		monitor.done();
	}

	private TerrainBrushAlgo.ITerrainBrushBorderAlgo createBorderAlgo(TerrainBrushAlgo.TerrainBrushAlgoState algoState) {
		switch (params.getBorderSmoothing()) {
			case NONE:
				return new HardEdgeTerrainBrushBorderAlgo();
			case SMOOTH_RANGE:
				return new SmoothRangeTerrainBrushBorderAlgo(algoState, params.borderRange, params.borderEasing);
			case CONSTANT_GRADIENT:
				return new ConstantGradientTerrainBrushBorderAlgo(algoState, params.borderRange, params.borderGradient);
		}
		return null;
	}

	private boolean hasBorderSmoothing() {
		// A non-NONE method alone is not enough; borderRange must also be positive.
		return params.getBorderSmoothing() != TerrainBrushAlgo.BorderAlgo.NONE && params.borderRange > 0f;
	}

	private void addBorderSmoothing(final TerrainBrushAlgo.TerrainBrushAlgoState algoState, final BitSet writtenVals, IProgressMonitor monitor) {
		if (!hasBorderSmoothing()) {
			return;
		}
		final HeightmapAttribute.DeltaFrame target = algoState.getUpdateDeltaFrame();
		final int targetDimI = target.getDimI();
		final int targetDimJ = target.getDimJ();
		// Denominator for progress. With zero written samples the loop body never runs, so no
		// division by zero happens.
		final int writtenCount = writtenVals.cardinality();

		final TerrainBrushAlgo.IDeltaValueProviderFactory deltaValueProviderFactory = new TerrainBrushAlgo.IDeltaValueProviderFactory() {
			@Override
			public TerrainBrushAlgo.IDeltaValueProvider createDeltaValueProvider(TerrainBrushAlgo.TerrainBrushAlgoState algoState, Rectangle dirtyRect) {
				return new TerrainBrushAlgo.IDeltaValueProvider() {
					@Override
					public float getDeltaValue(TerrainBrushAlgo.TerrainBrushAlgoState algoState, int dirtyX, int dirtyY) {
						// Flips the row back, matching how setValues wrote the delta.
						return target.getDelta(dirtyX, targetDimJ - dirtyY - 1);
					}

					@Override
					public boolean shouldUpdateBorderPixelsBetweenSrcDst(TerrainBrushAlgo.TerrainBrushAlgoState algoState, int srcX, int srcY, int dstX, int dstY) {
						return true;
					}
				};
			}
		};

		TerrainBrushAlgo terrainBrush = new TerrainBrushAlgo(algoState, 0f, deltaValueProviderFactory, this.createBorderAlgo(algoState));

		int worked = 0;
		final int smoothingWork = 3 * derivables.size();
		// progress units reported so far, tracking the rounded share of processed pixels
		int reported = 0;
		for (int j = 0; j < targetDimJ; j++) {
			for (int i = 0; i < targetDimI; i++) {
				if (writtenVals.get(j * targetDimI + i)) {
					// A sample is interior when all its in-frame neighbours are written too.
					// Neighbours outside the frame are ignored, so edge samples can be interior.
					// Only non-interior samples are smoothed.
					boolean isInterior = true;
					for (int jj = Math.max(j - 1, 0); isInterior && jj <= Math.min(j + 1, targetDimJ - 1); jj++) {
						for (int ii = Math.max(i - 1, 0); isInterior && ii <= Math.min(i + 1, targetDimI - 1); ii++) {
							isInterior = isInterior && writtenVals.get(jj * targetDimI + ii);
						}
					}
					if (!isInterior) {
						terrainBrush.updateDeltaFrame(i, j);
					}
					worked++;
					// Reports the rounded share of smoothingWork, at most one unit per sample.
					// With 1000 samples and 6 units, sample 84 gives round(0.504) = 1.
					if (reported != Math.round((float) worked / writtenCount * smoothingWork)) {
						monitor.worked(1);
						reported++;
					}
				}
			}
		}
	}

	class Filter {

		private float min, max;
		private float area;

		Filter() {
			// A disabled direction collapses its bound to 0, so a dist of exactly 0 still passes.
			min = params.getDoLower() ? -params.MAX_LOWER_DIST : 0;
			max = params.getDoRaise() ? params.MAX_RAISE_DIST : 0;
			area = -1;
		}

		public void enableWriteCutFill(float area) {
			this.area = area;
		}

		public boolean pass(float val) {
			boolean pass = val >= min && val <= max;
			// An area of -1 means volumes are off.
			if (area != -1 && pass) {
				if (val < 0) {
					// Cut is stored as a positive volume.
					cut[curDerivable] -= (val * area);
				} else {
					fill[curDerivable] += (val * area);
				}
			}
			return pass;
		}
	}

	int curDerivable;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.talmetra.cemodel.ICEAlgorithm#finish()
	 */
	@Override
	public void finish() {
		TerrainOperations.modifyTerrain(OperationManager.OP.COMMIT, model, getTerrainState());
	}

	public TerrainOperations.TerrainState getTerrainState() {
		// Pairs each layer's current delta frame with its new result for the commit.
		HeightmapAttribute.ImmutableDeltaFrame[] old = new HeightmapAttribute.ImmutableDeltaFrame[this.layers.length];
		for (int i = 0; i < this.layers.length; i++) {
			old[i] = ((HeightmapAttribute) layers[i].getFunctionAttribute()).getDeltaFrame();
		}
		if (!params.WRITE_CUT_FILL) {
			return new TerrainOperations.TerrainState(layers, old, result);
		}
		CEObjectAttributeMap previousChanges = new CEObjectAttributeMap();
		CEObjectAttributeMap changes = new CEObjectAttributeMap();
		CEObjectAttributeMap currentAttributes = model.getAttributeMap();
		int n = derivables.size();
		// A previous value is recorded only when the shape already holds a float for that key.
		for (int i = 0; i < n; i++) {
			IDerivable drv = derivables.get(i);
			updateAttr(drv, AF_CUT, cut[i], currentAttributes, previousChanges, changes);
			updateAttr(drv, AF_FILL, fill[i], currentAttributes, previousChanges, changes);
		}
		return new TerrainOperations.TerrainState(layers, old, result, previousChanges, changes);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.talmetra.cemodel.ICEAlgorithm#getName()
	 */
	@Override
	public String getName() {
		return I18N.ALIGN_TERRAIN.value();
	}

	public static List<IDerivable> filterSelection(Collection<?> selection) {
		List<IDerivable> r = new ArrayList<>();
		for (Object o : selection) {
			if (o instanceof IDerivable) {
				r.add((IDerivable) o);
			}
			// Such an object may be added both itself and through its derivables.
			if (o instanceof IC3DGraphElement && o instanceof IDerivableSource) {
				CollectionUtilities.addAll(r, ((IDerivableSource) o).getDerivables(false));
			}
		}
		return r;
	}

	public static CEFunctionAttributeLayer[] filterTerrains(CEModel model, Object attr) {
		if (AbstractTerrainAlgoAttributes.ALL.equals(attr)) {
			Collection<CEFunctionAttributeLayer> layers = AttrLayerUtilities.filterTerrainLayers(model.getLayers());
			// Keeps only layers of the active variant.
			layers = ShapeOperationsUtils.filterLayers(layers, model.getVariants().getActiveVariant());
			return layers.toArray(new CEFunctionAttributeLayer[layers.size()]);
		} else if (attr instanceof CEFunctionAttributeLayer) {
			return new CEFunctionAttributeLayer[] { (CEFunctionAttributeLayer) attr };
		} else {
			return null;
		}
	}

	public static Vector3Df[] getNormals(IC3DGeometryContainer geomcon) {
		if (geomcon instanceof C3DGeometry) {
			return ((C3DGeometry) geomcon).getNormals();
		} else if (geomcon instanceof CEGeometry) {
			return ((CEGeometry) geomcon).getNormals();
		} else {
			assert false;
			return null;
		}
	}

	private static void updateAttr(IDerivable drv, String attr, double val, CEObjectAttributeMap currentAttributes, CEObjectAttributeMap previousChanges, CEObjectAttributeMap changes) {
		if (currentAttributes.hasValue(CGABackendInfo.SimpleType.FLOAT, drv, attr)) {
			previousChanges.putNoUpdate(drv, attr, currentAttributes.getFloatVal(drv, attr));
		}
		changes.putNoUpdate(drv, attr, val);
	}
}
