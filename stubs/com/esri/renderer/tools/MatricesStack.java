// Stand-in for the host's com.esri.renderer.tools.MatricesStack: working replacement (model-view and projection stacks of column-major 4x4 float matrices).
package com.esri.renderer.tools;

import java.util.ArrayDeque;
import java.util.Deque;

public class MatricesStack
{
	private final MatrixStack mv = new MatrixStack();
	private final MatrixStack proj = new MatrixStack();

	public MatrixStack getMv()
	{
		return mv;
	}

	public float[] getMvCurrent(float[] dst)
	{
		return mv.get(dst);
	}

	public float[] getProjCurrent(float[] dst)
	{
		return proj.get(dst);
	}

	public static class MatrixStack
	{
		private final Deque<float[]> saved = new ArrayDeque<>();
		private float[] current = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

		public void pushMatrix()
		{
			saved.push(current.clone());
		}

		public void popMatrix()
		{
			current = saved.pop();
		}

		/** current = current * m (both column-major). */
		public void multMatrix(float[] m)
		{
			float[] r = new float[16];
			for (int c = 0; c < 4; c++)
				for (int row = 0; row < 4; row++)
				{
					float s = 0;
					for (int k = 0; k < 4; k++)
						s += current[k * 4 + row] * m[c * 4 + k];
					r[c * 4 + row] = s;
				}
			current = r;
		}

		public float[] get(float[] dst)
		{
			if (dst == null)
				return current.clone();
			System.arraycopy(current, 0, dst, 0, 16);
			return dst;
		}
	}
}
