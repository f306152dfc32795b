// Stand-in for the host's com.talmetra.cejournal.ICEContainer: working replacement (journal hooks of a saved object).
package com.talmetra.cejournal;

import org.eclipse.core.runtime.IProgressMonitor;

/** A @CEContainer object told before it is written and after it was read back. */
public interface ICEContainer
{
	void preSerialize(CEJournal journal);

	void postDeserialized(CEJournal journal, IProgressMonitor pm) throws CETransactionException;
}
