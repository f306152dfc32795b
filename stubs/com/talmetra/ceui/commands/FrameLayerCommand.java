// Stand-in for the host's com.talmetra.ceui.commands.FrameLayerCommand: plain (the host's cameras are not present).
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CELayer;

import java.util.List;

public final class FrameLayerCommand
{
	/** The host moves the viewport camera to show the layers; the stand-in has no camera to move. */
	public static void frameAsync(List<CELayer> layers)
	{
	}
}
