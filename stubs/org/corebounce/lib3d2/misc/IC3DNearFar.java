// Stand-in for the host's org.corebounce.lib3d2.misc.IC3DNearFar: plain (near and far clip distances).
package org.corebounce.lib3d2.misc;

public interface IC3DNearFar
{
	float getNear();

	float getFar();
}
