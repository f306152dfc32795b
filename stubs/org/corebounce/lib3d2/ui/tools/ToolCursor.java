// Stand-in for the host's org.corebounce.lib3d2.ui.tools.ToolCursor: working replacement (the viewport cursors a tool shows).
package org.corebounce.lib3d2.ui.tools;

public enum ToolCursor
{
	NONE, SELECTION_REPLACE, TERRAIN_ELEVATION_PICKER_DEFAULT, TERRAIN_ELEVATION_PICKER_HOVER
}
