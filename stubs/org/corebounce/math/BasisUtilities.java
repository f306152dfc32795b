// Stand-in for the host's org.corebounce.math.BasisUtilities: working replacement (the cartesian basis).
package org.corebounce.math;

public final class BasisUtilities
{
	/** The identity basis: x east, y up, z south. */
	public static final Matrix4x4f CARTESIAN_BASIS = Matrix4x4f.identity();
}
