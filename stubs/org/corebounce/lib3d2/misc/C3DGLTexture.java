// Stand-in for the host's org.corebounce.lib3d2.misc.C3DGLTexture: plain (keeps the frame; a handle binds it as a sampler uniform of the render state; no GL upload).
package org.corebounce.lib3d2.misc;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;

public class C3DGLTexture
{
	public enum TextureUnit
	{
		COLOR_MAP_UNIT, ELEVATION_MAP_UNIT
	}

	public static class C3DGLTextureSettings
	{
		public C3DGLTextureSettings(int target, int internalFormat, int width, int height, C3DTexture.FilterMode filter)
		{
		}
	}

	public class C3DGLTextureHandle
	{
		/** Binds the texture under the sampler name and sets that sampler uniform to the texture unit. */
		public IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext context, IRenderer.IImmutableState state, String name, TextureUnit unit)
		{
			RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
			ph.uniform1i(name, unit.ordinal());
			IRenderer r = context.getRenderer();
			return r.setUniforms(r.bind(state, name, C3DGLTexture.this), ph);
		}

		public void dispose(GL4 gl)
		{
		}
	}

	private Frame frame;

	public C3DGLTexture(Frame frame, C3DTexture.FilterMode min, C3DTexture.FilterMode mag, C3DTexture.WrapMode wrap, boolean mipmap)
	{
		this.frame = frame;
	}

	public C3DGLTexture(C3DGLTextureSettings settings)
	{
	}

	public void setTexture(Frame frame)
	{
		this.frame = frame;
	}

	public void setFloatTexture(FloatFrame frame, boolean mipmap)
	{
		this.frame = frame;
	}

	public Frame getFrame()
	{
		return frame;
	}

	public C3DGLTextureHandle newHandle()
	{
		return new C3DGLTextureHandle();
	}
}
