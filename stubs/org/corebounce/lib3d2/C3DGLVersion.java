// Stand-in for the host's org.corebounce.lib3d2.C3DGLVersion: plain (fixed GL limits, no GL is queried).
package org.corebounce.lib3d2;

public final class C3DGLVersion
{
	/** GL_MAX_TEXTURE_SIZE of a current desktop GL 4 device. */
	public static int maxTextureDimension()
	{
		return 16384;
	}

	/** GL_MAX_TEXTURE_BUFFER_SIZE (texels) of a current desktop GL 4 device. */
	public static int maxTextureBufferSize()
	{
		return 1 << 27;
	}
}
