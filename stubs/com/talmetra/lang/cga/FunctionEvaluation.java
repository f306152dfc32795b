// Stand-in for the host's com.talmetra.lang.cga.FunctionEvaluation: working replacement (the object function code's names are read from).
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAException;

/** What the names of function code (u, v, the image channels, ...) are read from while an attribute is evaluated. */
public abstract class FunctionEvaluation
{
	/** An image channel; prints as its name in function code. */
	public enum Channel
	{
		BRIGHTNESS, RED, GREEN, BLUE, ALPHA;

		@Override
		public String toString()
		{
			return name().toLowerCase();
		}
	}

	/** The names function code can read besides its own definitions; all are floats. */
	static final java.util.Set<String> NAMES = java.util.Set.of("u", "v", "red", "green", "blue", "alpha", "brightness",
		"elevationDelta", "elevationOffset", "minHeight", "maxHeight", "rand");

	/** @return the value of one of {@link #NAMES} (but rand, a built-in function) at the current position */
	public abstract double get(String name) throws CGAException.CannotEvaluate;
}
