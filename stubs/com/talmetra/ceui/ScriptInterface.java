// Stand-in for the host's com.talmetra.ceui.ScriptInterface: working replacement (scripts run algorithm commands and open scenes).
package com.talmetra.ceui;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.units.C3DTerrainContentUnit;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;

public final class ScriptInterface
{
	private static final Map<Class<?>, CEAlgoCommand<?, ?>> COMMANDS = new ConcurrentHashMap<>();

	/**
	 * Runs the command's algorithm on shapes (any script object(s); null: none) with settings
	 * (an instance of attributes; null: the command's defaults).
	 */
	@SuppressWarnings("unchecked")
	public static <A extends CEAbstractAlgoAttributes, G extends ICEAlgorithm<A>> void runAlgo(Class<? extends CEAlgoCommand<A, G>> command, Class<A> attributes, Object shapes, Object settings) throws ExecutionException
	{
		CEModel model = model();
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
			view(model);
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

	// --- what a user does with the mouse, as script verbs (the start's host part)

	private static CEModel model() throws ExecutionException
	{
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null)
			throw new ExecutionException("No scene is open.");
		return model;
	}

	@ScriptMethod(name = "getLayer", description = "The layer of the current scene with that name, or None.")
	public static CELayer getLayer(@ScriptArgument(name = "name") String name) throws ExecutionException
	{
		return model().findLayer(name);
	}

	@ScriptMethod(name = "addShape", description = "Adds a shape from a list of x, y, z points (flat or as triples) to the layer 'shapes'.")
	public static CESingleDerivableSource addShape(@ScriptArgument(name = "points") Object points) throws ExecutionException
	{
		CEModel model = model();
		float[] polygon = floats(points);
		CEGeometryLayer layer = (CEGeometryLayer)model.findLayer("shapes");
		if (layer == null)
		{
			layer = (CEGeometryLayer)CELayerFactory.createLayer(CEGeometryLayer.class);
			layer.setLabel("shapes");
			model.addLayer(layer);
		}
		CESingleDerivableSource shape = new CESingleDerivableSource(polygon);
		layer.addShape(shape);
		return shape;
	}

	/** The numbers of a (nested) list or array of points, in order. */
	private static float[] floats(Object points)
	{
		List<Object> all = new ArrayList<>();
		for (Object o : ScriptInterfaceCGA.expandAll(points))
			if (o.getClass().isArray())
				for (int i = 0; i < Array.getLength(o); i++)
					all.add(Array.get(o, i));
			else
				all.add(o);
		float[] r = new float[all.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((Number)all.get(i)).floatValue();
		return r;
	}

	@ScriptMethod(name = "setSelection", description = "Selects the objects (None: nothing).")
	public static void setSelection(@ScriptArgument(name = "objects", defaultValue = ScriptArgument.Value.NULL) Object objects) throws ExecutionException
	{
		model().getSelectionProvider().setSelection(new StructuredSelection(objects == null ? List.of() : new ArrayList<>(ScriptInterfaceCGA.expandAll(objects))));
	}

	@ScriptMethod(name = "getSelection", description = "The selected objects.")
	public static List<Object> getSelection() throws ExecutionException
	{
		return model().getSelectionProvider().getSelectedObjects();
	}

	@ScriptMethod(name = "undo", description = "Undoes the last operation; false when there is none.")
	public static boolean undo() throws ExecutionException
	{
		return OperationManager.getHistory().undo(OperationManager.CONTEXT, null, null).isOK();
	}

	@ScriptMethod(name = "redo", description = "Redoes the last undone operation; false when there is none.")
	public static boolean redo() throws ExecutionException
	{
		return OperationManager.getHistory().redo(OperationManager.CONTEXT, null, null).isOK();
	}

	@ScriptMethod(name = "saveScene", description = "Saves the current scene to its file.")
	public static void saveScene() throws ExecutionException
	{
		CEModel model = model();
		try
		{
			CEJournal.save(model, WorkspaceResources.toFile(CEModelProvider.getDefault().getFile(model)));
		}
		catch (IOException e)
		{
			throw new ExecutionException("Cannot save the scene: " + e.getMessage(), e);
		}
	}

	/** Runs then (if any) with the newest open shell once the UI loop turns (inside a dialog that the action opens), then closes that shell. */
	private static void withDialog(Consumer<Shell> then, Runnable action)
	{
		Display display = Display.getDefault();
		Throwable[] failed = { null };
		if (then != null)
			display.asyncExec(() ->
			{
				Shell shell = null; // the newest visible one (hidden helper shells, e.g. Managed's, are skipped)
				for (Shell s : display.getShells())
					if (s.isVisible())
						shell = s;
				try
				{
					then.accept(shell);
				}
				catch (Throwable t) // the dialog's event loop would swallow it and stay open
				{
					failed[0] = t;
				}
				if (shell != null && !shell.isDisposed())
					shell.close();
			});
		action.run();
		while (display.readAndDispatch())
			;
		if (failed[0] instanceof Error)
			throw (Error)failed[0];
		if (failed[0] != null)
			throw (RuntimeException)failed[0];
	}

	private static Object newInstance(String className) throws ExecutionException
	{
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExecutionException("Cannot create " + className + ": " + e, e);
		}
	}

	/** The command handlers made so far, one per class, as the host's workbench keeps them (with their settings). */
	private static final Map<String, AbstractHandler> HANDLERS = new HashMap<>();

	@ScriptMethod(name = "runCommand", description = "Runs a command handler as its menu item does (event data optional); then(shell) drives a dialog it opens.")
	public static Object runCommand(@ScriptArgument(name = "handler") String handlerClass,
			@ScriptArgument(name = "data", defaultValue = ScriptArgument.Value.NULL) Object data,
			@ScriptArgument(name = "then", defaultValue = ScriptArgument.Value.NULL) Consumer<Shell> then) throws ExecutionException
	{
		model();
		if (!HANDLERS.containsKey(handlerClass))
			HANDLERS.put(handlerClass, (AbstractHandler)newInstance(handlerClass));
		AbstractHandler handler = HANDLERS.get(handlerClass);
		if (!handler.isEnabled())
			throw new ExecutionException(handlerClass + " is not enabled.");
		Event trigger = new Event();
		trigger.data = data;
		ExecutionException[] failed = { null };
		withDialog(then, () ->
		{
			try
			{
				handler.execute(new ExecutionEvent(null, Collections.emptyMap(), trigger, null));
			}
			catch (ExecutionException e)
			{
				failed[0] = e;
			}
		});
		if (failed[0] != null)
			throw failed[0];
		return handler;
	}

	@ScriptMethod(name = "openWizard", description = "Opens a wizard on the objects selected; then(shell) drives it.")
	public static IWizard openWizard(@ScriptArgument(name = "wizard") String wizardClass,
			@ScriptArgument(name = "selection", defaultValue = ScriptArgument.Value.NULL) Object selection,
			@ScriptArgument(name = "then", defaultValue = ScriptArgument.Value.NULL) Consumer<Shell> then) throws ExecutionException
	{
		IWizard wizard = (IWizard)newInstance(wizardClass);
		if (wizard instanceof IWorkbenchWizard)
			((IWorkbenchWizard)wizard).init(WorkbenchUtilities.getWorkbench(),
					new StructuredSelection(selection == null ? List.of() : new ArrayList<>(ScriptInterfaceCGA.expandAll(selection))));
		withDialog(then, () -> new WizardDialog(null, wizard).open());
		return wizard;
	}

	@ScriptMethod(name = "dragTool", description = "Drags a tool over x, z points (a list of pairs) in the top view, with tool options {id: value}.")
	public static AbstractTool<?> dragTool(@ScriptArgument(name = "tool") String toolClass, @ScriptArgument(name = "points") Object points,
			@ScriptArgument(name = "options", defaultValue = ScriptArgument.Value.NULL) Map<String, Object> options) throws ExecutionException
	{
		SceneView view = view(model());
		view.render();
		AbstractTool<?> tool = (AbstractTool<?>)newInstance(toolClass);
		tool.activate(view.context);
		if (options != null)
			for (IToolOptionRow row : tool.getToolOptions())
			{
				if (row.getValueId() != null && options.containsKey(row.getValueId()))
					row.setStringValue(String.valueOf(options.get(row.getValueId())));
				if (row.getToggleId() != null && options.containsKey(row.getToggleId()))
					row.setToggleValue(Boolean.TRUE.equals(options.get(row.getToggleId())));
			}
		float[] xz = floats(points);
		tool.hover(xz[0], xz[1]);
		tool.press(xz[0], xz[1]);
		for (int i = 2; i < xz.length; i += 2)
			tool.dragTo(xz[i], xz[i + 1]);
		tool.release(xz[xz.length - 2], xz[xz.length - 1]);
		tool.deactivateTool();
		return tool;
	}

	@ScriptMethod(name = "showInspectors", description = "Shows the inspector sections (class names) for the object in an inspector window; then(shell) edits them. Returns the sections shown.")
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<String> showInspectors(@ScriptArgument(name = "object") Object object, @ScriptArgument(name = "sections") Object sections,
			@ScriptArgument(name = "then", defaultValue = ScriptArgument.Value.NULL) Consumer<Shell> then) throws ExecutionException
	{
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		Inspector inspector = new Inspector(shell);
		List<String> shown = new ArrayList<>();
		for (Object c : ScriptInterfaceCGA.expandAll(sections))
			if (inspector.show((AbstractInspector)newInstance(c.toString()), object) != null)
				shown.add(c.toString());
		shell.open();
		if (then != null)
			then.accept(shell);
		shell.dispose();
		return shown;
	}

	@ScriptMethod(name = "chooseMenuItem", description = "Shows a dynamic menu and chooses the item with that label (None: choose nothing). Returns the labels.")
	public static List<String> chooseMenuItem(@ScriptArgument(name = "menu") String contributionClass,
			@ScriptArgument(name = "label", defaultValue = ScriptArgument.Value.NULL) String label) throws ExecutionException
	{
		Shell shell = new Shell(Display.getDefault());
		Menu menu = new Menu(shell, SWT.POP_UP);
		((IContributionItem)newInstance(contributionClass)).fill(menu, 0);
		List<String> labels = new ArrayList<>();
		for (MenuItem item : menu.getItems())
		{
			labels.add(item.getText());
			if (item.getText().equals(label))
				item.notifyListeners(SWT.Selection, new Event());
		}
		shell.dispose();
		return labels;
	}

	@ScriptMethod(name = "render", description = "Renders the current scene once (plain renderer) and returns its 3D scene.")
	public static C3DScene render() throws ExecutionException
	{
		SceneView view = view(model());
		view.render();
		return view.scene;
	}

	private static SceneView view(CEModel model)
	{
		if (!(model.getUI() instanceof SceneView))
			model.setUI(new SceneView(model));
		return (SceneView)model.getUI();
	}

	/** The scene's 3D view: its layers' managers in a C3DScene, and a top view over the scene's bounds. */
	private static final class SceneView implements ICEModelUI
	{
		final CEModel model;
		final C3DScene scene = new C3DScene();
		final Map<CELayer, ICEModelUI.IScene3DLayerManager> managers = new LinkedHashMap<>();
		final C3DContext context;

		SceneView(CEModel model)
		{
			this.model = model;
			context = new C3DContext(model.getOrigin());
			context.setTopView(0, 0, 1, 1000, 1000);
			context.setTerrainSource(() -> model.getLayers().stream().filter(l -> l instanceof IC3DTerrain && l.isTerrainLayer())
					.map(l -> (IC3DTerrain)l).collect(Collectors.toList()));
			model.getChangeCore().addChangeListener((change, parent, object) ->
			{
				if (parent == model && object instanceof CELayer)
					refresh();
			});
		}

		@Override
		public C3DScene getScene()
		{
			return scene;
		}

		/** Shows the model's layers in the scene, as the host's view does on each change of its layers. */
		void refresh()
		{
			managers.keySet().removeIf(l ->
			{
				boolean gone = !model.getLayers().contains(l);
				if (gone)
					managers.get(l).dispose(scene);
				return gone;
			});
			for (CELayer l : model.getLayers())
				managers.computeIfAbsent(l, k -> k.createScene3DLayerManager(scene));
			for (ICEModelUI.IScene3DLayerManager m : managers.values())
				if (m != null)
					m.refresh(scene);
		}

		void render()
		{
			refresh();
			C3DBoundingBox box = CEModelUtilities.compModelBoundingBox(model);
			if (box.isValid())
			{
				float size = Math.max(box.getMaxX() - box.getMinX(), box.getMaxZ() - box.getMinZ());
				context.setTopView((box.getMinX() + box.getMaxX()) / 2, (box.getMinZ() + box.getMaxZ()) / 2, Math.max(size, 1) / 1000, 1000, 1000);
			}
			IRenderer.IImmutableState state = new IRenderer.State(context.getInitialUiMode());
			for (C3DTerrainContentUnit.ITerrainRenderer t : scene.getTerrainUnit().getTerrains())
			{
				MatricesStack stack = new MatricesStack();
				t.prepareTerrain(context, stack);
				t.render(null, context, stack, state);
			}
			scene.getSceneRoot().renderNode(null, context, new MatricesStack(), state);
			scene.getAlphaRoot().renderNode(null, context, new MatricesStack(), state);
		}
	}
}
