/*
 * Samples terrain elevation with NaN replaced by a fixed value plus the sampler's elevation
 * offset, and real samples clamped to ±100000. The locked variant holds the sampler's lock and
 * calls setupEnv first; the unlocked one expects the caller to have done both.
 */
package com.talmetra.ceattribute.terrain;

import org.corebounce.math.MathUtilities;

public class NanReplacementTerrainSampler {

	private final static float NAN_REPLACEMENT = 0;

	public static float sampleNonNaN(TerrainSampler sampler, float u, float v) {

		return sampleNonNaN(sampler, u, v, NAN_REPLACEMENT);
	}

	public static float unlockedSampleNonNaN(TerrainSampler sampler, float u, float v) {

		return unlockedSampleNonNaN(sampler, u, v, NAN_REPLACEMENT);
	}

	private static float sampleNonNaN(TerrainSampler sampler, float u, float v, float nanValue) {

		synchronized (sampler.getLock()) {
			sampler.setupEnv();
			return unlockedSampleNonNaN(sampler, u, v, nanValue);
		}
	}

	private static float unlockedSampleNonNaN(TerrainSampler sampler, float u, float v, float nanValue) {

		float sampledValue = sampler.sample(u, v);
		if (Float.isNaN(sampledValue)) {
			return nanValue + (float) sampler.elevationOffset;
		} else {
			// For example, a sample of 250000 returns 100000, while a NaN sample returns 0 plus
			// elevationOffset.
			return MathUtilities.clamp(-100_000f, 100_000f, sampledValue);
		}
	}
}
