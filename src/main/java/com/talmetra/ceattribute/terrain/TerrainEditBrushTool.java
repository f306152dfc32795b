/*
 * Brush tool that pulls terrain toward one target height, held in render units and shown to the
 * user in world units through a picker-style tool option. The option row, the 'y' key filter and
 * the pointer handlers share the enableElevationPicker flag. While the flag is off, begin, move,
 * drag, end, accept and cancel go to the base brush. While it is on, hovering over terrain sets
 * the target height from the hit point, and releasing over terrain leaves picker mode. prevHeight
 * is saved when picker mode starts so that cancel can restore it, and EditDeltaValueProvider turns
 * the target height into a per-sample delta for the brush algorithm.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.I18N;

import java.util.List;

import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolKeyFilter;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;

public class TerrainEditBrushTool extends AbstractTerrainBrushTool implements IToolKeyFilter {

	public static final String ELEVATION_PICKER_TOGGLE_TOOL_OPTION_ID = "elevationPickerToggle";
	public static final String HEIGHT_VALUE_TOOL_OPTION_ID = "heightValue";
	private static final char ELEVATION_PICKER_SHORTCUT = 'y';

	/**
	 * activate sets this to false, so the tool starts each activation outside picker mode.
	 */
	private boolean enableElevationPicker = true;
	/**
	 * Set by enter and cleared by exit; while false, picker-mode moves do nothing, so the height
	 * stops following a pointer that has left.
	 */
	protected boolean enableCapturing = true;

	/**
	 * Records whether the last picker-mode move hit terrain; end leaves picker mode only when it
	 * did.
	 */
	private boolean hasTerrainIntersection = false;

	/**
	 * Height saved when picker mode is switched on, and restored by cancel.
	 */
	private float prevHeight = 0.0f;
	/**
	 * Target height in render units, kept within [-20000, 20000] by setHeight; it is NaN only
	 * until initHeight first runs.
	 */
	private float height = Float.NaN;

	/**
	 * The row text is in world units (render2wcY), while getValue and the field are in render
	 * units; entered text is converted back with wc2renderY and then clamped by setHeight.
	 */
	private IToolOptionRow heightToolOption = new ToolOptionRow(I18N.HEIGHT.value(), Character.toString(ELEVATION_PICKER_SHORTCUT), HEIGHT_VALUE_TOOL_OPTION_ID, ELEVATION_PICKER_TOGGLE_TOOL_OPTION_ID) {

		@Override
		public String getStringValue() {
			return Double.toString(c3dctx.getRenderCore().getOrigin().render2wcY(height));
		}

		@Override
		public void setStringValueImpl(String stringValue) {
			setHeight(c3dctx.getRenderCore().getOrigin().wc2renderY(Float.parseFloat(stringValue)));
		}

		@Override
		public Type getType() {
			return IToolOptionRow.Type.PICKER;
		}

		@Override
		public Float getValue() {
			return height;
		}

		@Override
		public void setToggleValueImpl(boolean enabled) {
			// Switching on saves the height for a later cancel. Switching off goes through cancel
			// while the flag is still true, so the saved height is restored and the picker
			// disabled; the assignment that follows repeats that state.
			if (enabled) {
				prevHeight = height;
				hideUi();
			} else {
				cancel();
			}
			enableElevationPicker = enabled;
			fireToolOptionsChanged();
		}

		@Override
		public boolean getToggleValue() {
			return enableElevationPicker;
		}

		@Override
		public boolean validate(String stringValue) {
			try {
				Float.parseFloat(stringValue);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		// A value can be typed only while picker mode is off.
		@Override
		public boolean isEnabled() {
			return !enableElevationPicker;
		}

	};

	@Override
	public void activate() {
		// The target height survives reactivation, because initHeight fills only a NaN height.
		super.activate();
		enableElevationPicker = false;
		enableCapturing = true;
		hasTerrainIntersection = false;

		initHeight();
	}

	private void initHeight() {
		// Estimate the initial height from the terrain bounding boxes.
		// Otherwise it might be by default e.g. 500 even though
		// there is no terrain there.
		if (!Float.isNaN(height)) {
			return;
		}
		// Example: terrains spanning y 100..300 and 250..400 give min 100, max 400 and height 250.
		// With no terrain objects, min stays above max and the 500 fallback applies.
		float minHeight = Float.MAX_VALUE;
		float maxHeight = -Float.MAX_VALUE;
		for (IC3DObject obj : c3dctx.getTerrainObjects()) {
			float objMinHeight = obj.getBoundingBox().getMinY();
			float objMaxHeight = obj.getBoundingBox().getMaxY();
			minHeight = Math.min(minHeight, objMinHeight);
			maxHeight = Math.max(maxHeight, objMaxHeight);
		}
		if (minHeight <= maxHeight) {
			setHeight(0.5f * (minHeight + maxHeight));
		} else {
			// Default height in case height cannot be estimated.
			setHeight(500f);
		}
	}

	@Override
	public boolean begin(UIVector pos_p) {
		// In picker mode the press is consumed, so no brush stroke starts.
		if (!enableElevationPicker) {
			return super.begin(pos_p);
		} else {
			return true;
		}
	}

	@Override
	public boolean move(UIVector pos_p) {
		C3DLaserLinesEffectUnit laserLineEffectUnit = getLaserLineUnit();
		if (laserLineEffectUnit != null) {
			laserLineEffectUnit.setLaserLine1(c3dctx, null, 0.0f);
		}
		if (!enableElevationPicker) {
			return super.move(pos_p);
		} else {
			if (!enableCapturing) {
				return true;
			}
			IntersectionInfo isi = getTerrainIntersection(pos_p);
			hasTerrainIntersection = isi != null;
			if (!hasTerrainIntersection) {
				td.setToolCursor(ToolCursor.TERRAIN_ELEVATION_PICKER_DEFAULT);
				return true;
			}

			td.setToolCursor(ToolCursor.TERRAIN_ELEVATION_PICKER_HOVER);
			// Height follows the y of the hit point, clamped by setHeight, and the laser line
			// marks that level along the Y axis.
			setHeight(isi.pos.y());
			if (laserLineEffectUnit != null) {
				laserLineEffectUnit.setLaserLineFactor(1.0f);
				laserLineEffectUnit.setLaserLine1(c3dctx, Vector3Df.Y, height);
			}
		}
		return true;
	}

	@Override
	public void drag(UIVector pos_p) {
		if (!enableElevationPicker) {
			super.drag(pos_p);
		} else {
			// Dragging in picker mode behaves like hovering, so the height keeps updating.
			move(pos_p);
		}
	}

	private void disableElevationPicker() {
		enableElevationPicker = false;
		fireToolOptionsChanged();
	}

	@Override
	public void end(UIVector pos_p) {
		if (!enableElevationPicker) {
			super.end(pos_p);
		} else {
			if (hasTerrainIntersection) {
				// Picker mode is left first, so the following move reaches the base brush move
				// with the picked height.
				disableElevationPicker();
				move(pos_p);
			}
		}
	}

	@Override
	public void accept() {
		if (!enableElevationPicker) {
			super.accept();
		} else {
			disableElevationPicker();
		}
	}

	@Override
	public void cancel() {
		if (!enableElevationPicker) {
			super.cancel();
		} else {
			// The restore bypasses setHeight, but the value was already clamped when it was saved;
			// disableElevationPicker fires the options change.
			this.height = this.prevHeight;
			disableElevationPicker();
		}
	}

	@Override
	public void enter(UIVector pos_p) {
		super.enter(pos_p);
		this.enableCapturing = true;
	}

	@Override
	public void exit() {
		super.exit();
		this.enableCapturing = false;
	}

	@Override
	protected Vector3Df getSecondaryPos(HeightmapAttribute a, Vector3Df pos_render) {
		// The secondary position keeps the cursor's x and z, with y set to the target height.
		Vector3Df secondaryPos_render = pos_render.vec();
		secondaryPos_render.y(height);
		return secondaryPos_render;
	}

	@Override
	protected boolean isCursorOnOriginalTerrain() {
		return true;
	}

	@Override
	public TerrainBrushAlgo.IDeltaValueProvider createDeltaValueProvider(TerrainBrushAlgo.TerrainBrushAlgoState state, Rectangle precomputedPatch) {
		return new EditDeltaValueProvider(height);
	}

	private void setHeight(float height) {
		// Every change notifies listeners, so the option row shows the new value.
		this.height = MathUtilities.clamp(-20000f, 20000f, height);
		fireToolOptionsChanged();
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		// The base list must be mutable and hold at least one row, because the height row is
		// inserted at index 1.
		List<IToolOptionRow> toolOptionRows = super.getToolOptions();
		// Insert as the second option.
		toolOptionRows.add(1, this.heightToolOption);
		return toolOptionRows;
	}

	@Override
	public boolean filterKeyEvent(KeyEvent e) {
		// Handle keyboard shortcut for ElevationPicker mode without
		// consideration of focus/hover for the moment.
		// (Probably fine for big components like a (mostly modal) tool).
		if ((e.keyCode == ELEVATION_PICKER_SHORTCUT) && (e.stateMask == 0)) {
			// Only a bare 'y' with no modifier bits toggles picker mode; any other key returns
			// false.
			this.heightToolOption.setToggleValue(!this.heightToolOption.getToggleValue());
			return true;
		}
		return false;
	}

	/**
	 * The provider captures the height when it is created, so later changes to the tool's height
	 * do not reach an existing provider.
	 */
	public static class EditDeltaValueProvider implements TerrainBrushAlgo.IDeltaValueProvider {
		private final float height;

		public EditDeltaValueProvider(float newHeight) {
			this.height = newHeight;
		}

		@Override
		public float getDeltaValue(TerrainBrushAlgo.TerrainBrushAlgoState state, int x, int z) {
			HeightmapAttribute a = state.getAttribute();
			float elevation = state.sampleElevation(null, x, z);
			// A sample without elevation yields NaN as its delta.
			if (Float.isNaN(elevation)) {
				return elevation;
			}
			// Elevation comes in world units and is converted to render units before subtracting.
			// Example: target 120 and converted elevation 100 give a delta of 20, while an
			// elevation already at the target gives 0.
			return height - a.getLayer().getOrigin().wc2renderY(elevation);
		}

		@Override
		public boolean shouldUpdateBorderPixelsBetweenSrcDst(TerrainBrushAlgo.TerrainBrushAlgoState state, int srcx, int srcy, int dstx, int dsty) {
			// Border pixels between source and destination are always updated.
			return true;
		}
	}

}
