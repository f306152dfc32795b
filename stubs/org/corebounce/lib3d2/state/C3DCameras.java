// Stand-in for the host's org.corebounce.lib3d2.state.C3DCameras: plain (a camera keeps its world position, view direction, near/far and flags as set; nothing is rendered).
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.misc.IC3DNearFar;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;

public class C3DCameras
{
	public static class Camera implements IC3DNearFar
	{
		private final double x, y, z;
		private final Vector3Df view;
		private final float near, far;
		private boolean lighted;

		/** Start-only: a camera at world position x, y, z looking along the render-space direction view. */
		public Camera(double x, double y, double z, Vector3Df view, float near, float far)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.view = view;
			this.near = near;
			this.far = far;
		}

		/** The position in render coordinates of the origin. */
		public Vector3Df getTranslate(C3DOrigin<?> origin)
		{
			return new Vector3Df(origin.wc2renderX(x), origin.wc2renderY(y), origin.wc2renderZ(z));
		}

		public Vector3Df getNegatedViewVector()
		{
			return new Vector3Df(-view.x(), -view.y(), -view.z());
		}

		public IC3DNearFar getNearFar()
		{
			return this;
		}

		@Override
		public float getNear()
		{
			return near;
		}

		@Override
		public float getFar()
		{
			return far;
		}

		public boolean isLighted()
		{
			return lighted;
		}

		public void setLighted(boolean lighted)
		{
			this.lighted = lighted;
		}

		/** No camera masks the terrain here. */
		public boolean hasTerrainMasking()
		{
			return false;
		}

		public void preventChangeTrigger()
		{
		}

		public void allowChangeTrigger()
		{
		}
	}
}
