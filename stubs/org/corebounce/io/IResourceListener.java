// Stand-in for the host's org.corebounce.io.IResourceListener: working replacement (interface).
package org.corebounce.io;

import java.util.Collection;

import org.eclipse.core.resources.IResource;

/** Told by a {@link ResourceMonitor} about changes of watched resources. */
public interface IResourceListener
{
	void resourcesContentChanged(Collection<IResource> resources);

	void resourceMoved(IResource resource, IResource moveDestination);

	void resourcesRemoved(Collection<IResource> resources);
}
