/*
 * Draws one function attribute as a textured quad in the 3D scene: a scale/translate transform
 * holds a texture, and the texture holds a FunctionQuad built from the attribute. refreshScene
 * rebuilds the texture, scale and translation from the attribute, then puts the node back into the
 * scene root and the alpha root and re-sorts the alpha root. preRender, render and postRender
 * return early when skipRender says the layer is hidden or the "ATTRIBUTE" view flag is off, with
 * preRender returning null in that case. dispose clears the texture and transform, so refreshScene
 * and the translation accessors need a node that has not been disposed.
 */
package com.talmetra.ceattribute;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.util.Arrays;
import java.util.Comparator;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.lib3d2.trans.C3DTransScale;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.math.Vector3Df;
import org.corebounce.video.Frame;

public final class AttrLayerNode extends C3DINode implements IAttributeLayerRenderer {
	private C3DTexture texture;
	private C3DTransScale transform;
	private final FunctionAttribute functionAttribute;

	public AttrLayerNode(FunctionAttribute functionAttribute) {
		super(I18N.MAP_LAYER_NODE.value());

		this.functionAttribute = functionAttribute;

		this.texture = new C3DTexture(C3DTexture.WrapMode.CLAMP_TO_EDGE);
		// The texture stays disabled until a setTextureFrame overload gives it a frame and turns
		// it on.
		this.texture.setEnabled(false);
		this.texture.setName("texture: " + functionAttribute.getLabel());

		// The transform is built around the texture, so its scale and translation apply to the
		// quad that refreshScene adds under the texture.
		this.transform = new C3DTransScale(this.texture);
		add(this.transform);
	}

	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context,
			MatricesStack renderStack, IRenderer.IImmutableState state) {
		if (skipRender(context))
			return null;

		// Polygon offset uses the JAVA_MAPS factor and units, and is turned on only for content
		// other than wireframe.
		if (context.currentRenderContentType != IC3DRenderContentUnit.RenderContent.WIREFRAME) {
			state = context.getRenderer().setPolygonOffsetOn(state,
					RendererHelper.PolygonOffsetMode.JAVA_MAPS.factor,
					RendererHelper.PolygonOffsetMode.JAVA_MAPS.units);
		}
		return state;
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack renderStack,
			IRenderer.IImmutableState state) {
		if (skipRender(context))
			return;

		super.render(gl, context, renderStack, state);
	}

	@Override
	public void postRender(GL4 gl, C3DContext context,
			MatricesStack renderStack, IRenderer.IImmutableState state) {
		if (skipRender(context))
			return;

		super.postRender(gl, context, renderStack, state);
	}

	@Override
	public void updateFullBoundingBox() {
	}

	@Override
	public Vector3Df getTranslation() {
		return new Vector3Df(transform.tx(), transform.ty(), transform.tz());
	}

	@Override
	public void setTranslation(Vector3Df v) {
		transform.tx(v.x());
		transform.ty(v.y());
		transform.tz(v.z());
	}

	private void setScale(Vector3Df v) {
		transform.sx(v.x());
		transform.sy(v.y());
		transform.sz(v.z());
	}

	@Override
	public Frame getTextureFrame() {
		return this.texture.getFrame();
	}

	private void setTextureFrame(Frame frame) {
		this.texture.setTexture(frame);
		this.texture.setEnabled(true);
	}

	private void setTextureFrame(Frame frame, C3DTexture.FilterMode min,
			C3DTexture.FilterMode mag) {
		this.texture.setTexture(frame, min, mag);
		this.texture.setEnabled(true);
	}

	@Override
	public void dispose() {
		super.dispose();

		texture = null;
		transform = null;
	}

	private boolean skipRender(C3DContext context) {
		// A null context counts as hidden, so all three render passes skip it.
		if (context == null) {
			return true;
		}
		if (!this.functionAttribute.getLayer().hasToBeDisplayed()
				|| !context.isViewFlagSet("ATTRIBUTE")) {
			return true;
		}
		return false;
	}

	@Override
	public void refreshScene(C3DScene scene) {

		// Old children are disposed before a new FunctionQuad is added, so repeated refreshes keep
		// one quad. Disabling here leaves the texture off for attributes that are not pixmaps, or
		// when loading throws.
		texture.disposeAllChildren();
		texture.setEnabled(false);

		// update quad data (translation, scale)
		setTranslation(functionAttribute.getTranslation());
		setScale(functionAttribute.getScale());

		// create texture
		if (functionAttribute instanceof PixmapAttribute) {
			PixmapAttribute pixmapAttr = (PixmapAttribute) functionAttribute;
			try {
				if (pixmapAttr.getPixmapFrame() == null) {
					// A missing pixmap frame gets the placeholder asset with default filtering. A
					// present frame gets a LINEAR min filter and the attribute's own mag filter.
					setTextureFrame(C3DAssets.Frames.UNKNONW_TEXTURE.getFrame());
				} else {
					setTextureFrame(pixmapAttr.getPixmapFrame(),
							C3DTexture.FilterMode.LINEAR, pixmapAttr.filter.getFilterMode());
				}
			} catch (Exception e) {
				// After a failure only a warning is logged, and the quad is still added below
				// without a texture.
				Activator.getDefault().log.warning("Error loading " + pixmapAttr.getPixmap(), e);
			}
		}

		texture.add(new FunctionQuad(functionAttribute));

		// add to scene tree
		removeFromScene(scene);
		addToScene(scene);
	}

	private FunctionAttribute getFunctionAttribute() {
		return functionAttribute;
	}

	private void addToScene(C3DScene scene) {

		scene.getSceneRoot().add(this);

		/**
		 * Map layers can be translucent, so they are also added to the alpha
		 * root, whose children are kept sorted by LAYER_CMP.
		 */
		scene.getAlphaRoot().add(this);
		// Sorts the alpha root's children array in place after each insertion.
		Arrays.sort(scene.getAlphaRoot().getChildren(), LAYER_CMP);
	}

	@Override
	public void removeFromScene(C3DScene scene) {
		scene.getSceneRoot().remove(this);
		scene.getAlphaRoot().remove(this);
	}

	/**
	 * Comparator is used to sort map layers in the alpha root of the 3D scene:
	 * translucent layers by ascending Y offset, all other nodes first.
	 */
	private final static Comparator<C3DNode> LAYER_CMP = new Comparator<C3DNode>() {
		@Override
		public int compare(C3DNode node1, C3DNode node2) {
			double y1 = getOffset(node1);
			double y2 = getOffset(node2);
			return Double.compare(y1, y2);
		}

		double getOffset(C3DNode node) {
			// Nodes that are not layers, and layers with alpha of 1 or more, keep -MAX_VALUE and
			// sort first. For example, translucent layers with Y offsets 2 and 1 come after them,
			// in the order 1 then 2.
			double offset = -Double.MAX_VALUE;
			if (node instanceof AttrLayerNode) {
				FunctionAttribute f = ((AttrLayerNode) node).getFunctionAttribute();
				if (f.getAlpha() < 1) {
					offset = f.getYOffset();
				}
			}
			return offset;
		}
	};
	

}
