// Stand-in for the host's org.corebounce.lib3d2.C3DINode: plain inner scene graph node (keeps its children in order; renders them under its transform).
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.Arrays;

import javax.media.opengl.GL4;

public class C3DINode extends C3DNode
{
	private C3DNode[] children = new C3DNode[0];

	public C3DINode(String name, C3DNode... children)
	{
		super(name);
		for (C3DNode c : children)
			add(c);
	}

	public void add(C3DNode node)
	{
		children = Arrays.copyOf(children, children.length + 1);
		children[children.length - 1] = node;
	}

	public void remove(C3DNode node)
	{
		for (int i = 0; i < children.length; i++)
			if (children[i] == node)
			{
				C3DNode[] c = new C3DNode[children.length - 1];
				System.arraycopy(children, 0, c, 0, i);
				System.arraycopy(children, i + 1, c, i, c.length - i);
				children = c;
				return;
			}
	}

	/** The node's own child array: sorting it reorders the children. */
	public C3DNode[] getChildren()
	{
		return children;
	}

	public void disposeAllChildren()
	{
		for (C3DNode c : children)
			c.disposeThisAndAllChildren();
		children = new C3DNode[0];
	}

	@Override
	public void disposeThisAndAllChildren()
	{
		disposeAllChildren();
		dispose();
	}

	/** The column-major 4x4 matrix this node applies to its children, null for none. */
	protected float[] transform()
	{
		return null;
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state)
	{
		float[] m = transform();
		if (m != null)
		{
			stack.getMv().pushMatrix();
			stack.getMv().multMatrix(m);
		}
		for (C3DNode c : children)
			c.renderNode(gl, context, stack, state);
		if (m != null)
			stack.getMv().popMatrix();
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox()
	{
		C3DBoundingBox box = new C3DBoundingBox();
		for (C3DNode c : children)
		{
			C3DBoundingBox b = c.getBoundingBox();
			if (b.isValid())
			{
				box.add(b.getMinX(), b.getMinY(), b.getMinZ());
				box.add(b.getMaxX(), b.getMaxY(), b.getMaxZ());
			}
		}
		return box;
	}

	@Override
	public C3DBoundingBox getBoundingBox()
	{
		C3DBoundingBox local = getLocalBoundingBox();
		float[] m = transform();
		if (m == null || !local.isValid())
			return local;
		C3DBoundingBox box = new C3DBoundingBox(local);
		box.multiply(m);
		return box;
	}
}
