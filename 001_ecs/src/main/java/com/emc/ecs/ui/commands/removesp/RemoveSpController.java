/*
 * Builds, for each row of a multi-object command dialog, a queued action that removes the storage
 * pool named by that row's handle and reports the row's outcome back to the panel. The base class
 * hands the panel over through setSpecificPanel, and getRowAction is then asked for one action per
 * row. Each action's listener marks its row finished with the command's result code once the
 * future completes, so the panel must be set before any action runs.
 */
package com.emc.ecs.ui.commands.removesp;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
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

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveSpController extends MultiCommandController {
  private RemoveSpPanel panel;
  private static final Logger log = LoggerFactory.getLogger(RemoveSpController.class);

  @Inject
  public RemoveSpController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
      ActionManager actionManager, Executor executor, CommandService commandService) {
    super(i18n, bus, model, manager, actionManager, executor, commandService);
  }

  @Override
  protected ECSAction getRowAction(final Handle handle, final int row) {
    // The listener gets the result only when execute returned a future; a thrown exception is
    // handled inside execute instead.
    SingleAction<Response> removeStoragePoolAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
      @Override
      public void onReady(CommandResult<Response> result) {
        panel.setFinishedRow(row, result.getResultCode());
      }
    }, false) {
      @Override
      public FutureCommandResult<Response> execute() {
        try {
          return commandService.removeStoragePool(handle);
        } catch (Exception e) {
          log.error("Could not execute remove storage pool for handle " + handle, e);
          panel.setFinishedRow(row, ResultCode.ERROR);
          return null;
        }
      }
    };

    return removeStoragePoolAction;
  }

  @Override
  protected void setSpecificPanel(CommandPanel panel) {
    // The cast accepts only a RemoveSpPanel; any other CommandPanel fails with ClassCastException.
    this.panel = (RemoveSpPanel) panel;
  }


  @Override
  protected void initPanelForm() {

  }

  @Override
  protected void onHandleSet() {

  }
}
