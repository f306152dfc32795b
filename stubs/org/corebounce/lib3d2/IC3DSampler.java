// Stand-in for the host's org.corebounce.lib3d2.IC3DSampler: working replacement (elevation sampler contract).
package org.corebounce.lib3d2;

public interface IC3DSampler
{
	/** Prepares the sampler before a series of samples. */
	void setupEnv();

	/** Elevation at x, z; NaN where there is none. */
	float sample(float x, float z);

	/** The object to synchronize on while sampling. */
	Object getLock();
}
