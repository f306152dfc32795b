// Stand-in for the host's org.corebounce.lib3d2.state.C3DBookmarks: plain (camera bookmarks; the plug-in only tests for a selected Bookmark).
package org.corebounce.lib3d2.state;

public class C3DBookmarks
{
	public static class Bookmark
	{
	}
}
