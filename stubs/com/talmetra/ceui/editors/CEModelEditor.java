// Stand-in for the host's com.talmetra.ceui.editors.CEModelEditor: plain (the open scene's editor: its model, project and variant, set by the start).
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import org.eclipse.core.resources.IProject;

public class CEModelEditor
{
	/** The variant shown in the editor. */
	public final class Variant
	{
		/** The model's active variant (null: every variant). */
		public String getExclusiveValue()
		{
			return model.getVariants().getActiveVariant();
		}
	}

	private static volatile CEModelEditor current;

	private final CEModel model;
	private final IProject project;
	private final Variant variant = new Variant();

	public CEModelEditor(CEModel model, IProject project)
	{
		this.model = model;
		this.project = project;
	}

	/** The editor of the current scene, or null when none is open. */
	public static CEModelEditor getCurrentCEEditor()
	{
		return current;
	}

	/** Start-only: makes editor the current scene's editor (null: no scene open). */
	public static void setCurrentCEEditor(CEModelEditor editor)
	{
		current = editor;
	}

	/** The project holding the scene. */
	public IProject getProject()
	{
		return project;
	}

	public Variant getSelectedVariant()
	{
		return variant;
	}

	/** The host shows the entry in its inspector; the stand-in's workbench has none to open. */
	public void editEntry(CELayer entry)
	{
	}
}
