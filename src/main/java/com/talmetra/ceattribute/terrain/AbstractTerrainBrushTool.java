package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.ceattribute.HeightmapAttribute.ImmutableDeltaFrame;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo.BorderAlgo;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo.IDeltaValueProviderFactory;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo.ITerrainBrushBorderAlgo;
import com.talmetra.ceattribute.terrain.TerrainBrushAlgo.TerrainBrushAlgoState;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.attrib.C3DHeadlightNode;
import org.corebounce.lib3d2.attrib.C3DShineThrough;
import org.corebounce.lib3d2.leaf.C3DArrowHead;
import org.corebounce.lib3d2.leaf.C3DCircle;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.leaf.C3DTorus;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.C3DTransRotXYZScale;
import org.corebounce.lib3d2.trans.C3DTransScale;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.video.FloatFrame;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Superclass for terrain brushes.
 */
public abstract class AbstractTerrainBrushTool extends AbstractTool<CEModel> implements
        IDeltaValueProviderFactory {

    public static final String BRUSH_SIZE_VALUE_TOOL_OPTION_ID = "brushSizeValue"; //$NON-NLS-1$
    public static final String BORDER_SMOOTHING_VALUE_TOOL_OPTION_ID = "borderSmoothingValue"; //$NON-NLS-1$
    public static final String BORDER_RANGE_VALUE_TOOL_OPTION_ID = "borderRangeValue"; //$NON-NLS-1$
    public static final String BORDER_GRADIENT_VALUE_TOOL_OPTION_ID = "borderGradientValue"; //$NON-NLS-1$
    public static final String BORDER_EASING_TOGGLE_TOOL_OPTION_ID = "borderEasingToggle"; //$NON-NLS-1$

    /**
     * Degrees per ring segment.
     */
    private static final float ARC_DEG_STEP = 2f;
    
    private static final int ARC_PIPE_SEGS = 12;
    
    private static final float MIN_BRUSH_SIZE = 1;
    private static final float MAX_BRUSH_SIZE = 100;

    private static final float MIN_BORDER_RANGE = 0;
    private static final float MAX_BORDER_RANGE = 100;
    private static final float MIN_BORDER_GRADIENT = 0;
    private static final float MAX_BORDER_GRADIENT = 90;
    
    /**
     * The gizmo sizes are scaled by brushSize, so they grow with the brush.
     */
    private static final float RING_GIZMO_SIZE = .02f;
    private static final float ARROW_HEAD_GIZMO_SIZE = .04f;

    
    /**
     * Brush size.
     */
    private static float brushSize = 10.0f;

    /**
     * Border smoothing algorithm.
     */
    private static BorderAlgo borderSmoothing = BorderAlgo.NONE;
    
    /**
     * Distance of the transition between outside the brush circle and inside the circle, where the terrain
     * only has the original height depending on the smoothing algorithm.
     */
    private static float borderRange = 2.0f;
    
    /**
     * A parameter in [0,90] which defines how the slope of the border is calculated for constant gradient
     * border smoothing.
     */
    private static float borderGradient = 45.0f;
    /**
     * Tells if the slope at the borders of the brush should be continuous for smooth range smoothing. 
     */
    private static boolean borderEasing = false;    


    private C3DTransScale uiArcTransform = null; 
    private C3DLine uiLine = null;
    private C3DTransRotXYZScale uiArrowHeadTransform = null;

    /** All C3D elements used by this tool. */
    private C3DINode uiElements = null;

    /** A ring in the XZ-plane used to visualize the border modulation range of the brush. */
    private C3DCircle uiBorderHalo = null;

    private TerrainEditState editState = null;

    /**
     * Coordinates of the previous edit position, to calculate the movement vector of the last edit
     * operation. This is null if there has not been an edit operation after begin() or if the edit
     * operation has been cancelled or ended.
     */
    private Vector3Df prevEditPosition = null;

    // *************************************************
    // Setup and manage options:
    // *************************************************

    // ------------------------------------------------
    // Brush size:
    // ------------------------------------------------
    protected IToolOptionRow brushSizeToolOption = new ToolOptionRow(I18N.BRUSH_SIZE.value(),
            BRUSH_SIZE_VALUE_TOOL_OPTION_ID, null) {

        @Override
        public Type getType() {
            return Type.VALUE;
        }

        @Override
        public String getStringValue() {
            return Float.toString(brushSize);
        }

        @Override
        public boolean validate(String stringValue) {
            try {
                // Parsed only to check the format; the value is clamped later when set.
                Float.parseFloat(stringValue); // NOPMD
                // not interested in the return value
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        protected void setStringValueImpl(String stringValue) {
            setBrushSize(Float.parseFloat(stringValue));
        }

    };

    // ------------------------------------------------
    // Smooth Borders:
    // ------------------------------------------------
    private IToolOptionRow borderSmoothingToolOption = new ToolOptionRow(I18N.SMOOTH_BORDERS.value(),
            BORDER_SMOOTHING_VALUE_TOOL_OPTION_ID, null) {

        // Built once from the enum names, which are also what fromName takes back in
        // setStringValueImpl.
        private final List<Object> values = Stream.of(BorderAlgo.values()).map(algo -> algo.getName())
                .collect(Collectors.toList());

        @Override
        public Type getType() {
            return Type.COMBO;
        }

        @Override
        public Collection<Object> getValues() {
            return values;
        }

        @Override
        public String getValue() {
            return borderSmoothing.getName();
        }

        @Override
        protected void setStringValueImpl(String value) {
            borderSmoothing = BorderAlgo.fromName(value);
            // Notifies listeners because whether the range, gradient and easing rows are enabled
            // depends on this choice.
            AbstractTerrainBrushTool.this.fireToolOptionsChanged();
        }
    };

    // ------------------------------------------------
    // Range:
    // ------------------------------------------------
    private IToolOptionRow borderRangeToolOption = new ToolOptionRow(I18N.RANGE.value(),
            BORDER_RANGE_VALUE_TOOL_OPTION_ID, null) {

        @Override
        public Type getType() {
            return Type.VALUE;
        }

        @Override
        public String getStringValue() {
            return Float.toString(borderRange);
        }

        @Override
        public boolean validate(String stringValue) {
            try {
                Float.parseFloat(stringValue); // NOPMD
                // not interested in the return value
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        protected void setStringValueImpl(String stringValue) {
            setBorderRange(Float.parseFloat(stringValue));
        }
        
        @Override
        public boolean isEnabled() {
            // The range is used by both smoothing algorithms but not with NONE.
            return borderSmoothing != BorderAlgo.NONE;
        }

    };

    // ------------------------------------------------
    // Gradient:
    // ------------------------------------------------
    private IToolOptionRow borderGradientToolOption = new ToolOptionRow(I18N.GRADIENT.value(),
            BORDER_GRADIENT_VALUE_TOOL_OPTION_ID, null) {

        @Override
        public Type getType() {
            return Type.VALUE;
        }

        @Override
        public String getStringValue() {
            return Float.toString(borderGradient);
        }

        @Override
        public boolean validate(String stringValue) {
            try {
                Float.parseFloat(stringValue); // NOPMD
                // not interested in the return value
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        protected void setStringValueImpl(String stringValue) {
            setBorderGradient(Float.parseFloat(stringValue));
        }

        @Override
        public boolean isEnabled() {
            return borderSmoothing == BorderAlgo.CONSTANT_GRADIENT;
        }
    };

    // ------------------------------------------------
    // Easing:
    // ------------------------------------------------
    private IToolOptionRow borderEasingToolOption = new ToolOptionRow(I18N.EASING.value(),
            null, BORDER_EASING_TOGGLE_TOOL_OPTION_ID) {

        @Override
        public Type getType() {
            return Type.TOGGLE;
        }

        @Override
        public boolean getToggleValue() {
            return borderEasing;
        }

        @Override
        protected void setToggleValueImpl(boolean value) {
            borderEasing = value;
        }
        
        @Override
        public boolean isEnabled() {
            return borderSmoothing == BorderAlgo.SMOOTH_RANGE;
        }
    };

    // *************************************************
    // ITool and AbstractToolManager
    // *************************************************

    // --------------------------
    // Technical methods
    // --------------------------

    @Override
    public void activate() {
        setupUi();
    }

    @Override
    public void deactivate() {
        resetUi();
    }
    
    /**
     * Tells on which terrain the cursor is placed, depending on the operation mode.
     * @return True if the cursor is on the original terrain, false if it is on the top terrain.
     */
    protected abstract boolean isCursorOnOriginalTerrain();
    
    /**
     * Returns the position of the secondary cursor depending on the operation mode.
     * The secondary cursor is either the primary cursor or its projection depending on the operation mode.
     * @param attribute
     *            The attribute.
     * @return The secondary cursor.
     */
    protected abstract Vector3Df getSecondaryPos(HeightmapAttribute attribute, Vector3Df primaryPos);

    

    // --------------------------
    // Behaviour methods
    // --------------------------

    @Override
    public boolean move(UIVector event) {
        // Gizmos are hidden first, so every early return below leaves them hidden. They are shown
        // again only once a cursor position is found.
        uiElements.enableRendering(false);

        Vector3Df oldCursorPos = null;
        HeightmapAttribute oldAttribute = null;

        HeightmapAttribute.ImmutableDeltaFrame oldDeltaFrame;
        if (editState != null) {
            oldAttribute = editState.getAttribute();
            // During a stroke the cursor stays on the attribute the stroke began on, not on
            // whatever terrain is under the mouse.
            oldDeltaFrame = isCursorOnOriginalTerrain() ? editState
                    .getOldDeltaFrame() : null;
        } else {
            oldAttribute = getIntersectedTerrain(event);
            oldDeltaFrame = oldAttribute != null
                    && isCursorOnOriginalTerrain() ? oldAttribute.getDeltaFrame() : null;
        }

        if (oldAttribute == null) {
            td.setToolCursor(getDefaultCursor());
            return true;
        }

        oldCursorPos = getCursorPos(event, oldAttribute, oldDeltaFrame);

        if (oldCursorPos == null) {
            td.setToolCursor(getDefaultCursor());
            return true;
        }

        uiElements.enableRendering(true);
        // Hide the cursor when UI elements are visible
        td.setToolCursor(ToolCursor.NONE);

        if (editState == null) {
            Vector3Df secondaryPos= getSecondaryPos(oldAttribute, oldCursorPos); 
            // Which of the cursor and its projection lies on the original terrain depends on the
            // mode.
            Vector3Df origPos = isCursorOnOriginalTerrain() ? oldCursorPos : secondaryPos;
            Vector3Df modPos = isCursorOnOriginalTerrain() ? secondaryPos : oldCursorPos;
          
            float dy = origPos.y() - modPos.y();

            // The ring and halo sit at the original height. The arrow starts at the modified
            // height and points along dy.
            uiArcTransform.setTrans(origPos.x(), origPos.y(), origPos.z());
            uiArrowHeadTransform.t(modPos);
            // A small threshold keeps float noise around dy = 0 from flipping the arrow.
            uiArrowHeadTransform.r(dy < -0.0001f ? 90f : 270f, 0, 0);
            uiArrowHeadTransform.enableRendering(showArrow());
            uiLine.set(modPos, origPos);
            // The connecting line is left out when the two heights are within 0.001.
            uiLine.enableRendering(showArrow() && Math.abs(dy)>0.001f); 
            

        } else {
            // While editing, only the ring follows the cursor.
            uiArcTransform.setTrans(oldCursorPos.x(), oldCursorPos.y(), oldCursorPos.z());
            uiArrowHeadTransform.enableRendering(false);
            uiLine.enableRendering(false); 
        }
        updateUi();
        return true;
    }

    @Override
    public boolean begin(UIVector event) {

        HeightmapAttribute oldAttribute = getIntersectedTerrain(event);
        if (oldAttribute == null) {
            return true;
        }
        // Without an editable terrain under the cursor no stroke starts, and later drag and end
        // calls do nothing.
        editState = new TerrainEditState(oldAttribute, requireSeparateEditDeltaFrame());

        // Applies the first dab at the press position.
        drag(event);
        return true;
    }

    @Override
    public void drag(UIVector event) {
        if (editState == null) {
            return;
        }

        move(event);

        handleEdit(event);
    }

    @Override
    public void end(UIVector event) {
        // Applies the release position before the stroke is committed.
        handleEdit(event);
        if (editState != null) {
            editState.commit();
            editState = null;
        }
        prevEditPosition = null;
        // Called after editState is cleared, so the gizmos return to hover mode with the arrow.
        move(event);
    }

    @Override
    public void cancel() {
        if (editState != null) {
            editState.cancel();
        }
        editState = null;
        // Clearing the previous position keeps the next stroke from joining this one.
        prevEditPosition = null;
    }
    
    @Override
    public void exit() {
        hideUi();
    }

    /**
     * Tells if the arrow should be rendered between modified and original terrain heights. 
     * @return True if the arrow should be rendered.
     */
    protected boolean showArrow() {
        // Hook: subclasses may hide the arrow and line between the two heights.
        return true;
    }
    
    /**
     * Tells if a separate delta frame for the brushes should be created. Otherwise the edit state's
     * old frame will be used.
     * @return True if a separate edit delta frame should be created.
     */
    protected boolean requireSeparateEditDeltaFrame() {
        // Hook: decides if the edit state gets its own frame instead of the old one.
        return false;
    }
    
    /**
     * Tells if a smooth brush border effect should be applied.
     * @return True if the border algorithm should be applied.
     */
    protected boolean useBorderAlgo() {
        // Hook: false makes strokes hard-edged and hides the halo.
        return true; 
    }

    // --------------------------
    // UI methods
    // --------------------------

    private void setupUi() {
        C3DTorus torus = new C3DTorus("Torus", RING_GIZMO_SIZE); //$NON-NLS-1$
        C3DNode torusIllum = new C3DHeadlightNode(C3DColor.BRAND_ORANGE, torus);
        C3DShineThrough torusThrough = new C3DShineThrough(0.2f);

        C3DArrowHead arrowHead = new C3DArrowHead(C3DColor.BRAND_ORANGE, 1f, 1f, 12);

        uiBorderHalo = new C3DCircle(""); //$NON-NLS-1$

        uiArcTransform = new C3DTransScale(torusThrough, uiBorderHalo);
        uiLine = new C3DLine(C3DColor.BRAND_ORANGE);
        uiArrowHeadTransform = new C3DTransRotXYZScale(arrowHead);
        
        uiElements = new C3DINode("", uiArcTransform,uiLine,  uiArrowHeadTransform); //$NON-NLS-1$

        // 360 / 2 gives 180 segments, shared by the torus ring and the halo.
        int numArcSegments = Math.round(360f / ARC_DEG_STEP);
        torus.setNumSegments(ARC_PIPE_SEGS, numArcSegments);
        torusThrough.add(torusIllum);
        
        uiBorderHalo.setColor(C3DColor.TRANSPARENT, new C3DColor(C3DColor.BRAND_ORANGE,0.25f));
        
        uiBorderHalo.setNumSegments(numArcSegments);
        // Tools without a border effect never show the halo.
        uiBorderHalo.enableRendering(useBorderAlgo());

        td.getUIRoot().addRenderNode(uiElements);
    }

    /**
     * setupUi builds new nodes on each activate, so the old ones are removed and disposed here.
     */
    private void resetUi() {
        td.getUIRoot().removeRenderNode(uiElements);
        uiElements.disposeThisAndAllChildren();
    }

    protected void hideUi() {
        uiElements.enableRendering(false);
        refresh();
    }

    private void updateUi() {
        // Children of the arc transform are in units of the brush radius.
        uiArcTransform.setScale(brushSize, brushSize, brushSize);
        // With brushSize 10 this gives 0.4, 0.4, 1.4: the arrow head is 3.5 times longer along z
        // than wide.
        uiArrowHeadTransform.s(new Vector3Df(brushSize, brushSize, brushSize * 3.5f).mul(ARROW_HEAD_GIZMO_SIZE));

        // Without border smoothing the halo has zero width.
        float borderWidth = borderSmoothing == BorderAlgo.NONE ? 0.0f : borderRange;
        // The outer radius is relative to the brush radius. With brushSize 10 and range 2, 1 + 2 /
        // 10 = 1.2, i.e. 12 world units.
        uiBorderHalo.setParams(1f + borderWidth / brushSize, Vector3Df.ZERO, Vector3Df.Y); // Width and position
        // The inner edge sits on the brush circle.
        uiBorderHalo.setInnerRadius(1f); // Width and position

        refresh();
    }

    // --------------------------
    // Utility methods
    // --------------------------

    /**
     * Example
     * 
     * <pre>
     * <code>
     * IntersectionInfo info = getTerrainIntersection(event);
     * if (info == null) {
     *   return;
     * }
     * 
     * CEFunctionAttributeLayer layer = (CEFunctionAttributeLayer)info.object;
     * </code>
     * </pre>
     * 
     * Must check if layer.getGroupHierarchyLockState() is NOT set before using it.
     * 
     * @param event
     *            The UI event.
     * @return An intersection info that has been calculated, or <code>null</code> if no intersection has been
     *         found.
     */
    protected IntersectionInfo getTerrainIntersection(UIVector event) {
        IntersectionInfo info = new IntersectionInfo();
        // with terrains!
        c3dctx.calculateTerrainIntersection(event, false, false, info);
        // Only hits on function attribute layers count as terrain.
        if (!(info.object instanceof CEFunctionAttributeLayer)) {
            return null;
        }
        return info;
    }

    /**
     * @param event
     *            The UI event.
     * @return The intersected terrain attribute or <code>null</code> if none.
     */
    @SuppressWarnings("boxing")
    private HeightmapAttribute getIntersectedTerrain(UIVector event) {
        IntersectionInfo info = getTerrainIntersection(event);
        if (info == null) {
            return null;
        }

        CEFunctionAttributeLayer layer = (CEFunctionAttributeLayer) info.object;
        // Layers locked through their group hierarchy cannot be edited.
        if (layer.getGroupHierarchyLockState()) {
            return null;
        }
        if (!(layer.getFunctionAttribute() instanceof HeightmapAttribute)) {
            return null;
        }
        HeightmapAttribute attribute = (HeightmapAttribute) layer.getFunctionAttribute();

        // A heightmap without a pixmap frame has nothing to sample or edit.
        if (attribute.getPixmapFrameOrNull() == null) {
            return null;
        }

        return attribute;
    }

    private ITerrainBrushBorderAlgo createBorderAlgo() {
        // Subclasses that turn the border off always get a hard edge, whatever the option says.
        if(!useBorderAlgo())
        {
            return new HardEdgeTerrainBrushBorderAlgo();
        }
        switch (borderSmoothing) {
        case NONE:
            return new HardEdgeTerrainBrushBorderAlgo();
        case SMOOTH_RANGE:
            return new SmoothRangeTerrainBrushBorderAlgo(editState, borderRange,
                    borderEasing);
        case CONSTANT_GRADIENT:
            return new ConstantGradientTerrainBrushBorderAlgo(editState, borderRange,
                    borderGradient);
            default:
                return null;
        }
    }

    private void handleEdit(UIVector event) {
        if (editState == null) {
            return;
        }

        // On the original terrain, the cursor is intersected with the delta frame from the start
        // of the stroke. Heights being edited then do not move the point under the cursor.
        Vector3Df tp = getCursorPos(event, editState.getAttribute(),
                isCursorOnOriginalTerrain() ? editState.getOldDeltaFrame() : null);
        if (tp == null) {
            return;
        }
        // The brush works only on the XZ position. Height is dropped here, and this flattened
        // point is also what prevEditPosition keeps.
        tp.y(0);

        /*
         * If a mouse event starts on the top terrain, it won't get updated if the top terrain updates.
         * However, we store the old delta frame and apply the brush stroke to it. This way, the original terrain
         * will always used for deciding the heights, no matter if the edit is being done top of the top
         * terrain.
         */

        new TerrainBrushAlgo(editState, brushSize, this, this.createBorderAlgo()).updateDeltaFrame(
                tp, prevEditPosition);
        refresh();
        // Set after the update so the next event sees the movement since this one. It is null on
        // the first dab of a stroke.
        prevEditPosition = tp;
    }

    /**
     * @param event
     *            The UI event.
     * @param oldAttribute
     *            The terrain that the cursor should be intersected with.
     * @param oldFrame
     *            The delta frame of the old attribute for intersecting the cursor.
     * @return The cursor position or <code>null</code> if no intersection has been found.
     */
    @SuppressWarnings("boxing")
    private Vector3Df getCursorPos(UIVector event, HeightmapAttribute oldAttribute,
            HeightmapAttribute.ImmutableDeltaFrame oldFrame) {

        Vector3D origin = new Vector3D();
        Vector3D direction = new Vector3D();
        c3dctx.getViewRay(event, origin, direction);

        // The ray is followed up to twice the far plane distance.
        Vector3D lineIntersection = C3DContext.intersect(origin, direction, new IC3DSampler() {

            private final C3DBoundingBox bb = oldAttribute.getLayer().getBoundingBox();
            private final C3DOrigin<?> relocOrigin = oldAttribute.getLayer().getOrigin();
            @SuppressWarnings("synthetic-access")
            @Override
            public void setupEnv() {
                // Don't need to set up anything for this.
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public float sample(float x, float z) {
                // Samples outside the layer bounds are clamped to its edge. A ray passing beyond
                // the terrain therefore meets the edge heights instead of nothing.
                float cx = MathUtilities.clamp(bb.getMinX(), bb.getMaxX(), x);
                float cz = MathUtilities.clamp(bb.getMinZ(), bb.getMaxZ(), z);
                Double sampledHeight = oldAttribute.sampleHeight(cx, cz, oldFrame, false);
                // NaN marks a place with no height for the intersection.
                if (sampledHeight == null) {
                    return Float.NaN;
                }
                // Converts the sampled world height to render space, where the view ray lives.
                return relocOrigin.wc2renderY(sampledHeight.floatValue());
            }

            @Override
            public Object getLock() {
                return oldAttribute;
            }

        }, 2f * c3dctx.updateAndGetNearFar().getFar());
        if (lineIntersection == null) {
            return null;
        }

        return lineIntersection.toVector3Df();
    }

    /**
     * Refreshes the 3D view.
     */
    public void refresh() {
        c3dctx.renderHost.requestRedraw();
    }

    /**
     * @param attribute
     *            The attribute to refresh.
     */
    private static void refreshAttribute(HeightmapAttribute attribute) {
        // Heights have changed, so the layer bounds are recomputed before listeners are told.
        CEFunctionAttributeLayer layer = attribute.getLayer();
        layer.updateFullBoundingBox();
        attribute.getModel().getChangeCore()
                .change(ChangeCore.Change.PROPERTY_CHANGED, layer, layer);
    }

    // *************************************************
    // Setters and getters related to terrain brushes.
    // *************************************************

    private void setBrushSize(float value) {
        // brushSize is static, so every brush tool shares it. It is clamped to 1..100, which also
        // keeps the halo's division by brushSize away from zero.
        brushSize = MathUtilities.clamp(MIN_BRUSH_SIZE, MAX_BRUSH_SIZE, value);
        updateUi();
    }


    private void setBorderRange(float value) {
        // Clamped to 0..100; the halo width depends on it, hence the UI update.
        borderRange = MathUtilities.clamp(MIN_BORDER_RANGE, MAX_BORDER_RANGE, value);
        updateUi();
    }

    private void setBorderGradient(float value) {
        // Clamped to 0..90. No UI update, as no gizmo depends on the gradient.
        borderGradient = MathUtilities.clamp(MIN_BORDER_GRADIENT, MAX_BORDER_GRADIENT, value);
    }
    
    // *************************************************
    // ITool
    // *************************************************

    @Override
    public List<IToolOptionRow> getToolOptions() {
        // Row order is the order shown: size, separator, then the border options.
        List<IToolOptionRow> result = new ArrayList<IToolOptionRow>();
        result.add(brushSizeToolOption);
        // Separator
        result.add(getSeparatorToolOption());
        
        // Brush border options
        result.add(borderSmoothingToolOption);
        result.add(borderRangeToolOption);
        result.add(borderGradientToolOption);
        result.add(borderEasingToolOption);
        return result;
    }

    @Override
    public ToolCursor getDefaultCursor() {
        return ToolCursor.SELECTION_REPLACE;
    }

    // *************************************************
    // Undo
    // *************************************************

    /**
     * Undo command to replace the terrain's delta frame.
     */
    public static final class TerrainReplaceDeltaUndoState {

        private final HeightmapAttribute attribute;

        private final HeightmapAttribute.ImmutableDeltaFrame oldFrame;
        private final HeightmapAttribute.ImmutableDeltaFrame newFrame;

        public TerrainReplaceDeltaUndoState(HeightmapAttribute attribute,
                ImmutableDeltaFrame oldFrame, ImmutableDeltaFrame newFrame) {
            this.attribute = attribute;
            this.oldFrame = oldFrame;
            this.newFrame = newFrame;
        }

        public void undo() {
            attribute.setDeltaFrame(this.oldFrame);
            refreshAttribute(attribute);
        }

        public void redo() {
            attribute.setDeltaFrame(this.newFrame);
            refreshAttribute(attribute);
        }

        public IUndoableOperation perform(OP op, CEModel model, TerrainReplaceDeltaUndoState state) {
            switch (op) {
            case COMMIT:
                // Hands the state to the operation manager, which calls back with the other ops.
                return OperationManager.execute(null, I18N.EDIT_TERRAIN.value(), model, state);
            case DO:
                // Nothing to do: the new frame is already on the attribute from the edit.
                break;
            case REDO:
                state.redo();
                break;
            case UNDO:
                state.undo();
                break;
            }
            return null;
        }
    }

    public static final class TerrainEditState extends TerrainBrushAlgoState {

        private final ImmutableDeltaFrame originalFrame;
        /**
         * Starts with negative size, so isEmpty() is true and the first setDirty takes its
         * rectangle as is. This keeps a union with the 0,0 corner out of the undo region.
         */
        private Rectangle dirtyRegion = new Rectangle(0, 0, -1, -1);

        public TerrainEditState(HeightmapAttribute attribute, boolean separateEditFrame) {
            super(attribute, separateEditFrame);
            originalFrame = attribute.getDeltaFrame();
            // The attribute shows the edit frame from the start of the stroke, so dabs appear
            // live. cancel puts originalFrame back.
            attribute.setDeltaFrame(newFrame);
            // Marks the whole frame dirty when resolutions differ, because region-based dirty
            // updates would not cover the changed grid.
            if(null != originalFrame && !newFrame.checkResolutionMatch(originalFrame))
            {
                // Set dirty to force update
                attribute.setDirty(new Rectangle(0, 0, newFrame.getDimI(), newFrame.getDimJ()));
            }
        }

        @Override
        public void setDirty(Rectangle r) {
            // The region goes to the attribute for redraw and is also collected for the undo
            // subframe taken in commit.
            attribute.setDirty(r);
            if (dirtyRegion.isEmpty()) {
                dirtyRegion = r;
            } else {
                dirtyRegion.add(r);
            }
        }

        public void commit() {
            CEModel model = attribute.getModel();

            // If the edit frame's resolution differs from the original, a subframe cannot be
            // mapped onto the original frame. In that case the whole delta frame is swapped for
            // undo instead.
            if(!newFrame.checkResolutionMatch(originalFrame))
            {
                TerrainReplaceDeltaUndoState replaceState = new TerrainReplaceDeltaUndoState(attribute, originalFrame, newFrame);
                replaceState.perform(OP.COMMIT, model, replaceState);
            }
            else
            {
                // Flips the row axis of the dirty region against the frame height. For example,
                // dimJ 256, y 10 and height 20 give an offset row of 226. The subframes and the
                // undo offset therefore use the opposite row origin from setDirty's rectangles.
                Point originOffset = new Point(dirtyRegion.x, newFrame.getDimJ() - dirtyRegion.y - dirtyRegion.height);
                FloatFrame oldSubframe = oldFrame.getSubframe(originOffset.x, originOffset.y, dirtyRegion.width, dirtyRegion.height);
               FloatFrame newSubframe = newFrame.getSubframe(originOffset.x, originOffset.y, dirtyRegion.width, dirtyRegion.height);
    
                TerrainEditDeltaUndoState editDeltaState = new TerrainEditDeltaUndoState(attribute, originOffset, oldSubframe, newSubframe);
                editDeltaState.perform(OP.COMMIT, model, editDeltaState);
            }
            // A model-wide change after the undo entry, with no specific source or targets.
            model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, null, Collections.emptyList());
        }

        public void cancel() {
            // Drops everything written to the edit frame in this stroke.
            attribute.setDeltaFrame(originalFrame);
            refreshAttribute(attribute);
        }
    }

    public static final class TerrainEditDeltaUndoState {

        private final HeightmapAttribute attribute;
        private final Point offset;
        private final FloatFrame oldFrame;
        private final FloatFrame newFrame;

        public TerrainEditDeltaUndoState(HeightmapAttribute attribute, Point offset, FloatFrame oldFrame,
                FloatFrame newFrame) {
            super();
            this.attribute = attribute;
            this.offset = offset;
            this.oldFrame = oldFrame;
            this.newFrame = newFrame;
        }

        public void undo() {
            attribute.setDeltaSubframe(offset.x, offset.y, oldFrame);
            refreshAttribute(attribute);
        }

        public void redo() {
            attribute.setDeltaSubframe(offset.x, offset.y, newFrame);
            refreshAttribute(attribute);
        }

        public IUndoableOperation perform(OP op, CEModel model, TerrainEditDeltaUndoState state) {
            switch (op) {
            case COMMIT:
                return OperationManager.execute(null, I18N.EDIT_TERRAIN.value(), model, state);
            case DO:
                // The subframe is already in place from the edit, so only the bounds need
                // refreshing.
                attribute.getLayer().updateFullBoundingBox();
                break;
            case REDO:
                state.redo();
                break;
            case UNDO:
                state.undo();
                break;
            }
            return null;
        }
    }
}
