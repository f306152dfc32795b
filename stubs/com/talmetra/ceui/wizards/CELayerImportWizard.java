// Stand-in for the host's com.talmetra.ceui.wizards.CELayerImportWizard: working replacement (the scene an import goes into: the current one, else a new one).
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.ScriptInterface;
import com.talmetra.cityengine.version.CEFolder;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public final class CELayerImportWizard
{
	/**
	 * The current scene's model; without one, a new scene (saved empty, made current with its
	 * editor) in the project of the first selected resource, else in a new project named on
	 * namePage. Null when there is neither.
	 */
	public static CEModel getOrCreateModel(IWizardContainer container, IStructuredSelection selection, WizardNewProjectCreationPage namePage, IImportParams params)
	{
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null)
			return model;
		IProject project = null;
		if (selection != null)
			for (Object element : selection.toList())
				if (element instanceof IResource && project == null)
					project = ((IResource)element).getProject();
		String name = namePage == null ? null : namePage.getProjectName();
		if (project == null && name != null && !name.isEmpty())
			project = WorkspaceResources.getWorkspaceRoot().getProject(name);
		if (project == null)
			return null;
		IFolder scenes = CEFolder.SCENES.getFolder(project, false);
		String sceneName = params != null && params.getFile() != null ? TextUtilities.getFileNameWithoutExtension(params.getFile().getName()) : project.getName();
		String unique = sceneName;
		for (int i = 2; scenes.getFile(unique + ".cej").exists(); i++)
			unique = sceneName + "_" + i;
		try
		{
			ScriptInterface.openScene(project.getName() + "/" + unique);
			return CEModelProvider.getDefault().getCurrentModel();
		}
		catch (ExecutionException e)
		{
			Activator.getDefault().log.severe(e.getMessage(), e);
			return null;
		}
	}
}
