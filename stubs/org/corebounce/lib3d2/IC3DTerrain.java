// Stand-in for the host's org.corebounce.lib3d2.IC3DTerrain: working replacement (a terrain of the scene).
package org.corebounce.lib3d2;

import org.corebounce.video.Frame;

public interface IC3DTerrain extends IC3DObject
{
	/** The elevation sampler of this terrain (render y at render x, z; NaN outside). */
	IC3DSampler getSampler();

	Frame getTextureFrame();

	float getElevationResolution();
}
