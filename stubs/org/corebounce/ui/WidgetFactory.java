// Stand-in for the host's org.corebounce.ui.WidgetFactory: working replacement (only the anchor locations are used).
package org.corebounce.ui;

public final class WidgetFactory
{
	/** Anchor point of a rectangle (stored as its ordinal in bounds[4]), on a 3x3 grid row by row from north-west. */
	public enum Location
	{
		NORTH_WEST, NORTH, NORTH_EAST, WEST, CENTER, EAST, SOUTH_WEST, SOUTH, SOUTH_EAST;

		/** @return the location of that ordinal, null if none */
		public static Location getLocation(double ordinal)
		{
			int i = (int) Math.round(ordinal);
			return ordinal == i && i >= 0 && i < values().length ? values()[i] : null;
		}
	}
}
