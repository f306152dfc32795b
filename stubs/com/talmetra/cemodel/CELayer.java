// Stand-in for the host's com.talmetra.cemodel.CELayer: working replacement (a named scene layer: UUID, model, visibility, variant, colour, function attribute, fields).
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public abstract class CELayer implements IAdaptableObject, IAttributeObject, ITypeLabelProvider, ICEModelProvider
{
	/** Which scene objects getScene3DObjects hands out. */
	public interface IScene3DObjectFilter
	{
		boolean visibleOnly();

		/** Attribute layers themselves. */
		boolean attribute();

		/** Shapes of geometry layers. */
		boolean shapes();
	}

	public static class DefaultScene3DObjectFilter implements IScene3DObjectFilter
	{
		private final boolean visibleOnly, all;

		public DefaultScene3DObjectFilter(boolean visibleOnly, boolean all)
		{
			this.visibleOnly = visibleOnly;
			this.all = all;
		}

		@Override
		public boolean visibleOnly()
		{
			return visibleOnly;
		}

		@Override
		public boolean attribute()
		{
			return all;
		}

		@Override
		public boolean shapes()
		{
			return all;
		}
	}

	@CEMember
	private UUID uuid = UUID.randomUUID();
	@CEMember
	private String label;
	@CEMember
	private boolean visible = true;
	@CEMember
	private boolean colored;
	@CEMember
	private int[] rgb = { 0xFF, 0xFF, 0xFF };
	@CEMember
	private String variant;
	@CEMember
	private boolean locked;
	@CEMember
	private CEAttribute functionAttribute;
	private CEModel model;
	private AdaptableHelper helper;
	private final StringAdapter labelAdapter = new StringAdapter(() -> label, this::setLabel);

	protected CELayer()
	{
		label = getClass().getSimpleName();
	}

	/** Made by the scene journal, which then restores the @CEMember fields. */
	protected CELayer(CEJournal journal)
	{
	}

	/** Called after the layer was read back (or made) and before it is used. */
	public void init(IProgressMonitor monitor) throws CETransactionException
	{
	}

	public void dispose()
	{
	}

	// --- identity and model

	@Override
	public UUID getUUID()
	{
		return uuid;
	}

	void setUUID(UUID uuid)
	{
		this.uuid = uuid;
	}

	public String getUUIDString()
	{
		return uuid.toString();
	}

	@Override
	public int getSubObjId()
	{
		return -1;
	}

	@Override
	public CEModel getModel()
	{
		return model;
	}

	void setModel(CEModel model)
	{
		this.model = model;
	}

	public C3DOrigin<?> getOrigin()
	{
		return model == null ? C3DOrigin.ZERO : model.getOrigin();
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
		labelAdapter.update();
	}

	@Override
	public String toString()
	{
		return label;
	}

	// --- visibility, variant, colour

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/** True if the layer (or a group holding it) is locked against edits. */
	public boolean getGroupHierarchyLockState()
	{
		return locked;
	}

	/** The variant this layer belongs to (null: every variant). */
	public String getVariant()
	{
		return variant;
	}

	public void setVariant(String variant)
	{
		this.variant = variant;
	}

	/** Visible and in the model's active variant. */
	public boolean hasToBeDisplayed()
	{
		return visible && (model == null || model.getVariants().isActive(variant));
	}

	@AdaptableField(name = "LayerColor")
	public RGB getRGBColor()
	{
		return new RGB(rgb[0], rgb[1], rgb[2]);
	}

	@AdaptableField(name = "LayerColor")
	public void setRGBColor(RGB color)
	{
		rgb = new int[] { color.red, color.green, color.blue };
		if (colored)
			setColored(true);
	}

	/** The colour the user gave the layer (when coloured), else null. */
	public C3DColor getUserColor()
	{
		return colored ? new C3DColor(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f, 1f) : null;
	}

	/** The layer's colour from the host's palette (picked by its UUID). */
	public C3DColor getPaletteColor()
	{
		int[] c = PALETTE[Math.floorMod(uuid.hashCode(), PALETTE.length)];
		return new C3DColor(c[0] / 255f, c[1] / 255f, c[2] / 255f, 1f);
	}

	private static final int[][] PALETTE = { { 0xE6, 0x55, 0x4B }, { 0x4B, 0x9B, 0xE6 }, { 0x5C, 0xC0, 0x5C }, { 0xE6, 0xB4, 0x3C },
		{ 0x9B, 0x5C, 0xC8 }, { 0x3C, 0xC8, 0xC0 }, { 0xE6, 0x7E, 0xC8 }, { 0x9B, 0x9B, 0x9B } };

	public void setColored(boolean colored)
	{
		this.colored = colored;
	}

	// --- function attribute

	/** The layer's function attribute (its attributes as code), or null. */
	public CEAttribute getFunctionAttribute()
	{
		return functionAttribute;
	}

	/** @return the previous function attribute */
	public CEAttribute setFunctionAttribute(CEAttribute functionAttribute)
	{
		CEAttribute previous = this.functionAttribute;
		this.functionAttribute = functionAttribute;
		return previous;
	}

	public boolean isTerrainLayer()
	{
		return false;
	}

	/** A layer's geometry for CGA and export; null where the layer has none. */
	public IDerivable createDerivable(String json, int numArgument, int totalNumArgument) throws IOException
	{
		return null;
	}

	// --- 3D scene

	public void getScene3DObjects(IScene3DObjectFilter filter, Collection<IC3DObject> objects)
	{
	}

	public Collection<IC3DObject> getScene3DObjects(IScene3DObjectFilter filter)
	{
		List<IC3DObject> objects = new ArrayList<>();
		getScene3DObjects(filter, objects);
		return objects;
	}

	/** The host calls this when the layer shows in a 3D scene; the manager refreshes and removes it. */
	public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene)
	{
		return null;
	}

	public void refreshScene3D(C3DScene scene)
	{
	}

	@SuppressWarnings("unchecked")
	public <T extends CELayer> Collection<T> toSingletonCollection()
	{
		return Collections.singletonList((T) this);
	}

	// --- type label

	@Override
	public String getTypeLabel()
	{
		return getClass().getSimpleName();
	}

	/** No host icons in the stand-in. */
	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize size)
	{
		return null;
	}

	public ImageDescriptor getImageDescriptor(Object object)
	{
		return null;
	}

	// --- adaptable fields

	public AdaptableHelper getHelper()
	{
		if (helper == null)
			helper = new AdaptableHelper(this);
		return helper;
	}

	@Override
	public AbstractAdapter<String> getLabelAdapter()
	{
		return labelAdapter;
	}

	@Override
	public void updateAll()
	{
		getHelper().updateAll();
	}

	@Override
	public FieldInfo getFieldInfo(String name)
	{
		return getHelper().getFieldInfo(name);
	}

	@Override
	public FieldInfo[] getFieldInfos()
	{
		return getHelper().getFieldInfos();
	}
}
