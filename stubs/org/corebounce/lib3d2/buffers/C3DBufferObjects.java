// Stand-in for the host's org.corebounce.lib3d2.buffers.C3DBufferObjects: plain (keeps the named vertex/index buffers for reading; no GL buffers are made).
package org.corebounce.lib3d2.buffers;

import com.esri.renderer.IRenderer;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

public class C3DBufferObjects
{
	public enum Type
	{
		VERTEX, NORMAL, TEXTURE, INDICIES
	}

	public static class C3DBufferObject
	{
		public final ByteBuffer buffer;
		public final Type type;

		public C3DBufferObject(ByteBuffer buffer, Type type, int components)
		{
			this.buffer = buffer;
			this.type = type;
		}
	}

	public class C3DBufferObjectsHandle
	{
		/** Binds the buffers as "buffers" of the state. */
		public IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext context, IRenderer.IImmutableState state)
		{
			return context.getRenderer().bind(state, "buffers", C3DBufferObjects.this);
		}

		public void dispose(GL4 gl)
		{
		}
	}

	private final String name;
	private final C3DBufferObject[] buffers;

	public C3DBufferObjects(String name, C3DBufferObject[] buffers)
	{
		this.name = name;
		this.buffers = buffers;
	}

	public String getName()
	{
		return name;
	}

	public C3DBufferObject get(Type type)
	{
		for (C3DBufferObject b : buffers)
			if (b.type == type)
				return b;
		return null;
	}

	/** Nothing to re-upload: the kept buffers are the ones the caller changed. */
	public void update(Type type)
	{
	}

	public C3DBufferObjectsHandle newHandle()
	{
		return new C3DBufferObjectsHandle();
	}
}
