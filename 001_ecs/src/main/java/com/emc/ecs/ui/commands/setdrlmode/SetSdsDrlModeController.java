/*
 * Controls the dialog that sets the DRL mode on one or more selected Sds objects. onHandleSet
 * reads the selection and records either their common mode or DRL_MODE_INVALID when the modes
 * differ. That value seeds both the panel and the working choice. Radio clicks arrive through
 * setDrlMode, which recomputes the submit state. On submit, getRowAction builds one action per
 * selected Sds that applies the working mode and reports the outcome to that Sds's row in the
 * panel.
 */
package com.emc.ecs.ui.commands.setdrlmode;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.model.gen.Sds;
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

public class SetSdsDrlModeController extends MultiCommandController {
  private SetSdsDrlModePanel panel;
  private Set<Sds> sdses;

  private static final Logger log = LoggerFactory.getLogger(SetSdsDrlModeController.class);
  private DrlMode unchangedDrlMode;
  private DrlMode changedDrlMode;

  @Inject
  public SetSdsDrlModeController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
                                 ActionManager actionManager, Executor executor, CommandService commandService) {
    super(i18n, bus, model, manager, actionManager, executor, commandService);
  }

  /**
   * Sets the same field as setSpecificPanel.
   */
  public void setPanel(SetSdsDrlModePanel panel) {
    this.panel = panel;
  }

  @Override
  protected void initPanelForm() {
    panel.initForm(unchangedDrlMode);
  }

  @Override
  protected void onHandleSet() {
    sdses = getPrimaryObjects();

    // Expects at least one Sds, because iterator().next() throws NoSuchElementException on an
    // empty set.
    DrlMode firstDrlMode = sdses.iterator().next().getDrlMode();
    unchangedDrlMode = firstDrlMode;
    for (Sds sds : sdses) {
      // Any mismatch marks the selection as mixed. For example, two volatile Sds and one
      // non-volatile Sds give DRL_MODE_INVALID.
      if (sds.getDrlMode() != firstDrlMode) {
        unchangedDrlMode = DrlMode.DRL_MODE_INVALID;
        break;
      }
    }
    changedDrlMode = unchangedDrlMode;
  }

  @Override
  protected ECSAction getRowAction(final Handle handle, final int row) {
    SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
      @Override
      public void onReady(CommandResult<Response> result) {
        // The row index ties each result to the matching row of the panel.
        panel.setFinishedRow(row, result.getResultCode());
      }
    }, false) {
      @Override
      public FutureCommandResult<Response> execute() {
        FutureCommandResult<Response> futureCommandResult = null;
        try {
          futureCommandResult = commandService.modifyDrlPropertiesOnSds(handle, changedDrlMode);
        } catch (Exception e) {
          log.error("Couldn't set sds drl mode for sds " + handle, e);
          // If starting the call fails, only this row is marked ERROR, and null is returned in
          // place of a future.
          panel.setFinishedRow(row, ResultCode.ERROR);
        }
        return futureCommandResult;
      }
    };
    return action;
  }

  @Override
  protected void setSpecificPanel(CommandPanel panel) {
    this.panel = (SetSdsDrlModePanel) panel;
  }

  public void setDrlMode(DrlMode drlMode){
    changedDrlMode = drlMode;
    toggleSubmitEnabled();
  }

  private void toggleSubmitEnabled() {
    // Submit needs a real mode that differs from the baseline. With a mixed baseline, choosing
    // either button enables it.
    panel.setSubmitEnabled(changedDrlMode != DrlMode.DRL_MODE_INVALID && changedDrlMode != unchangedDrlMode);
  }
}
