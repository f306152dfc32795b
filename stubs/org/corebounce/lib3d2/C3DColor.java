// Stand-in for the host's org.corebounce.lib3d2.C3DColor: plain (an RGBA colour; sets itself as the "color" uniform of a render state).
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;

public class C3DColor
{
	public static final C3DColor WHITE = new C3DColor(1f, 1f, 1f, 1f);
	public static final C3DColor BLACK = new C3DColor(0f, 0f, 0f, 1f);
	public static final C3DColor TRANSPARENT = new C3DColor(0f, 0f, 0f, 0f);
	public static final C3DColor BRAND_ORANGE = new C3DColor(1f, 0.5f, 0f, 1f);

	public final float r, g, b, a;

	public C3DColor(float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public C3DColor(C3DColor color, float alpha)
	{
		this(color.r, color.g, color.b, alpha);
	}

	public IRenderer.IImmutableState iStateColor4(float alpha, IRenderer renderer, IRenderer.IImmutableState state)
	{
		RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
		ph.uniform4f("color", r, g, b, alpha);
		return renderer.setUniforms(state, ph);
	}
}
