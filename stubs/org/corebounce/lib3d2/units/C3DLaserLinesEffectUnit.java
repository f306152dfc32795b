// Stand-in for the host's org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit: plain (takes the laser line plane and factor; draws nothing).
package org.corebounce.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class C3DLaserLinesEffectUnit implements IC3DRenderContentUnit
{
	/** Laser line 1: the plane with the given normal at the given distance; a null normal turns it off. */
	public void setLaserLine1(C3DContext context, Vector3Df normal, float distance)
	{
	}

	public void setLaserLineFactor(float factor)
	{
	}

	@Override
	public void initContent(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
	}
}
