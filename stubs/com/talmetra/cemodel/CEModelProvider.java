// Stand-in for the host's com.talmetra.cemodel.CEModelProvider: working replacement (the current model, its scene file, active-model listeners).
package com.talmetra.cemodel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;

public class CEModelProvider
{
	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private final List<ICEActiveCEModelChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<CEModel, IFile> files = new WeakHashMap<>();
	private CEModel current;

	public static CEModelProvider getDefault()
	{
		return DEFAULT;
	}

	/** The model of the active scene, or null. */
	public CEModel getCurrentModel()
	{
		return current;
	}

	/** Start-only: makes model (null: none) the current one, with its scene file (may be null); tells the listeners. */
	public void setCurrentModel(CEModel model, IFile sceneFile)
	{
		if (model != null && sceneFile != null)
			files.put(model, sceneFile);
		CEModel old = current;
		current = model;
		if (old != model)
			for (ICEActiveCEModelChangeListener l : listeners)
				l.activeModelChanged(old, model);
	}

	/** The scene file of the model, or null if it has none (not saved). */
	public IFile getFile(CEModel model)
	{
		return model == null ? null : files.get(model);
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener)
	{
		listeners.add(listener);
	}

	/** True if the model's scene was written by a host older than year.release (false without a model). */
	public boolean isOlderThan(CEModel model, int year, int release)
	{
		return model != null && model.isOlderThan(year, release);
	}
}
