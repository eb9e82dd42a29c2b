/*
 * Sets the data integrity scanner mode and bandwidth limit on a group of storage pools, one
 * command per pool. The paired panel pushes each user choice into the controller through the three
 * public setters, and each setter recomputes whether submit is allowed. getRowAction then builds,
 * for each row's handle, an action that sends the current mode and limit through the command
 * service and reports that row's result code back to the panel. initPanelForm hands the panel the
 * pools captured by onHandleSet.
 */
package com.emc.ecs.ui.commands.togglespscanner;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.DataIntegrityScannerMode;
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

public class ToggleSpDiEnabledController extends MultiCommandController {
    private ToggleSpDiEnabledPanel panel;
    private static final Logger log = LoggerFactory.getLogger(ToggleSpDiEnabledController.class);
    /**
     * Kept as a Boolean so that null means unknown, as when the selected pools disagree;
     * toggleSubmitEnabled treats only an explicit FALSE as disabled.
     */
    private Boolean diScannerEnabled = null;
    private DataIntegrityScannerMode diScannerMode = null;
    private Set<StoragePool> storagePools;
    /**
     * Limit in KB per second from the panel's bandwidth field; null while that field is empty.
     */
    private Integer bwLimit;

    @Inject
    public ToggleSpDiEnabledController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    /**
     * Each row's action reads the controller fields when it executes, not when it is built, so all
     * rows send whatever mode and limit are set at that moment.
     */
    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        // create action listener with hook back to indicate row progress
        // todo: why are we passing Response type? what is it good for
        final SingleAction<Response> scannerEnabledAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                // call back to indicate row in grid is complete
                panel.setFinishedRow(row, result.getResultCode());
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    // Enabled is derived from the mode, not from diScannerEnabled: DEVICE_ONLY
                    // gives true, while DISABLED or null (the panel clears the mode when the
                    // checkbox is unticked) gives false.
                    boolean enabled = diScannerMode != null && diScannerMode != DataIntegrityScannerMode.DISABLED;
                    return commandService.setDataIntegrityEnabled(handle, enabled, diScannerMode, bwLimit);
                } catch (Exception e) {
                    log.error("Couldn't set di scanning mode for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                    return null;
                }
            }
        };
        return scannerEnabledAction;
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        // The cast requires that this controller is always paired with a ToggleSpDiEnabledPanel.
        this.panel = (ToggleSpDiEnabledPanel) panel;
    }


    @Override
    protected void initPanelForm() {
        panel.initForm(storagePools);
    }

    @Override
    protected void onHandleSet() {
        storagePools = getPrimaryObjects();
    }

    public void setDiScannerEnabled(boolean enabled) {
        diScannerEnabled = enabled;
        toggleSubmitEnabled();
    }

    public void setDiScannerMode(DataIntegrityScannerMode mode) {
        this.diScannerMode = mode;
        toggleSubmitEnabled();
    }

    public void setBwLimit(Integer bwLimit) {
        this.bwLimit = bwLimit;
        toggleSubmitEnabled();
    }

    /**
     * The panel must already be set before any setter runs. Submit is allowed when the scanner is
     * explicitly disabled, or when a limit is entered and a non-disabled mode is chosen. For
     * example, mixed enabled state (null), DEVICE_ONLY and an empty field give false, and typing
     * 512 then gives true.
     */
    private void toggleSubmitEnabled() {
        this.panel.setSubmitEnabled(
                Boolean.FALSE.equals(diScannerEnabled) || (
                        bwLimit != null && diScannerMode != null && diScannerMode != DataIntegrityScannerMode.DISABLED)
        );
    }

}
