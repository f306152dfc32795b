// Stand-in for the host's org.corebounce.lib3d2.ui.tools.AbstractTool: working replacement (a viewport tool; the start activates it on a context and drives it).
package org.corebounce.lib3d2.ui.tools;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;

/**
 * The host calls activate() once td and c3dctx are set, then for the mouse: enter, move while hovering, begin on press,
 * drag while pressed, end on release, exit when the mouse leaves; accept/cancel for Enter/Escape; deactivate last.
 *
 * @param <T> the model the tool works on
 */
public abstract class AbstractTool<T>
{
	/** The tool's display in the viewport: its cursor (not shown) and the root its gizmo nodes hang from. */
	public static final class ToolDisplay
	{
		private final UIRoot uiRoot = new UIRoot();

		public void setToolCursor(ToolCursor cursor)
		{
		}

		public UIRoot getUIRoot()
		{
			return uiRoot;
		}
	}

	/** The scene graph node holding the tools' UI nodes. */
	public static final class UIRoot extends C3DINode
	{
		UIRoot()
		{
			super("ui");
		}

		public void addRenderNode(C3DINode node)
		{
			add(node);
		}

		public void removeRenderNode(C3DINode node)
		{
			remove(node);
		}
	}

	protected ToolDisplay td;
	protected C3DContext c3dctx;

	public abstract void activate();

	public abstract void deactivate();

	public abstract boolean move(UIVector event);

	public abstract boolean begin(UIVector event);

	public abstract void drag(UIVector event);

	public abstract void end(UIVector event);

	public abstract void cancel();

	/** The mouse leaves the viewport. */
	public abstract void exit();

	/** The mouse enters the viewport; nothing to do for a tool that does not care. */
	public void enter(UIVector event)
	{
	}

	/** Enter pressed; nothing to do for a tool that does not care. */
	public void accept()
	{
	}

	public abstract List<IToolOptionRow> getToolOptions();

	public abstract ToolCursor getDefaultCursor();

	/** The laser line unit of the context's render core, null when it has none. */
	protected C3DLaserLinesEffectUnit getLaserLineUnit()
	{
		Object u = c3dctx.getRenderCore().getRenderContentUnit(C3DLaserLinesEffectUnit.class);
		return (C3DLaserLinesEffectUnit) u;
	}

	protected IToolOptionRow getSeparatorToolOption()
	{
		return new ToolOptionRow("", null, null)
		{
			@Override
			public Type getType()
			{
				return Type.SEPARATOR;
			}
		};
	}

	/** Tells the options UI that values or enablement changed; there is no options UI here. */
	protected void fireToolOptionsChanged()
	{
	}

	/** Start-only: makes this the context's active tool, as the host does (td and c3dctx set, then activate()). */
	public ToolDisplay activate(C3DContext context)
	{
		c3dctx = context;
		td = new ToolDisplay();
		activate();
		return td;
	}

	/** Start-only: the mouse hovers at render x, z (button up). */
	public boolean hover(float x, float z)
	{
		return move(c3dctx.toUI(x, z));
	}

	/** Start-only: mouse button pressed at render x, z. */
	public boolean press(float x, float z)
	{
		return begin(c3dctx.toUI(x, z));
	}

	/** Start-only: dragged to render x, z with the button held. */
	public void dragTo(float x, float z)
	{
		drag(c3dctx.toUI(x, z));
	}

	/** Start-only: button released at render x, z. */
	public void release(float x, float z)
	{
		end(c3dctx.toUI(x, z));
	}

	/** Start-only: the host switches to another tool. */
	public void deactivateTool()
	{
		exit();
		deactivate();
	}
}
