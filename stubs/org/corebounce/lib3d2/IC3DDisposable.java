// Stand-in for the host's org.corebounce.lib3d2.IC3DDisposable: plain (GL resources are released by dispose(gl); no GL is held here).
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

public interface IC3DDisposable
{
	void dispose(GL4 gl);
}
