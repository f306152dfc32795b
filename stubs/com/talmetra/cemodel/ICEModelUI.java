// Stand-in for the host's com.talmetra.cemodel.ICEModelUI: plain (a model's 3D view: its scene).
package com.talmetra.cemodel;

import org.corebounce.lib3d2.C3DScene;

public interface ICEModelUI
{
	C3DScene getScene();

	/** Keeps a layer's part of a 3D scene. */
	interface IScene3DLayerManager
	{
		void refresh(C3DScene scene);

		void dispose(C3DScene scene);

		long getObjectID();
	}
}
