/*
 * Contract for disposable terrain geometry: it exposes a local bounding box and a way to recompute
 * it, a preparation step, and a GL4 draw call that takes a base appearance state.
 */
package com.talmetra.ceattribute;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;

public interface IRenderableTerrain extends IC3DDisposable {
	public void dispose();
	C3DBoundingBox getLocalBoundingBox();
	void updateFullLocalBoundingBox();
	void prepareTerrain(C3DContext context, MatricesStack matricesStack);
	void renderTerrain(GL4 gl4, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState baseAppearanceState);
}
