// Stand-in for the host's com.talmetra.lang.cga.CGAFunctionBuiltins: working replacement (the functions layer function code can call).
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAException;

import java.util.Map;

public final class CGAFunctionBuiltins
{
	private static final ThreadLocal<FunctionEvaluation> ENV = new ThreadLocal<>();

	/** Makes env the evaluation the functions of this thread read from (rand's position); the generated attribute methods set it too. */
	public static void _$setEnv(FunctionEvaluation env)
	{
		ENV.set(env);
	}

	/** Number of arguments per function name; -1: 0 or 2 (rand). */
	static final Map<String, Integer> ARITY = Map.ofEntries(Map.entry("sin", 1), Map.entry("cos", 1), Map.entry("tan", 1),
		Map.entry("asin", 1), Map.entry("acos", 1), Map.entry("atan", 1), Map.entry("atan2", 2), Map.entry("exp", 1), Map.entry("ln", 1),
		Map.entry("log10", 1), Map.entry("sqrt", 1), Map.entry("pow", 2), Map.entry("abs", 1), Map.entry("ceil", 1), Map.entry("floor", 1),
		Map.entry("rint", 1), Map.entry("min", 2), Map.entry("max", 2), Map.entry("clamp", 3), Map.entry("map_01", 3), Map.entry("rand", -1));

	/** Trigonometry in radians; map_01(x, a, b) = a + x(b - a); rand() in [0,1), rand(a, b) in [a,b), fixed per position. */
	static double call(String f, double[] a) throws CGAException.CannotEvaluate
	{
		switch (f)
		{
			case "sin": return Math.sin(a[0]);
			case "cos": return Math.cos(a[0]);
			case "tan": return Math.tan(a[0]);
			case "asin": return Math.asin(a[0]);
			case "acos": return Math.acos(a[0]);
			case "atan": return Math.atan(a[0]);
			case "atan2": return Math.atan2(a[0], a[1]);
			case "exp": return Math.exp(a[0]);
			case "ln": return Math.log(a[0]);
			case "log10": return Math.log10(a[0]);
			case "sqrt": return Math.sqrt(a[0]);
			case "pow": return Math.pow(a[0], a[1]);
			case "abs": return Math.abs(a[0]);
			case "ceil": return Math.ceil(a[0]);
			case "floor": return Math.floor(a[0]);
			case "rint": return Math.rint(a[0]);
			case "min": return Math.min(a[0], a[1]);
			case "max": return Math.max(a[0], a[1]);
			case "clamp": return Math.max(a[1], Math.min(a[2], a[0]));
			case "map_01": return a[1] + a[0] * (a[2] - a[1]);
			case "rand":
				double r = rand();
				return a.length == 2 ? a[0] + r * (a[1] - a[0]) : r;
			default: throw new CGAException.CannotEvaluate("unknown function " + f);
		}
	}

	/** A pseudo-random number in [0,1) fixed for the current evaluation's u, v (SplitMix64 of their bits). */
	static double rand() throws CGAException.CannotEvaluate
	{
		FunctionEvaluation e = ENV.get();
		long z = e == null ? 0 : Double.doubleToLongBits(e.get("u")) * 31 + Double.doubleToLongBits(e.get("v"));
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
	}
}
