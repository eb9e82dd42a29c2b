/*
 * Swing tree model whose nodes are keyed by data-model handle, so an event that names a handle can
 * find its node. get creates and caches a node for an unknown handle, and insertNode and
 * removeNode keep that cache in line with the tree while firing the usual DefaultTreeModel events.
 * The controller fills the tree through insertNodes and forwards two kinds of event: change events
 * refresh a node's cached object, and inter-set events resync one parent's children with the data
 * model.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.util.HandledNameComparator;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationTreeModel extends DefaultTreeModel
{
   private static final Logger log = LoggerFactory.getLogger(NavigationTreeModel.class);

   private final Map<Handle, NavigationTreeNode> handleToNodeMap = Maps.newHashMap();
   private final IDataModel model;
   
   
   /**
    * Maps each parent type to the one child type shown under it: system to protection domain, and
    * protection domain to storage pool.
    */
   private static final Map<Class<? extends Handled>, Class<? extends Handled>> nodeTypeChain = Maps.newHashMap();
   
   
   static 
   {
      nodeTypeChain.put(com.emc.ecs.api.model.gen.System.class, ProtectionDomain.class);
      nodeTypeChain.put(ProtectionDomain.class, StoragePool.class);
   }

   public NavigationTreeModel(Handle root, IDataModel model)
   {
      super(NavigationTreeNodeFactory.createNode(root, model));
      this.model = model;
      addToMap((NavigationTreeNode) getRoot());
   }

   private void addToMap(NavigationTreeNode node)
   {
      handleToNodeMap.put(node.getHandle(), node);
   }

   private void removeFromMap(NavigationTreeNode node)
   {
      handleToNodeMap.remove(node.getHandle());
   }

   public void insertNode(Handle handle, Handle parent, int index)
   {
      NavigationTreeNode node = get(handle);
      // insertNodeInto calls the parent's insert, which also records the child in the parent's
      // childrenMap.
      insertNodeInto(node, get(parent), index);
      addToMap(node);
   }

   public void removeNode(Handle handle)
   {
      NavigationTreeNode node = get(handle);
      // removeNodeFromParent removes by index, so the parent's childrenMap entry goes as well; the
      // handle then leaves the cache, and a later get builds a fresh node.
      removeNodeFromParent(get(handle));
      removeFromMap(node);
   }

   public NavigationTreeNode get(Handle handle)
   {
      if (!handleToNodeMap.containsKey(handle))
      {
         handleToNodeMap.put(handle, NavigationTreeNodeFactory.createNode(handle, model));
      }
      return handleToNodeMap.get(handle);
   }

   public void insertNodes(Collection<? extends Handled> handles, Handle parent)
   {
      // make sure nodes are added in orderly fashion
      TreeSet<Handled> treeSet = new TreeSet<Handled>(new HandledNameComparator(!HandledNameComparator.ALLOW_EQUAL));
      treeSet.addAll(handles);

      for (Handled handled : treeSet)
      {
         // Appending at the current child count keeps the sorted order; for example, a parent with
         // 2 children receives the next one at index 2.
         insertNode(handled.getHandle(), parent, get(parent).getChildCount());
      }
   }

   public void handle(ChangeEvent event)
   {
      NavigationTreeNode node = handleToNodeMap.get(event.getHandle());
      if (node != null)
      {
         node.refreshHandled();
         // Only nodes already in the cache react, and passing null child indices reports the
         // change for the node at the end of the path.
         fireTreeNodesChanged(this, getPathToRoot(node), null, null);
      }
   }
   
   public void handle(InterSetChangeEvent event)
   {
      // Only the parent and child types shown in the tree are handled. For those, get may create
      // the parent node before its own insertion, which comes later in the same update.
      if (!event.getElementType().equals(nodeTypeChain.get(event.getSourceType())))
         return;
      NavigationTreeNode node = get(event.getHandle());
      
      // duplicate because we are potentially going to remove stuff out from under that list and don't want to upset iterators
      Map<Handle, NavigationTreeNode> childrenRemoved =  new HashMap<Handle, NavigationTreeNode>(node.getChildrenMap()); 
      
      try
      {
         
         if (node != null &&  event.getElementType().equals(nodeTypeChain.get(event.getSourceType())))
         {
            // Children in the data model but not yet in the tree are inserted at index 0, and
            // whatever is left in the copy after each present child is struck off gets removed.
            // Example: tree children A and B with model set B and C, so C is inserted at the top
            // and A is removed.
            InterSet<Handled> children = model.getObjectSet(event.getHandle(), event.getElementType());
            Map<Handle, NavigationTreeNode> childrenMap = node.getChildrenMap();
            
            for (Handled child : children.values())
            {
               if (!childrenMap.containsKey(child.getHandle()))
               {
                  // new nodes are inserted first
                  insertNode(child.getHandle(), node.getHandle(), 0);
               }
               childrenRemoved.remove(child.getHandle());
            }
            
            for (Handle childToRemove : childrenRemoved.keySet())
               removeNode(childToRemove);
               
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
