// Stand-in for the host's com.esri.prt.clients.ce.IDerivableSource: working replacement.
package com.esri.prt.clients.ce;

/** An object holding derivables (shapes). */
public interface IDerivableSource
{
	IDerivable[] getDerivables(boolean includeHidden);
}
