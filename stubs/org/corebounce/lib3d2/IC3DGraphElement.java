// Stand-in for the host's org.corebounce.lib3d2.IC3DGraphElement: plain marker of scene graph elements (shown objects).
package org.corebounce.lib3d2;

public interface IC3DGraphElement
{
}
