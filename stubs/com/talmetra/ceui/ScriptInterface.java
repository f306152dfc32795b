// Stand-in for the host's com.talmetra.ceui.ScriptInterface: working replacement (scripts run algorithm commands and open scenes).
package com.talmetra.ceui;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public final class ScriptInterface
{
	private static final Map<Class<?>, CEAlgoCommand<?, ?>> COMMANDS = new ConcurrentHashMap<>();

	private ScriptInterface()
	{
	}

	/**
	 * Runs the command's algorithm on shapes (any script object(s); null: none) with settings
	 * (an instance of attributes; null: the command's defaults).
	 */
	@SuppressWarnings("unchecked")
	public static <A extends CEAbstractAlgoAttributes, G extends ICEAlgorithm<A>> void runAlgo(Class<? extends CEAlgoCommand<A, G>> command, Class<A> attributes, Object shapes, Object settings) throws ExecutionException
	{
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null)
			throw new ExecutionException("No scene is open.");
		if (settings != null && !attributes.isInstance(settings))
			throw new ExecutionException("settings must be a " + attributes.getSimpleName() + ", not " + settings.getClass().getSimpleName());
		Collection<?> selection = shapes == null ? Collections.emptySet() : ScriptInterfaceCGA.expandToSet(shapes);
		CEAlgoCommand<A, G> cmd = (CEAlgoCommand<A, G>)COMMANDS.computeIfAbsent(command, c ->
		{
			try
			{
				return (CEAlgoCommand<?, ?>)c.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		});
		cmd.run(model, selection, attributes.cast(settings));
	}

	/**
	 * Makes the scene "project/name" (its file project/scenes/name.cej) the current one, with its
	 * editor: read back when the file exists, else new and saved empty.
	 */
	@ScriptMethod(name = "openScene", description = "Opens the scene project/name (scenes/name.cej of the project), creating it when missing.")
	public static void openScene(@ScriptArgument(name = "path", description = "project/name of the scene.") String path) throws ExecutionException
	{
		Path p = new Path(path);
		if (p.segmentCount() < 2)
			throw new ExecutionException("Scene path must be project/name: " + path);
		IProject project = WorkspaceResources.getWorkspaceRoot().getProject(p.segment(0));
		try
		{
			IFolder scenes = CEFolder.SCENES.getFolder(project, false);
			WorkspaceResources.createFolder(scenes);
			IFile sceneFile = scenes.getFile(TextUtilities.getFileNameWithoutExtension(p.lastSegment()) + ".cej");
			File file = WorkspaceResources.toFile(sceneFile);
			CEModel model = new CEModel();
			CEModelProvider.getDefault().setCurrentModel(model, sceneFile);
			CEModelEditor.setCurrentCEEditor(new CEModelEditor(model, project));
			if (file.exists())
				CEJournal.load(file, model, null);
			else
				CEJournal.save(model, file);
		}
		catch (CoreException | IOException | CETransactionException e)
		{
			throw new ExecutionException("Cannot open scene " + path + ": " + e.getMessage(), e);
		}
	}
}
