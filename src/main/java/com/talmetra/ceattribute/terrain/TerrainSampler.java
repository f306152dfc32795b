/*
 * Evaluates an elevation expression over a u,v grid in [0,1] and writes the results into a
 * FloatFrame; delta() can add values from a stored delta frame. sample stores u and v in the
 * inherited evaluation state before calling Default$elevation, which returns 0 here.
 * fillFloatFrame holds the evaluation lock, sets up the environment once, then samples every pixel
 * of the clipped patch.
 */
package com.talmetra.ceattribute.terrain;

import com.talmetra.ceattribute.HeightmapAttribute;
import com.talmetra.cemodel.CEPixMapEvaluation;
import com.talmetra.lang.cga.CGAFunctionBuiltins;

import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.video.FloatFrame;
import org.eclipse.swt.graphics.Rectangle;

public class TerrainSampler extends CEPixMapEvaluation implements IC3DSampler {
	public int numUSamples;
	public int numVSamples;

	public TerrainSampler() {
	}

	@Override
	public final float sample(float u, float v) {
		this.u = u;
		this.v = v;
		return (float) Default$elevation();
	}

	@Override
	public double Default$elevation() {
		return 0;
	}

	private HeightmapAttribute.ImmutableDeltaFrame delta;

	public void setDelta(HeightmapAttribute.ImmutableDeltaFrame delta) {
		this.delta = delta;
	}

	@Override
	public double delta() {
		// Without a delta frame, the delta term is 0.
		if (delta == null) {
			return 0;
		}
		// In bilinear mode the frame is read at u, v; otherwise it is read at integer indices
		// derived from the frame dimensions.
		return bilinear ? delta.getDelta(u, v) : delta.getDelta(x(delta.getDimI()), y(delta.getDimJ()));
	}

	public void setMinHeight(double d) {
		minHeight = d;
	}

	public void setMaxHeight(double d) {
		maxHeight = d;
	}

	public void fillFloatFrame(FloatFrame frame) {
		fillFloatFrame(frame, new Rectangle(0, 0, frame.dimI, frame.dimJ));
	}

	public void fillFloatFrame(FloatFrame frame, Rectangle precomputedPatch) {
		// The spacing makes the first pixel sample 0 and the last sample 1; for example, dimI 5
		// gives du 0.25 and u values 0, 0.25, ..., 1.
		float du = 1f / (frame.dimI - 1);
		float dv = 1f / (frame.dimJ - 1);
		fillFloatFrame(frame, du, dv, precomputedPatch);
	}

	public void fillFloatFrame(FloatFrame frame, float du, float dv, Rectangle precomputedPatch) {
		// The patch is clipped to the frame, so only pixels inside both are written and all other
		// pixels keep their contents.
		int x1 = Math.max(0, precomputedPatch.x);
		int x2 = Math.min(frame.dimI, precomputedPatch.x + precomputedPatch.width);
		int y1 = Math.max(0, precomputedPatch.y);
		int y2 = Math.min(frame.dimJ, precomputedPatch.y + precomputedPatch.height);

		// The lock is held for the whole loop because sample writes the shared u and v.
		synchronized (getLock()) {
			this.setupEnv();
			for (int j = y1; j < y2; j++) {
				for (int i = x1; i < x2; i++) {
					frame.setBrightness(i, j, 0, sample((du * i), (dv * j)));
				}
			}
		}
	}

	@Override
	public void setupEnv() {
		// Registers this evaluation with the builtins before the inherited setup runs.
		CGAFunctionBuiltins._$setEnv(this);
		super.setupEnv();
	}

}
