/*
 * Command that runs AlignTerrain as a non-modal interactive algorithm and is enabled only while
 * the selection holds something it can work on. It follows the active model, moving its selection
 * listener from the old model to the new one. Each selection change fires a handler event, so the
 * enabled state is queried again through isEnabled and compEnabledState.
 */
package com.talmetra.ceattribute.commands;

import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.ceattribute.algos.AlignTerrain;
import com.talmetra.ceattribute.algos.AlignTerrainAttributes;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.UIDerivationContext;

import java.util.Set;

import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class AlignTerrainCommand extends CEAlgoCommand<AlignTerrainAttributes, AlignTerrain>
	implements ICEActiveCEModelChangeListener, ISelectionChangedListener {
	/**
	 * Every getInitialAttributes call returns this same instance, whereas getDefaultAttributes
	 * builds a new one each time.
	 */
	private AlignTerrainAttributes attr = new AlignTerrainAttributes();
	
	public AlignTerrainCommand() {
		super(Mode.INTERACTIVE_NON_MODAL);
		// Hook the model already active at construction, since activeModelChanged only covers
		// later switches; the command starts disabled until it is queried.
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
		if (getModel() != null)
			getModel().getSelectionProvider().addSelectionChangedListener(this);
		setBaseEnabled(false);
	}

	@Override
	protected AlignTerrainAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected AlignTerrainAttributes getDefaultAttributes() {
		return new AlignTerrainAttributes();
	}

	@Override
	protected AlignTerrain createAlgorithm() {
		return new AlignTerrain();
	}

	@Override
	public void activeModelChanged(CEModel oldModel, CEModel newModel) {
		if (oldModel != null)
			oldModel.getSelectionProvider().removeSelectionChangedListener(this);
		if (newModel != null)
			newModel.getSelectionProvider().addSelectionChangedListener(this);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Flags only an enabled-state change, not a handled-state change.
		fireHandlerChanged(new HandlerEvent(this, true, false));
	}

	@Override
	public boolean isEnabled() {
		if(getModel() == null)
			return false;
		return compEnabledState(getModel().getSelectionProvider().getSelectedObjectsSet());
	}
	
	/**
	 * Returns true at the first object of an accepted kind; an empty selection gives false.
	 */
	protected boolean compEnabledState(Set<Object> selection) {
		for (Object o : selection) {
			if (o instanceof IUIDerivable)
				return true;
			if (o instanceof IC3DGraphElement)
				return true;
			if (o instanceof UIDerivationContext && ((UIDerivationContext)o).getDerivable() instanceof CESingleDerivableSource)
				return true;
			// only include geometry layers, not static model layers
			if (o instanceof CEGeometryLayer && !(o instanceof CEStaticModelLayer))
				return true;
			if (o instanceof C3DBookmarks.Bookmark)
				return true;
		}
		return false;
	}

}
