// Stand-in for the host's com.talmetra.cemodel.ICEAlgorithm: working replacement (contract run by CEAlgoCommand / ScriptInterface.runAlgo).
package com.talmetra.cemodel;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/** Run as init, loadParams (selection, attributes), run, finish, dispose. */
public interface ICEAlgorithm<T>
{
	void init(CEModel model);

	void loadParams(Collection<?> selection, T attributes);

	void run(IProgressMonitor monitor);

	void finish();

	void dispose();

	String getName();
}
