// Stand-in for the host's org.corebounce.script.IScriptableImportWizard: plain (an import wizard a script can run on a file).
package org.corebounce.script;

import java.util.Collection;

import org.eclipse.ui.IImportWizard;

public interface IScriptableImportWizard extends IImportWizard
{
	/** Whether the wizard imports this file name. */
	boolean canHandle(String fileName);

	/** The objects the finished import created. */
	Collection<?> getResult();
}
