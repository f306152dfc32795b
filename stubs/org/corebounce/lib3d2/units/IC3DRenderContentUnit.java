// Stand-in for the host's org.corebounce.lib3d2.units.IC3DRenderContentUnit: plain (a unit of the render core; the pass content types it renders).
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

public interface IC3DRenderContentUnit
{
	enum RenderContent
	{
		OPAQUE, TRANSPARENT, WIREFRAME, ATTRIBUTES, OVERLAY
	}

	void initContent(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state);
}
