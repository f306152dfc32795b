// Stand-in for the host's com.talmetra.cemodel.ICEActiveCEModelChangeListener: working replacement.
package com.talmetra.cemodel;

/** Told by CEModelProvider when the current model changes. */
public interface ICEActiveCEModelChangeListener
{
	void activeModelChanged(CEModel oldModel, CEModel newModel);
}
