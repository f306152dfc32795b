// Stand-in for the host's com.talmetra.cemodel.CEAttributeEvaluation: working replacement (the position a layer's function code is evaluated at).
package com.talmetra.cemodel;

import com.esri.lang.cga.CGAException;
import com.talmetra.lang.cga.CGAFunctionBuiltins;
import com.talmetra.lang.cga.FunctionEvaluation;

/**
 * Evaluation of a function layer: u, v in [0,1] over the layer (v = 1 at its north edge) and the elevation offset.
 * The function code's attributes are the {@code Default$<attr>()} methods of the generated subclass.
 */
public class CEAttributeEvaluation extends FunctionEvaluation
{
	protected double u;
	protected double v;
	public double elevationOffset;
	private Object lock = this;

	public void setElevationOffset(double elevationOffset)
	{
		this.elevationOffset = elevationOffset;
	}

	/** The object to synchronize on while setting u, v and evaluating (the owning attribute, else this). */
	public Object getLock()
	{
		return lock;
	}

	void setLock(Object lock)
	{
		this.lock = lock;
	}

	/** Makes this the evaluation the built-in functions of this thread read from. */
	public void setupEnv()
	{
		CGAFunctionBuiltins._$setEnv(this);
	}

	/** @return the nearest column of a grid of dim columns at u */
	public int x(int dim)
	{
		return (int) Math.max(0, Math.min(dim - 1, Math.round(u * (dim - 1))));
	}

	/** @return the nearest row of a grid of dim rows at v (row 0 at v = 0) */
	public int y(int dim)
	{
		return (int) Math.max(0, Math.min(dim - 1, Math.round(v * (dim - 1))));
	}

	@Override
	public double get(String name) throws CGAException.CannotEvaluate
	{
		switch (name)
		{
			case "u": return u;
			case "v": return v;
			case "elevationOffset": return elevationOffset;
			default: throw new CGAException.CannotEvaluate("'" + name + "' is not available in a function layer without image");
		}
	}
}
