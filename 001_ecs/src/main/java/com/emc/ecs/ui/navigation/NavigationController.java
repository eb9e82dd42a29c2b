/*
 * Builds and keeps the navigation tree for the system's structural model and passes navigation
 * requests on to the dashboard. The constructor subscribes to the core event bus and builds the
 * tree at once if the model is already initialised; otherwise the first model-update-complete
 * event builds it. Change and inter-set events go to the tree model only once it exists. The tree
 * model reaches the panel through whichever of initTree or setPanel runs second.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.ModelUpdateCompleteEvent;
import com.emc.ecs.ui.dashboard.DashboardController;
import com.emc.ecs.util.i18n.I18Ner;

import net.engio.mbassy.listener.Handler;

public class NavigationController
{
   private final I18Ner i18n;

   private NavigationPanel panel;
   private final StructuralDataModel model;
   private final IEventBus bus;
   private final DashboardController dashboardController;
   /**
    * Stays null until initTree finds a root, which lets the update handler try again on later
    * events.
    */
   private com.emc.ecs.api.model.gen.System system;

   private NavigationTreeModel treeModel;

   public static final String NAVIGATED = "NavigationController_Navigated";

   public NavigationController(I18Ner i18n, StructuralDataModel model, @Core IEventBus bus, DashboardController dashboardController)
   {
      this.i18n = i18n;
      this.model = model;
      this.bus = bus;
      this.dashboardController = dashboardController;
      bus.subscribe(this);
      if (model.isModelInitializationComplete())
      {
         initTree();
      }
   }

   @Handler
   public void handle(ModelUpdateCompleteEvent event)
   {
      // init tree the first time model becomes available
      if (system == null)
         initTree();
   }

   @Handler
   public void handle(ChangeEvent event)
   {
      if (treeModel != null)
         treeModel.handle(event);
   }

   @Handler
   public void handleInterSetChangeEvent(InterSetChangeEvent event)
   {
      if (treeModel != null)
         treeModel.handle(event);
   }

   public NavigationTreeModel getTreeModel()
   {
      return treeModel;
   }

   /**
    * Builds a three-level tree: the system node, its protection domains, then each domain's
    * storage pools, with each level inserted in name order by insertNodes. When getRoot returns
    * null nothing is built and system stays null.
    */
   private void initTree()
   {
      system = model.getRoot();

      if (system != null)
      {
         Handle systemHandle = system.getHandle();
         treeModel = new NavigationTreeModel(systemHandle, model);
         InterSet<ProtectionDomain> domains = model.getSet(ProtectionDomain.class, StructuralDataModel.stringKey(
               system.getHandle(), ProtectionDomain.class));
         treeModel.insertNodes(domains.values(), systemHandle);

         for (ProtectionDomain domain : domains.values())
         {
            InterSet<StoragePool> pools = model.getSet(StoragePool.class, StructuralDataModel.stringKey(domain.getHandle(), StoragePool.class));
            treeModel.insertNodes(pools.values(), domain.getHandle());
         }

         if (panel != null)
            panel.setTreeModel(treeModel);
      }
   }

   public void setPanel(NavigationPanel panel)
   {
      this.panel = panel;
      if (treeModel != null)
         panel.setTreeModel(treeModel);
   }

   /**
    * Selection in the panel ends here, and the dashboard switches its context to the node's
    * handle.
    */
   public void navigateTo(Handle handle)
   {
      dashboardController.changeContext(handle);
   }
}
