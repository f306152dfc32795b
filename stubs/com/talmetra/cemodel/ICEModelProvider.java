// Stand-in for the host's com.talmetra.cemodel.ICEModelProvider: working replacement.
package com.talmetra.cemodel;

/** An object belonging to a model. */
public interface ICEModelProvider
{
	CEModel getModel();
}
