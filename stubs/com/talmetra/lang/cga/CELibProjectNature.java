// Stand-in for the host's com.talmetra.lang.cga.CELibProjectNature: working replacement (the host library project "ce.lib" in the workspace).
package com.talmetra.lang.cga;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/** The host's library project "ce.lib": its rule file and maps. */
public final class CELibProjectNature
{
	public static final String PROJECT = "ce.lib";
	private static final String RULE_FILE = "rules/ce.lib.cga";
	private static final int FLAT_SIZE = 256;

	private CELibProjectNature()
	{}

	private static IProject project()
	{
		return WorkspaceResources.getWorkspaceRoot().getProject(PROJECT);
	}

	/** The library's rule file (rule base of generated layer shapes; start rule IDENTITY). */
	public static IFile getCELibRuleFile()
	{
		return project().getFile(RULE_FILE);
	}

	/** A file of the library by its path relative to the library project. */
	public static XFile getCELibRuleFile(String filePath)
	{
		return new XFile(new File(WorkspaceResources.toFile(project()), filePath));
	}

	/**
	 * A map of the library ("maps/<name>"). The library's flat heightmap "flat.png" (all elevations 0, 256x256 8 bit grey)
	 * is written on first use, as the host installs it with its library.
	 */
	public static IFile getMapFile(String name)
	{
		IFile file = project().getFolder("maps").getFile(name);
		File f = WorkspaceResources.toFile(file);
		if ("flat.png".equals(name) && !f.exists())
			try
			{
				f.getParentFile().mkdirs();
				ImageIO.write(new BufferedImage(FLAT_SIZE, FLAT_SIZE, BufferedImage.TYPE_BYTE_GRAY), "png", f);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		return file;
	}
}
