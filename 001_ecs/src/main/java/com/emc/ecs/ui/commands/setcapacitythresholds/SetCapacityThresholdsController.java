/*
 * Backs the dialog that edits a system's capacity alert high and critical threshold percentages.
 * When a handle is set, onHandleSet loads the System from the data model and copies both
 * thresholds into the baseline and the working values; initPanelForm then fills the panel from
 * that System. The panel reports edits through setHigh and setCritical, and each one recomputes
 * whether submit is allowed. Submitting queues one action that sends the working pair to the
 * command service and passes the result code back to the panel.
 */
package com.emc.ecs.ui.commands.setcapacitythresholds;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetCapacityThresholdsController extends CommandController {
  /**
   * The panel sends this for an empty field. allValuesValid rejects it in either slot, because
   * high must be at least 0 and critical must be greater than high.
   */
  public final static Integer INVALID_VALUE = -1;
  private SetCapacityThresholdsPanel panel;
  private com.emc.ecs.api.model.gen.System system;
  private Integer unchangedHighValue;
  private Integer changedHighValue;
  private Integer unchangedCriticalValue;
  private Integer changedCriticalValue;

  private static final Logger log = LoggerFactory.getLogger(SetCapacityThresholdsController.class);

  @Inject
  public SetCapacityThresholdsController(I18Ner i18n, @Core IEventBus bus, IDataModel model,
                                         ECSWindowManager manager, ActionManager actionManager,
                                         Executor executor, CommandService commandService) {
    super(i18n, bus, model, manager, actionManager, executor, commandService);
  }

  public void setHigh(Integer value){
    changedHighValue = value;
    toggleSubmitEnabled();
  }

  public void setCritical(Integer value){
    changedCriticalValue = value;
    toggleSubmitEnabled();
  }

  @Override
  protected void initPanelForm() {
    // Reads the System loaded by onHandleSet, so that method has to run first.
    panel.initForm(system);
  }

  @Override
  protected void onHandleSet() {
    system = (com.emc.ecs.api.model.gen.System) model.getObject(handle);

    unchangedCriticalValue = system.getCapacityAlertCriticalThresholdPercent();
    unchangedHighValue = system.getCapacityAlertHighThresholdPercent();

    // The working values start equal to the loaded ones, so nothing counts as changed until a
    // field is edited.
    changedCriticalValue = unchangedCriticalValue;
    changedHighValue = unchangedHighValue;
  }

  @Override
  protected void onSubmitActionPerformed() {
    SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
      @Override
      public void onReady(CommandResult<Response> result) {
        panel.setFinished(result.getResultCode());
      }
    }, false) {
      @Override
      public FutureCommandResult<Response> execute() {
        try {
          // Both working values go out in one call, and the listener above passes the result code
          // to the panel when the call completes.
          return commandService.setCapacityAlertThresholds(changedHighValue, changedCriticalValue);
        } catch (Exception e) {
          log.error("Couldn't set alert thresholds", e);
          // If starting the call fails, the panel is marked finished with ERROR here, and null is
          // returned in place of a future.
          panel.setFinished(ResultCode.ERROR);
          return null;
        }
      }
    };

    actionManager.enqueueAndRunActions(action);
  }

  @Override
  protected void setSpecificPanel(CommandPanel panel) {
    this.panel = (SetCapacityThresholdsPanel) panel;
  }

  private void toggleSubmitEnabled() {
    // Submit needs at least one value changed from the loaded one and the pair to pass
    // allValuesValid.
    panel.setSubmitEnabled((unchangedCriticalValue != changedCriticalValue
            || unchangedHighValue != changedHighValue) && allValuesValid());
  }

  private boolean allValuesValid() {
    // Example: high 80 with critical 90 passes; high 90 with critical 90 fails because critical
    // must be strictly greater; critical 100 fails the 99 cap.
    return changedCriticalValue > changedHighValue
            && changedCriticalValue <= 99
            && changedHighValue >= 0;
  }
}
