// Stand-in for the host's com.esri.renderer.RendererHelper: plain (uniform values and polygon offset constants are kept, nothing is sent to GL).
package com.esri.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

public class RendererHelper
{
	public enum PolygonOffsetMode
	{
		JAVA_MAPS(-1f, -1f);

		public final float factor;
		public final float units;

		PolygonOffsetMode(float factor, float units)
		{
			this.factor = factor;
			this.units = units;
		}
	}

	/** Uniform values by name (int[] or float[]), applied to a state by {@link IRenderer#setUniforms}. */
	public static class ParameterHelper
	{
		final Map<String, Object> values = new LinkedHashMap<>();

		public void uniform1i(String name, int v)
		{
			values.put(name, new int[] { v });
		}

		public void uniform2f(String name, float a, float b)
		{
			values.put(name, new float[] { a, b });
		}

		public void uniform4f(String name, float a, float b, float c, float d)
		{
			values.put(name, new float[] { a, b, c, d });
		}
	}
}
