// Stand-in for the host's com.talmetra.cga.UIDerivationContext: plain (a selected derivation result; only its type and its derivable are used).
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;

public interface UIDerivationContext
{
	IDerivable getDerivable();
}
