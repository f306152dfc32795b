// Stand-in for the host's com.esri.prt.clients.ce.IUIDerivable: plain marker (a derivable selectable in the UI).
package com.esri.prt.clients.ce;

public interface IUIDerivable extends IDerivable
{
}
