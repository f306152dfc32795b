/*
 * Holds the settings for aligning terrain to selected shapes: raising terrain below and lowering
 * terrain above them within maximal distances, an optional border, border smoothing and optional
 * cut/fill volume output. Most settings are public annotated fields read directly. The raise,
 * lower and border-smoothing choices are private and go through annotated getter/setter pairs,
 * because each setter also enables or disables the fields that depend on that choice. Nothing in
 * the constructor syncs those enabled states, so they follow only from later setter calls.
 */
package com.talmetra.ceattribute.algos;

import com.talmetra.ceattribute.terrain.TerrainBrushAlgo;

import org.corebounce.caf.AdaptableField;

public class AlignTerrainAttributes extends AbstractTerrainAlgoAttributes {

	/**
	 * Field labels double as field names for getFieldInfo and setEnabled, so a label change must
	 * stay consistent with every setEnabled call below.
	 */
	private static final String F_DO_RAISE = "Raise terrain";
	private static final String F_DO_LOWER = "Lower terrain";
	private static final String F_MAX_RAISE_DIST = "Maximal raise distance";
	private static final String F_MAX_LOWER_DIST = "Maximal lower distance";
	public static final String F_BORDER = "Add border";
	private static final String F_WRITE_CUT_FILL = "Write cut/fill volumes to attributes";
	private static final String F_SMOOTH_BORDERS = "Smooth borders";
	private static final String F_BORDER_RANGE = "Border range";
	private static final String F_BORDER_GRADIENT = "Border gradient";
	private static final String F_BORDER_EASING = "Border easing";

	/**
	 * Private and reached only via getDoRaise/setDoRaise, so the F_DO_RAISE field is bound to the
	 * accessor pair instead of this variable.
	 */
	private boolean DO_RAISE = true;
	@AdaptableField(name = F_MAX_RAISE_DIST, tooltip = "If distance between terrain and shape is smaller, terrain vertices below shape are raised.", prefix = "b1")
	public float MAX_RAISE_DIST = 50f;
	private boolean DO_LOWER = true;
	@AdaptableField(name = F_MAX_LOWER_DIST, tooltip = "If distance between terrain and shape is smaller, terrain vertices above shape are lowered.", prefix = "b3")
	public float MAX_LOWER_DIST = 50f;
	@AdaptableField(name = F_BORDER, tooltip = "If enabled, a small border region around the shapes is aligned, too.", prefix = "c0")
	public boolean BORDER = true;
	@AdaptableField(name = F_WRITE_CUT_FILL, tooltip = "If enabled, for each selected shape cut/fill volumes are approximately calculated. The values are written into the object attributes (fields \"cutVolume\" and \"fillVolume\").", prefix = "d0")
	public boolean WRITE_CUT_FILL = false;
	/**
	 * Defaults to NONE; setBorderSmoothing decides which border fields each choice enables.
	 */
	private TerrainBrushAlgo.BorderAlgo borderSmoothing = TerrainBrushAlgo.BorderAlgo.NONE;
	@AdaptableField(name = F_BORDER_RANGE, min = 0.0, max = 50.0, tooltip = "Defines the range around the shapes in meters in which terrain smoothing is applied.", prefix = "e1")
	public float borderRange = 0f;
	@AdaptableField(name = F_BORDER_GRADIENT, min = 0.0, max = 90.0, tooltip = "Defines the angle of the slope in degrees that should be applied to the alignment border.", prefix = "e2")
	public float borderGradient = 45f;
	@AdaptableField(name = F_BORDER_EASING, tooltip = "If enabled, terrain smoothing is applied with nonlinear easing.", prefix = "e3")
	public boolean borderEasing = false;

	@AdaptableField(name = F_DO_RAISE, tooltip = "If enabled, terrain vertices below selected shapes are aligned.", prefix = "b0")
	public boolean getDoRaise() {
		return DO_RAISE;
	}

	@AdaptableField(name = F_DO_RAISE)
	public void setDoRaise(boolean enabled) {
		this.DO_RAISE = enabled;
		// Ties the raise distance to the toggle, e.g. setDoRaise(false) disables the maximal raise
		// distance field and setDoRaise(true) enables it again.
		setEnabled(F_MAX_RAISE_DIST, enabled);
	}

	@AdaptableField(name = F_DO_LOWER, tooltip = "If enabled, terrain vertices above selected shapes are aligned.", prefix = "b2")
	public boolean getDoLower() {
		return DO_LOWER;
	}

	@AdaptableField(name = F_DO_LOWER)
	public void setDoLower(boolean enabled) {
		this.DO_LOWER = enabled;
		// Same coupling as setDoRaise, applied to the maximal lower distance field.
		setEnabled(F_MAX_LOWER_DIST, enabled);
	}

	@AdaptableField(name = F_SMOOTH_BORDERS, tooltip = "The smoothing method applied on the alignment border.", prefix = "e0")
	public TerrainBrushAlgo.BorderAlgo getBorderSmoothing() {
		return borderSmoothing;
	}

	@AdaptableField(name = F_SMOOTH_BORDERS)
	public void setBorderSmoothing(TerrainBrushAlgo.BorderAlgo borderSmoothing) {
		this.borderSmoothing = borderSmoothing;
		// Range is enabled for every choice except NONE, while gradient and easing each belong to
		// one method: CONSTANT_GRADIENT enables range and gradient, SMOOTH_RANGE enables range and
		// easing, and NONE disables all three.
		setEnabled(F_BORDER_RANGE, borderSmoothing != TerrainBrushAlgo.BorderAlgo.NONE);
		setEnabled(F_BORDER_GRADIENT, borderSmoothing == TerrainBrushAlgo.BorderAlgo.CONSTANT_GRADIENT);
		setEnabled(F_BORDER_EASING, borderSmoothing == TerrainBrushAlgo.BorderAlgo.SMOOTH_RANGE);
	}

}
