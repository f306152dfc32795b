/*
 * Implements undoable terrain edits. TerrainState holds matching arrays of layers, old delta
 * frames and new delta frames, plus optional attribute maps removed from and added to the model.
 * dodo applies the new deltas, then removes and adds attributes. undo restores the old deltas and
 * reverses the map changes in the opposite order. modifyTerrain dispatches on the operation phase:
 * COMMIT passes the state to OperationManager.execute under the align-terrain label, DO and REDO
 * call dodo, and UNDO calls undo.
 */
package com.talmetra.ceattribute;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.operations.OperationManager;

public class TerrainOperations
{
	
	public final static class TerrainState
	{
		/**
		 * Entry i of layers, deltaOld and deltaNew belong together; both delta arrays need at
		 * least layers.length entries.
		 */
		private final CEFunctionAttributeLayer[] layers;
		private final HeightmapAttribute.ImmutableDeltaFrame[] deltaOld;
		private final HeightmapAttribute.DeltaFrame[] deltaNew;
		private final CEObjectAttributeMap removedAttributes;
		private final CEObjectAttributeMap addedAttributes;
		
		public TerrainState(
			CEFunctionAttributeLayer[] layers,
			HeightmapAttribute.ImmutableDeltaFrame[] old,
			HeightmapAttribute.DeltaFrame[] delta,
			CEObjectAttributeMap removed,
			CEObjectAttributeMap added)
		{
			this.layers = layers;
			this.deltaOld = old;
			this.deltaNew = delta;
			this.removedAttributes = removed;
			this.addedAttributes = added;
		}
		
		public TerrainState(
			CEFunctionAttributeLayer[] layers,
			HeightmapAttribute.ImmutableDeltaFrame[] old,
			HeightmapAttribute.DeltaFrame[] delta)
		{
			// Null maps mean that do and undo leave the model attribute map untouched.
			this(layers, old, delta, null, null);
		}

		public void dodo(CEModel model)
		{
			for (int i = 0; i < layers.length; i++)
			{
				// Each layer's function attribute must be a HeightmapAttribute, or the cast
				// throws.
				HeightmapAttribute attribute = (HeightmapAttribute)layers[i].
					getFunctionAttribute();
				attribute.setDeltaFrame(deltaNew[i]);
				// Each layer gets its own property-change notification after its delta is set.
				model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, layers[i], layers[i]);
			}
			if (removedAttributes != null)
				removedAttributes.removeFrom(model.getAttributeMap());
			if (addedAttributes != null)
				addedAttributes.copyInto(model.getAttributeMap());
		}
		public void undo(CEModel model)
		{
			for (int i = 0; i < layers.length; i++)
			{
				HeightmapAttribute attribute = (HeightmapAttribute)layers[i].
					getFunctionAttribute();
				attribute.setDeltaFrame(deltaOld[i]);
				model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, layers[i], layers[i]);
			}
			// Added attributes are removed before removed ones are restored, which mirrors the
			// order in dodo.
			if (addedAttributes != null)
				addedAttributes.removeFrom(model.getAttributeMap());
			if (removedAttributes != null)
				removedAttributes.copyInto(model.getAttributeMap());
		}
	}
	
	public static void modifyTerrain(
		final OperationManager.OP op, 
		final CEModel model,
		final TerrainState state)
	{
		switch (op)
		{
			case COMMIT:
				OperationManager.execute(
					null, 
					I18N.ALIGN_TERRAIN.value(), 
					model,  
					new Object[] {state});
				break;
			case DO:
			case REDO:
				state.dodo(model);
				break;
			case UNDO:
				state.undo(model);
				break;
			// Any other operation phase is ignored.
			default:
				break;
		}
	}
}
