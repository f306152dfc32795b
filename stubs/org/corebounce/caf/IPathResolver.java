// Stand-in for the host's org.corebounce.caf.IPathResolver: working replacement.
package org.corebounce.caf;

import com.talmetra.coords.CoordSys;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/** Turns the paths an object stores into workspace resources and back (used by WS_FILE fields). */
public interface IPathResolver
{
	/** @return the stored form of the resource's path */
	String toString(IResource resource);

	/** @return the resource a stored path names */
	IResource resolve(String path);

	/** @return where a file browser starts */
	IContainer defaultContainer();

	/** @return the file this resolver currently names; null when it names none (the default) */
	default IFile getFile()
	{
		return null;
	}

	/** @return the coordinate system of the current file; null when none is known (the default) */
	default CoordSys getCoordSys()
	{
		return null;
	}
}
