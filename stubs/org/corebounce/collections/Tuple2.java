// Stand-in for the host's org.corebounce.collections.Tuple2: working replacement (an immutable pair).
package org.corebounce.collections;

public class Tuple2<A, B>
{
	public final A a;
	public final B b;

	public Tuple2(A a, B b)
	{
		this.a = a;
		this.b = b;
	}
}
