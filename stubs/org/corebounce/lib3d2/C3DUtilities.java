// Stand-in for the host's org.corebounce.lib3d2.C3DUtilities: plain (buffers; disposal without a GL thread).
package org.corebounce.lib3d2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.media.opengl.GL4;

public final class C3DUtilities
{
	/** A direct buffer in native byte order, as GL buffers want. */
	public static ByteBuffer newByteBuffer(int size)
	{
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/** The host defers this to its GL thread; there is none here (GL is never called), so the object is disposed at once with gl null. */
	public static void dispose(IC3DDisposable disposable)
	{
		disposable.dispose((GL4) null);
	}
}
