// Stand-in for the host's org.corebounce.lib3d2.C3DNode: plain scene graph node (rendering flag, disposal, bounds; renderNode runs the pre/render/post hooks, nothing is drawn).
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

public abstract class C3DNode implements IC3DDisposable
{
	private boolean rendering = true;
	private boolean disposed;

	protected C3DNode(String name)
	{
	}

	public void setName(String name)
	{
	}

	public void enableRendering(boolean enable)
	{
		rendering = enable;
	}

	/** Runs preRender, render and postRender; a null state from preRender skips the node. */
	public void renderNode(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
		if (!rendering || disposed)
			return;
		IRenderer.IImmutableState s = preRender(gl, context, stack, state);
		if (s == null)
			return;
		render(gl, context, stack, s);
		postRender(gl, context, stack, s);
	}

	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
		return state;
	}

	protected void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
	}

	public void postRender(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
	}

	/** Bounds in the node's own coordinates; empty for a node without geometry. */
	public C3DBoundingBox getLocalBoundingBox()
	{
		return new C3DBoundingBox();
	}

	/** Bounds in the parent's coordinates. */
	public C3DBoundingBox getBoundingBox()
	{
		return getLocalBoundingBox();
	}

	/** Bounds are computed on request, there is no cache to update. */
	public void updateFullBoundingBox()
	{
	}

	public void dispose()
	{
		disposed = true;
	}

	@Override
	public void dispose(GL4 gl)
	{
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	public void disposeThisAndAllChildren()
	{
		dispose();
	}
}
