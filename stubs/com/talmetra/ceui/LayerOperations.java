// Stand-in for the host's com.talmetra.ceui.LayerOperations: working replacement (undoable layer additions through OperationManager).
package com.talmetra.ceui;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import org.corebounce.operations.OperationManager;

public final class LayerOperations
{
	/** A layer to add to a model. */
	public static final class NewState
	{
		private final CEModel model;
		private final CELayer layer;

		public NewState(CEModel model, CELayer layer)
		{
			this.model = model;
			this.layer = layer;
		}
	}

	/** COMMIT records the addition as one undoable step; DO/REDO add the layer, UNDO removes it. */
	public static void addLayer(OperationManager.OP op, CEModel model, NewState state)
	{
		switch (op)
		{
			case COMMIT:
				OperationManager.execute(null, "Add Layer " + state.layer.getLabel(), model, state);
				break;
			case DO:
			case REDO:
				state.model.addLayer(state.layer);
				break;
			case UNDO:
				state.model.removeLayer(state.layer);
				break;
		}
	}
}
