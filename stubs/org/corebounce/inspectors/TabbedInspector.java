// Stand-in for the host's org.corebounce.inspectors.TabbedInspector: working replacement (only the update block is used).
package org.corebounce.inspectors;

/** The inspector view's update block: true while the inspector builds or refreshes its controls from the objects. */
public final class TabbedInspector
{
	private static volatile int block;

	public static boolean getBlock()
	{
		return block > 0;
	}

	static void block(boolean on)
	{
		block += on ? 1 : -1;
	}
}
