/*
 * Creates a tree node for a handle, bound to the given data model.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.IDataModel;

public class NavigationTreeNodeFactory
{
   public static NavigationTreeNode createNode(Handle handle, IDataModel model)
   {
      return new NavigationTreeNode(handle, model);
   }
}
