// Stand-in for the host's com.talmetra.cityengine.version.CEFolder: working replacement (the standard project folders).
package com.talmetra.cityengine.version;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.editors.CEModelEditor;

/** The standard folders of a project. */
public enum CEFolder
{
	SCENES("scenes"), MAPS("maps"), DATA("data");

	private final String name;

	private CEFolder(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** This folder of the project; null if the project is null, or if mustExist and the folder does not exist. */
	public IFolder getFolder(IProject project, boolean mustExist)
	{
		if (project == null)
			return null;
		IFolder folder = project.getFolder(name);
		return mustExist && !folder.exists() ? null : folder;
	}

	/** The project of the current scene (its editor's project, else the project of the current model's file), or null. */
	public static IProject getCurrentProject()
	{
		CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
		if (editor != null && editor.getProject() != null)
			return editor.getProject();
		CEModelProvider provider = CEModelProvider.getDefault();
		IFile file = provider == null || provider.getCurrentModel() == null ? null : provider.getFile(provider.getCurrentModel());
		return file == null ? null : file.getProject();
	}
}
