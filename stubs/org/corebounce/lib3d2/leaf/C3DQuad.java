// Stand-in for the host's org.corebounce.lib3d2.leaf.C3DQuad: plain (keeps its four corners and colour; render records one draw call of two triangles with the plain renderer).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;

public class C3DQuad extends C3DNode
{
	private final float[][] corners;
	private C3DColor color;

	/** @param corners four x,y,z corners; flag is not used */
	public C3DQuad(float[][] corners, boolean flag, C3DColor color)
	{
		super("quad");
		this.corners = corners;
		this.color = color;
	}

	public void setColor(C3DColor color)
	{
		this.color = color;
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox()
	{
		C3DBoundingBox box = new C3DBoundingBox();
		for (float[] c : corners)
			box.add(c[0], c[1], c[2]);
		return box;
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
		IRenderer r = context.getRenderer();
		r.drawCallElements(color.iStateColor4(color.a, r, state), stack.getMvCurrent(null), stack.getProjCurrent(null), GL4.GL_TRIANGLES, 0, 6);
	}
}
