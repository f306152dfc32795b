// Stand-in for the host's com.talmetra.cga.UIDerivationContext: working replacement (a selected derivation result pointing back at its derivable).
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;

public class UIDerivationContext
{
	private final IDerivable derivable;

	public UIDerivationContext(IDerivable derivable)
	{
		this.derivable = derivable;
	}

	public IDerivable getDerivable()
	{
		return derivable;
	}
}
