/*
 * Contract for the scene object that draws an attribute layer: it holds a translation, enters or
 * leaves a scene, and reports bounds and a texture frame.
 */
package com.talmetra.ceattribute;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.math.Vector3Df;
import org.corebounce.video.Frame;

public interface IAttributeLayerRenderer {
	Vector3Df getTranslation();
	void setTranslation(Vector3Df trans);
	void refreshScene(C3DScene scene);
	void removeFromScene(C3DScene scene);
	C3DBoundingBox getBoundingBox();
	void updateFullBoundingBox();
	Frame getTextureFrame();
	void dispose();
	boolean isDisposed();
}
