// Stand-in for the host's org.corebounce.caf.IUpdater: working replacement.
package org.corebounce.caf;

/** Told by an adapter when its value (or enabled state) changed. */
public interface IUpdater
{
	void redraw(AbstractAdapter<?> source);
}
