// Stand-in for the host's com.talmetra.cemodel.CEModel: working replacement (a scene: layers, selection, changes, origin, coordinate system, variants, attribute map).
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.coords.CoordSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class CEModel
{
	/** The version of the stand-in host: new scenes are of this version. */
	public static final int CURRENT_YEAR = 2019, CURRENT_RELEASE = 0;
	/** A local metric coordinate system, the scene's until one is set. */
	static final String DEFAULT_WKT = "LOCAL_CS[\"Local\",LOCAL_DATUM[\"Local\",0],UNIT[\"Meter\",1.0]]";

	/** The scene's variants: one is active; layers of another variant are hidden. */
	public static class Variants
	{
		private String active;

		/** The active variant (null: none, every layer shows). */
		public String getActiveVariant()
		{
			return active;
		}

		/** True if an object of that variant (null: all variants) shows in the active one. */
		public boolean isActive(String variant)
		{
			return variant == null || active == null || variant.equals(active);
		}
	}

	/** The scene's selection as a JFace selection provider (structured selections of scene objects). */
	public class SelectionProvider implements ISelectionProvider
	{
		private final List<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();
		private List<Object> selected = Collections.emptyList();

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.remove(listener);
		}

		@Override
		public ISelection getSelection()
		{
			return new StructuredSelection(selected);
		}

		@Override
		public void setSelection(ISelection selection)
		{
			List<Object> l = new ArrayList<>();
			if (selection instanceof IStructuredSelection)
				for (Object o : ((IStructuredSelection) selection).toList())
					if (!l.contains(o))
						l.add(o);
			selected = Collections.unmodifiableList(l);
			SelectionChangedEvent e = new SelectionChangedEvent(this, getSelection());
			for (ISelectionChangedListener listener : listeners)
				listener.selectionChanged(e);
		}

		public List<Object> getSelectedObjects()
		{
			return selected;
		}

		public Set<Object> getSelectedObjectsSet()
		{
			return Collections.unmodifiableSet(new LinkedHashSet<>(selected));
		}
	}

	private final List<CELayer> layers = new CopyOnWriteArrayList<>();
	private final SelectionProvider selectionProvider = new SelectionProvider();
	private final ChangeCore changeCore = new ChangeCore();
	private final C3DOrigin<?> origin = new C3DOrigin<>(0, 0, 0);
	private final Variants variants = new Variants();
	private final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap(this);
	private CoordSys sceneCS;
	private ICEModelUI ui;
	private int relocationGuards;
	private boolean relocationPending;
	private int versionYear = CURRENT_YEAR, versionRelease = CURRENT_RELEASE;

	// --- layers

	public List<CELayer> getLayers()
	{
		return Collections.unmodifiableList(layers);
	}

	public void addLayer(CELayer layer)
	{
		if (layers.contains(layer))
			return;
		layers.add(layer);
		layer.setModel(this);
		changeCore.change(ChangeCore.Change.PROPERTY_CHANGED, this, layer);
		requestRelocate();
	}

	public void removeLayer(CELayer layer)
	{
		if (layers.remove(layer))
			changeCore.change(ChangeCore.Change.PROPERTY_CHANGED, this, layer);
	}

	/** The first layer of that label, or null. */
	public CELayer findLayer(String name)
	{
		for (CELayer l : layers)
			if (l.getLabel() != null && l.getLabel().equals(name))
				return l;
		return null;
	}

	/** The layers whose function attribute has an attribute of that type (and of that name, unless null). */
	public List<CELayer> findAttributeLayers(CGABackendInfo.Type type, String name)
	{
		List<CELayer> r = new ArrayList<>();
		for (CELayer l : layers)
		{
			CEAttribute a = l.getFunctionAttribute();
			if (a == null)
				continue;
			List<String> names = a.getAttributeNames(type);
			if (names != null && !names.isEmpty() && (name == null || names.contains(name)))
				r.add(l);
		}
		return r;
	}

	// --- selection, changes, attributes, variants, UI

	public SelectionProvider getSelectionProvider()
	{
		return selectionProvider;
	}

	public ChangeCore getChangeCore()
	{
		return changeCore;
	}

	public CEObjectAttributeMap getAttributeMap()
	{
		return attributeMap;
	}

	public Variants getVariants()
	{
		return variants;
	}

	/** The model's 3D view, or null without one. */
	public ICEModelUI getUI()
	{
		return ui;
	}

	/** Start-only: the model's 3D view. */
	public void setUI(ICEModelUI ui)
	{
		this.ui = ui;
	}

	// --- origin and relocation

	/** World (scene) to render coordinates; a zero offset unless set. */
	public C3DOrigin<?> getOrigin()
	{
		return origin;
	}

	/** Moves the render origin to that world position; the layers placed in render coordinates are relocated by the shift. */
	public void setOriginOffset(double x, double y, double z)
	{
		Vector3D o = origin.getOffset();
		origin.setOffset(x, y, z);
		for (CELayer l : layers)
			if (l instanceof IC3DUIVertexProvider)
				((IC3DUIVertexProvider) l).relocate(o.c[0] - x, o.c[1] - y, o.c[2] - z);
		changeCore.change(ChangeCore.Change.TRANSFORMED, this, origin);
	}

	/** Guards a series of edits (e.g. adding a layer) against relocating the origin in between. */
	public void preventRelocate()
	{
		relocationGuards++;
	}

	/** Ends a preventRelocate(); relocate: try a relocation pending since. */
	public void allowRelocate(boolean relocate)
	{
		if (relocationGuards > 0)
			relocationGuards--;
		if (relocate)
			tryRelocate(false);
	}

	private void requestRelocate()
	{
		relocationPending = true;
	}

	/**
	 * Tries a pending relocation (force: even if none is pending), not while prevented: the render origin moves to the
	 * centre of the scene's content if that is too far from it for float render coordinates (else it stays).
	 * @return true if it ran
	 */
	public boolean tryRelocate(boolean force)
	{
		if (relocationGuards > 0 || !(relocationPending || force))
			return false;
		relocationPending = false;
		relocateTo(CEAbstractLayerImporter.computeNewModelBBox(this, new Vector3D(0, 0, 0), new C3DBoundingBox()));
		return true;
	}

	/** Render coordinates farther from the origin than this (m) lose centimetre precision. */
	private static final double MAX_RENDER_DISTANCE = 1_000_000;

	/** Moves the render origin to the centre of worldBBox (x, z) if that is too far from it. */
	void relocateTo(C3DBoundingBox worldBBox)
	{
		if (worldBBox == null || !worldBBox.isValid())
			return;
		Vector3D o = origin.getOffset();
		double cx = worldBBox.getCenterX(), cz = worldBBox.getCenterZ();
		if (Math.max(Math.abs(cx - o.c[0]), Math.abs(cz - o.c[2])) > MAX_RENDER_DISTANCE)
			setOriginOffset(cx, o.c[1], cz);
	}

	// --- coordinate system

	/** The scene's coordinate system (a local metric one until set). */
	public CoordSys getSceneCS()
	{
		return sceneCS != null ? sceneCS : new CoordSys(DEFAULT_WKT);
	}

	/** The scene's coordinate system; if none is set yet, cs (when not null) becomes it. */
	public CoordSys getSceneCS(CoordSys cs)
	{
		if (sceneCS == null && cs != null)
			sceneCS = cs;
		return getSceneCS();
	}

	// --- version

	/** Start-only (and the journal): the host version the scene was written with. */
	public void setVersion(int year, int release)
	{
		versionYear = year;
		versionRelease = release;
	}

	public boolean isOlderThan(int year, int release)
	{
		return versionYear < year || (versionYear == year && versionRelease < release);
	}
}
