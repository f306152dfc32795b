// Stand-in for the host's com.esri.prt.clients.ce.IAttributeSourceRow: plain (a row of the host's attribute inspector).
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;

public interface IAttributeSourceRow
{
	/** The attribute's name. */
	String getName();

	/** The attribute's value type. */
	CGABackendInfo.Type getType();
}
