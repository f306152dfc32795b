// Stand-in for the host's com.esri.prt.clients.ce.IAttributeObject: working replacement (an object keyed in the attribute map).
package com.esri.prt.clients.ce;

import java.util.UUID;

/** An object that can carry object attributes: keyed by its UUID and sub-object id. */
public interface IAttributeObject
{
	UUID getUUID();

	int getSubObjId();
}
