// Stand-in for the host's com.esri.prt.clients.ce.IDerivable: working replacement (a shape CGA can derive from).
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public interface IDerivable extends IAttributeObject
{
	IC3DGeometryContainer getGeometryContainer();

	/** The object this derivable comes from (a shape source, a layer). */
	Object getDerivableSource();

	/** The rule file and start rule are the host's CGA generation's to use; a derivable that keeps them overrides these. */
	default void setRuleBase(String ruleFile)
	{
	}

	default void setStartRule(String startRule)
	{
	}
}
