/*
 * Draws a function attribute as a unit quad in the y = 0 plane, picking a shader and color for
 * each render pass. Layers that the context marks as not visible are skipped. The opaque pass
 * draws only attributes with alpha 1, and the transparent pass draws only those with alpha
 * strictly between 0 and 1. The attributes pass writes a layer id for opaque attributes. Terrain
 * preparation and bounding-box updates do nothing, and renderTerrain hands off to renderNode.
 */
package com.talmetra.ceattribute;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.units.ViewshedStatsEffectUnit;

public class FunctionQuad extends C3DQuad implements IRenderableTerrain {
	/**
	 * Corners of the unit square in x and z, all at y 0.
	 */
	static final private float[][] QUAD = new float[][] { { 0f, 0f, 1f }, { 1f, 0f, 1f }, { 1f, 0f, 0f }, { 0f, 0f, 0f } };
	final FunctionAttribute attribute;

	public FunctionQuad(FunctionAttribute attribute) {
		super(QUAD, false, C3DColor.WHITE);
		this.attribute = attribute;
	}

	@Override
	public void prepareTerrain(C3DContext context, MatricesStack matricesStack) {
		// NOP
	}

	@Override
	public void updateFullLocalBoundingBox() {
		// NOP
	}

	@Override
	public void renderTerrain(GL4 gl4, C3DContext context, MatricesStack matricesStack,
			IRenderer.IImmutableState baseAppearanceState) {
		renderNode(gl4, context, matricesStack, baseAppearanceState);
	}

	@Override
	protected void render(GL4 gl4, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState state) {
		if (!context.isVisible(attribute.getLayer()))
			return;

		// Exactly 1 counts as opaque; alpha 0.5 skips the opaque pass and is drawn in the
		// transparent pass with that alpha, while alpha 0 is drawn in neither pass.
		final boolean transparent = attribute.getAlpha() < 1;
		final C3DColor color = attribute.getRenderTerrainColor(context.getColorPolicy());
		switch (context.currentRenderContentType) {
		case OPAQUE:
			if (transparent)
				break;

			C3DGLSLProgram p = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimple");
			state = context.getRenderer().setProgram(state, p);
			setColor(color);
			super.render(gl4, context, matricesStack, state);
			break;
		
		case TRANSPARENT:
			if (!transparent || attribute.getAlpha() <= 0 || context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME)
				break;
			
			// When the state has no depthTex uniform, the plain shader is used even though the
			// color carries alpha.
			if (!context.getRenderer().hasUniform(state, "depthTex")) {
				p = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimple");
				state = context.getRenderer().setProgram(state, p);
			} else {
				p = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimpleAlpha");
				state = context.getRenderer().setProgram(state, p);
			}
			
			setColor(new C3DColor(color, attribute.getAlpha()));
			super.render(gl4, context, matricesStack, state);
			break;
			
		case ATTRIBUTES:
			// Only opaque attributes write ids, which matches the quads drawn in the opaque pass.
			if (attribute.getAlpha() < 1) return;
			
			final CEModel currentModel = CEModelProvider.getDefault().getCurrentModel();
			RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
			// The id is the layer's reference in the current model's layers, sent in the IDs
			// attribute uniform with 0 as the second component.
			ph.uniform2f(IRenderer.VertexAttr.IDs.getName(), ViewshedStatsEffectUnit.LayerRef.getId(currentModel.getLayers(), attribute.getLayer()), 0f);
			
			state = context.getRenderer().setUniforms(state, ph);
			
			setColor(C3DColor.WHITE);
			super.render(gl4, context, matricesStack, state);
			break;

		default:
			break;
		}
	}
}
