/*
 * Fills a dynamic menu with one action per boolean attribute of each boolean attribute layer in
 * the current model. Running an action evaluates that attribute at the centre of every scene
 * object and selects the objects where it is true. If a layer is selected, only that layer's
 * objects are tested.
 */
package com.talmetra.ceattribute;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

public class SelectContribution extends CompoundContributionItem
{
    /**
     * Default filter built with (true, true) but with attribute() overridden to false; run uses it
     * to choose which scene objects are tested.
     */
    final static CELayer.IScene3DObjectFilter VISIBLE_ALL_BUT_ATTR = new CELayer.DefaultScene3DObjectFilter(true, true)
    {
        @Override
        public boolean attribute()
        {
            return false;
        }
    }; 
    
    protected IContributionItem[] getContributionItems()
    {
        List<IContributionItem> contributions = new ArrayList<IContributionItem>(16);

        // create select-items for all boolean attribute layers
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        // With no current model the menu is built from an empty list and shows no items.
        if (model != null)
        {
            for (final CELayer layer : model.findAttributeLayers(CGABackendInfo.Type.BOOL, null))
            {
                List<String> names = layer.getFunctionAttribute().getAttributeNames(CGABackendInfo.Type.BOOL);
                for (final String name : names)
                {
                    // here we know the layer contains the attribute
                    contributions.add(new ActionContributionItem(new Action(layer.getLabel() + ": " + name)
                    { @Override
                      public void run()
                      {
                          // find out the current selected layer
                          CELayer selectedLayer = null;
                          // If several layers are selected, the last one in the selection wins.
                          for (Object o : model.getSelectionProvider().getSelectedObjects())
                              if (o instanceof CELayer)
                                  selectedLayer = (CELayer) o;

                          // find each matching building that is valid for the boolean attribute
                          IdentityHashSet<IC3DObject> buildings = new IdentityHashSet<IC3DObject>();
                          for (CELayer l : model.getLayers())
                          {
                              // if a layer is selected, only that layer is considered
                              if (selectedLayer != null && selectedLayer!=l)
                                  continue;
                              
                              for (IC3DObject building : l.getScene3DObjects(VISIBLE_ALL_BUT_ATTR))
                              {
                                  // The box centre's X and Z serve as the 2D sample point, e.g. a
                                  // box centred at (10, 3, 20) is evaluated at x=10, y=20.
                                  float x = building.getBoundingBox().getCenterX();
                                  float y = building.getBoundingBox().getCenterZ();

                                  Boolean value = layer.getFunctionAttribute().getBooleanAttribute(name, l, x, y);
                                  // A null result counts as false, and the null check comes before
                                  // unboxing, so attributes with no value never throw here.
                                  if (value != null && value == true)
                                      buildings.add(building);
                              }
                          }

                          // Replaces the whole selection; if nothing matched, the set is empty.
                          model.getSelectionProvider().setSelection(new LeadStructuredSelection(buildings));
                      }
                    }));
                }
            }
        }

        return contributions.toArray(new IContributionItem[contributions.size()]);
    }
}
