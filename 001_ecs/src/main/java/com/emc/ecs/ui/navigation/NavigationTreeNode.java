/*
 * Tree node that holds a data-model handle as its user object and fetches the object it names only
 * when needed for display. Overriding insert and remove(int) keeps childrenMap, a handle-keyed
 * index of the children, in step with the child list. The tree model uses that index to diff
 * children on inter-set events.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.util.NameHelper;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class NavigationTreeNode extends DefaultMutableTreeNode
{

   private Handled handled;
   private final Map<Handle, NavigationTreeNode> childrenMap = Maps.newHashMap();
   private final IDataModel model;

   public NavigationTreeNode(Handle handle, IDataModel model)
   {
      super(handle);
      this.model = model;
   }

   public Handle getHandle()
   {
      return (Handle) getUserObject();
   }

   @Override
   public void insert(MutableTreeNode newChild, int childIndex)
   {
      super.insert(newChild, childIndex);
      NavigationTreeNode child = (NavigationTreeNode) newChild;
      childrenMap.put(child.getHandle(), child);
   }

   @Override
   public void remove(int childIndex)
   {
      NavigationTreeNode childRemoved = (NavigationTreeNode) getChildAt(childIndex);
      childrenMap.remove(childRemoved.getHandle());
      super.remove(childIndex);
   }

   @SuppressWarnings("unchecked")
   public <T extends Handled> T getHandled()
   {
      // Fetched on first use and kept until refreshHandled replaces it, so a changed name shows
      // only after a change event.
      if (handled == null)
         handled = model.getObject(getHandle());
      return (T) handled;
   }

   public String getName()
   {
      Handled handled = getHandled();

      if (handled instanceof com.emc.ecs.api.model.gen.System)
      {
         String mdmName = ( (com.emc.ecs.api.model.gen.System) handled).getName();
         // A system without a name shows as "System"; domains and pools use NameHelper's virtual
         // name, and other types use their toString.
         return mdmName == null ? "System" : mdmName;
      }
      else if (handled instanceof ProtectionDomain)
         return NameHelper.getPdName((ProtectionDomain) handled, NameHelper.NameProperty.Virtual);
      else if (handled instanceof StoragePool)
         return NameHelper.getSpName((StoragePool) handled, NameHelper.NameProperty.Virtual);
      else
         return handled.toString();
   }

   public Map<Handle, NavigationTreeNode> getChildrenMap()
   {
      // Returns the live map, not a copy, so a caller that removes children while walking it must
      // copy it first.
      return childrenMap;
   }

   public void refreshHandled()
   {
      handled = model.getObject(getHandle());
   }
}
