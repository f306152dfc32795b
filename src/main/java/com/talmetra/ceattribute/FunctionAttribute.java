/*
 * Keeps the journaled settings of a function attribute laid over a rectangular footprint: its
 * bounds, a vertical offset, a color and an alpha. From the bounds, the offset and the model
 * origin it lazily derives a render-space translation and scale, which are cached until
 * setBoundsWC, setYOffset or resetTransform clears them. mapU and mapV use that transform to turn
 * render x and z into normalized u and v over the footprint, and isInside and clampXZ are built on
 * them. It also picks render colors from a color policy and creates the renderer node for the
 * attribute.
 */
package com.talmetra.ceattribute;

import com.esri.lang.cga.CGAException;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WidgetFactory;
import org.eclipse.swt.graphics.RGB;

@CEContainer
public class FunctionAttribute extends CEAttribute {

	/**
	 * Default footprint: corner at 0,0, size 1000 by 1000, with the ordinal of CENTER stored as a
	 * double in the anchor slot.
	 */
	public final static double[] BOUNDS_TEMPLATE = new double[] { 0, 0, 1000, 1000, WidgetFactory.Location.CENTER.ordinal() };
	public final static float DEFAULT_MIN_HEIGHT = 0;
	public final static float DEFAULT_MAX_HEIGHT = 100;
	

	/**
	 * Copied from the template so no instance shares the template array.
	 */
	@CEMember
	// 0 = xBot; 1 = yBot; 2 = w; 3 = l; 4 = anchor location
	private double[] bounds = Arrays.copyOf(BOUNDS_TEMPLATE, 5);

	// y_user = y_model + yOffsetWC
	@CEMember
	private double yOffset = 0;

	/**
	 * Cached transform; null means the next getTranslation or getScale call recomputes it.
	 */
	private Vector3Df translation;
	private Vector3Df scale;

	@CEMember
	private RGB color = new RGB(255, 255, 255);
	@CEMember
	private float alpha = 1.0f;

	public FunctionAttribute(CELayer layer) {
		this(layer, "");
	}

	public FunctionAttribute(CELayer layer, String functionCode) {
		super(layer, functionCode);
	}

	public FunctionAttribute(CEJournal journal) {
		// Finds the layer in the journal by class and calls the base constructor without function
		// code.
		super((CELayer) journal.getObject(CEFunctionAttributeLayer.class));
	}

	public double[] getBoundsWC() {
		return bounds;
	}

	/**
	 * Stores the given array itself, not a copy, and drops the cached transform.
	 */
	void setBoundsWC(double[] bounds) {
		this.bounds = bounds;
		resetTransform();
	}

	double getYOffset() {
		return yOffset;
	}

	void setYOffset(double yOffset) {
		this.yOffset = yOffset;
		resetTransform();
	}
	
	public RGB getRGBColor() {
		return color;
	}
	
	public void setRGBColor(RGB color) {
		this.color = color;
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	@Override
	public String toString() {
		return "Attributes";
	}

	// x,z in render coordinates
	protected boolean isInside(float x, float z) {
		float u = mapU(x);
		float v = mapV(z);
		if ((u >= 0 && u <= 1) && (v >= 0 && v <= 1))
			return true;
		return false;
	}

	// x in render coordinates
	protected float mapU(float x) {
		return (x - getTranslation().x()) / getScale().x();
	}

	// z in render coordinates
	protected float mapV(float z) {
		// v runs opposite to z: with translation z 0 and scale z 100, z = 25 gives (100 - 25) /
		// 100 = 0.75, z = 0 gives 1 and z = 100 gives 0.
		Vector3Df scale = getScale();
		return (scale.z() - (z - getTranslation().z())) / scale.z();
	}

	/**
	 * Moves a point outside the footprint onto the nearest edge, editing and returning the same
	 * array; with translation x 10 and scale x 100, x = 150 gives u = 1.4 and becomes 110.
	 */
	public float[] clampXZ(float[] xz) {
		float u = mapU(xz[0]);
		float v = mapV(xz[1]);

		Vector3Df t = getTranslation();
		Vector3Df s = getScale();

		if (u < 0)
			xz[0] = t.x();
		else if (u > 1) {
			xz[0] = s.x() + t.x();
			// Rounding in the division can still leave u just above 1, so x steps down one ulp to
			// land inside.
			if(mapU(xz[0]) > 1)
				xz[0] -= Math.ulp(xz[0]);
		}

		// v below 0 means z lies past translation z plus scale z; if rounding still leaves v below
		// 0, stepping z down one ulp raises v.
		if (v < 0) {
			xz[1] = s.z() + t.z();
			if(mapV(xz[1]) < 0)
				xz[1] -= Math.ulp(xz[1]);
		} else if (v > 1)
			xz[1] = t.z();

		return xz;
	}

	private void computeTransform() {
		Vector3Df[] transScale = CEFunctionAttributeLayer.transScaleFromBounds(getModel().getOrigin(), bounds, yOffset);
		translation = transScale[0];
		scale = transScale[1];
	}

	public Vector3Df getTranslation() {
		if (translation == null)
			computeTransform();
		return translation;
	}

	public Vector3Df getScale() {
		if (scale == null)
			computeTransform();
		return scale;
	}

	public float getElevationResolution() {
		return -1f;
	}

	public void resetTransform() {
		translation = null;
		scale = null;
	}
	
	@Override
	public boolean equals(Object o) {
		// Adds only a type check to the base comparison, and hashCode delegates in the same way,
		// so the two stay consistent.
		if (!(o instanceof FunctionAttribute))
			return false;
		if (!super.equals(o))
			return false;
		return true;
	}

	public int hashCode() {
		return super.hashCode();
	}

	private final C3DColor getRenderColorInternal(C3DContext.ColorPolicy colorPolicy, C3DColor defaultColor) {
		final C3DColor userColor = getLayer().getUserColor();
		// Any policy other than the three handled here returns null.
		switch (colorPolicy) {
		case DEFAULT_COLOR:
			return defaultColor;
		case USER_OR_DEFAULT_COLOR:
			return (userColor != null) ? userColor : defaultColor;
		case USER_OR_PALETTE_COLOR:
			return (userColor != null) ? userColor : getLayer().getPaletteColor();
		default:
			break;
		}
		return null;
	}

	public final C3DColor getRenderTerrainColor(C3DContext.ColorPolicy colorPolicy) {
		return getRenderColorInternal(colorPolicy, C3DColor.WHITE);
	}

	public final C3DColor getRenderWireframeColor(C3DContext.ColorPolicy colorPolicy, boolean wireframe) {
		// Outside wireframe mode the color is black whatever the policy.
		if (!wireframe)
			return C3DColor.BLACK;
		return getRenderColorInternal(colorPolicy, C3DColor.BLACK);
	}

	@Override
	protected void updateFunctionEval(IAttributeObject target, boolean evaluateDelta, float u, float v)
			throws InstantiationException, IllegalAccessException, IOException, ClassNotFoundException,
			CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter,
			CGAException.UnexpectedToken, CGAException.ClassFormatError,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		super.updateFunctionEval(target, evaluateDelta, u, v);
		// After the base evaluation, the render-space y of the translation is turned into world
		// space through the model origin and used as the evaluator's elevation offset.
		functionsEval.setElevationOffset(getModel().getOrigin().render2wcY(getTranslation().y()));
	}
	
	public IAttributeLayerRenderer createRenderer() {
		return new AttrLayerNode(this);
	}
}
