// Stand-in for the host's org.corebounce.math.Rectangle2f: working replacement (float rectangle).
package org.corebounce.math;

public class Rectangle2f
{
	public final float x, y, width, height;

	public Rectangle2f(float x, float y, float width, float height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getWidth() { return width; }
	public float getHeight() { return height; }
}
