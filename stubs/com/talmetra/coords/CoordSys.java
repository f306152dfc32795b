// Stand-in for the host's com.talmetra.coords.CoordSys: working replacement (a coordinate system read from its WKT).
package com.talmetra.coords;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A coordinate system given by its (ESRI) WKT: planar (PCS) if the WKT is a PROJCS or a LOCAL_CS, geographic otherwise;
 * the planar unit's factor to meters is read from the system's own UNIT (1 if it has none).
 */
public class CoordSys
{
	private final String wkt;
	private final boolean pcs;
	private final double toMeter;

	public CoordSys(String wkt)
	{
		this.wkt = wkt == null ? "" : wkt.trim();
		String head = this.wkt.toUpperCase();
		this.pcs = head.startsWith("PROJCS[") || head.startsWith("LOCAL_CS[");
		this.toMeter = pcs ? unit(this.wkt) : 1;
	}

	/** Factor of the last UNIT at nesting depth 1 (the system's linear unit). */
	private static double unit(String wkt)
	{
		double factor = 1;
		int depth = 0;
		for (int i = 0; i < wkt.length(); i++)
		{
			char c = wkt.charAt(i);
			if (c == '[' || c == '(')
				depth++;
			else if (c == ']' || c == ')')
				depth--;
			else if (depth == 1 && wkt.startsWith("UNIT", i))
			{
				Matcher m = Pattern.compile("UNIT\\s*[\\[(]\\s*\"[^\"]*\"\\s*,\\s*([-+0-9.eE]+)").matcher(wkt.substring(i));
				if (m.lookingAt())
					factor = Double.parseDouble(m.group(1));
			}
		}
		return factor;
	}

	public boolean isPCS()
	{
		return pcs;
	}

	/** Meters per unit of this system. */
	public double getToMeter()
	{
		return toMeter;
	}

	public String getEsriWKT()
	{
		return wkt;
	}

	/** Name of the PROJCS/GEOGCS (first quoted string). */
	public String getName()
	{
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(wkt);
		return m.find() ? m.group(1) : "";
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof CoordSys && ((CoordSys) o).wkt.equals(wkt);
	}

	@Override
	public int hashCode()
	{
		return wkt.hashCode();
	}

	@Override
	public String toString()
	{
		return wkt;
	}
}
