// Stand-in for the host's org.corebounce.collections.Tuple2: plain (a pair type; only named in signatures, nothing builds one).
package org.corebounce.collections;

public class Tuple2<A, B>
{
}
