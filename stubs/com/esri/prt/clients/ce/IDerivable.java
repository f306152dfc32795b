// Stand-in for the host's com.esri.prt.clients.ce.IDerivable: working replacement (a shape CGA can derive from).
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public interface IDerivable extends IAttributeObject
{
	IC3DGeometryContainer getGeometryContainer();

	/** The object this derivable comes from (a shape source, a layer). */
	Object getDerivableSource();

	void setRuleBase(String ruleFile);

	void setStartRule(String startRule);
}
