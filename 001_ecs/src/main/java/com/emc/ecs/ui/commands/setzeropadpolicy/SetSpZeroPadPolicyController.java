/*
 * Drives a dialog that sets the zero-padding policy on one or more storage pools. When the
 * selection arrives, onHandleSet works out the value all pools share, or null if they disagree,
 * and initPanelForm hands it to the panel. The panel's radio buttons report choices back through
 * setZeroPaddingPolicy, which re-evaluates submit. On submit, getRowAction builds one action per
 * pool that sends the chosen value and marks that row finished.
 */
package com.emc.ecs.ui.commands.setzeropadpolicy;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandController;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSpZeroPadPolicyController extends MultiCommandController {

   private Set<StoragePool> storagePools;
   private SetSpZeroPadPolicyPanel panel;
   private static final Logger log = LoggerFactory.getLogger(SetSpZeroPadPolicyController.class);
   /**
    * Value shared by every selected pool, or null when they differ; the form starts from it.
    */
   private Boolean unchangedZeroPadPolicy;
   /**
    * The user's pick, read when each row action executes rather than when the action is built.
    */
   private Boolean changedZeroPadPolicy;


   @Inject
   public SetSpZeroPadPolicyController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager mainFrame, ActionManager actionManager, Executor executor, CommandService commandService) {
      super(i18n, bus, model, mainFrame, actionManager, executor, commandService);
   }

   @Override
   public void setSpecificPanel(CommandPanel panel) {
      this.panel = (SetSpZeroPadPolicyPanel) panel;
   }

   @Override
   protected void onHandleSet() {
      storagePools = getPrimaryObjects();
      // Seeds the common value from the first pool, so at least one pool must be selected, since
      // next() throws on an empty set. Example: pools true, true, false end with null.
      unchangedZeroPadPolicy = storagePools.iterator().next().getZeroPadEnabled();
      for (StoragePool storagePool : storagePools) {
         if (storagePool.getZeroPadEnabled() != unchangedZeroPadPolicy) {
            unchangedZeroPadPolicy = null;
         }
      }
      // The pick starts at the common value, so nothing counts as changed until a radio button is
      // clicked.
      changedZeroPadPolicy = unchangedZeroPadPolicy;
   }

   @Override
   protected ECSAction getRowAction(final Handle handle, final int row) {
      SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
         @Override
         public void onReady(CommandResult<Response> result) {
            panel.setFinishedRow(row, result.getResultCode());
         }
      }, false) {
         @Override
         public FutureCommandResult<Response> execute() {

            try {
               return commandService.modifySpZeroPaddingPolicy(handle, changedZeroPadPolicy);
            } catch (Exception e) {
               log.error("Coudln't set zero padding policy for " + handle, e);
               // On an exception the row is marked ERROR here, and null is returned in place of a
               // future.
               panel.setFinishedRow(row, ResultCode.ERROR);
               return null;
            }
         }
      };
      return action;
   }

   @Override
   protected void initPanelForm() {
      panel.initForm(unchangedZeroPadPolicy);
   }

   public void setZeroPaddingPolicy(Boolean enabled) {
      this.changedZeroPadPolicy = enabled;
      toggleSubmitEnabled();
   }

   private void toggleSubmitEnabled() {
      // Submit is on only when the pick is not the same object as the starting value; with mixed
      // pools the start is null, so either button enables it.
      panel.setSubmitEnabled(changedZeroPadPolicy != unchangedZeroPadPolicy);
   }


}
