/*
 * Runs one device command per selected device and tracks each device's outcome by table row.
 * setDevicesToChange assigns every device a DevRowInfo and a row number, and initPanelForm uses
 * both to fill the panel's table. On submit, every row is shown in progress, one SingleAction is
 * built per device around the subclass's callAction, and the batch runs as one AggregatedAction
 * with this controller as its finished listener. Each action's result marks its row as succeeded
 * or failed, and failure text is kept per row for getErrorForDev.
 */
package com.emc.ecs.ui.commands.changedevices;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonController;
import com.emc.ecs.ui.commands.common.DevRowInfo;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChangeDevicesController extends CommandController implements
        IActionFinishedListener {

    private final static Logger log = LoggerFactory.getLogger(ChangeDevicesController.class);
    protected ChangeDevicesPanel panel;
    protected final FastChangingPropertyModel matrix;

    // Stores devices error messages by devRow number
    private HashMap<Integer, String> rowToError = Maps.newHashMap();

    /**
     * Keyed by device handle. HashMap iteration order is unrelated to row numbers, so rows are
     * always located through devRowNumbers.
     */
    private final HashMap<Handle, DevRowInfo> devRows = Maps.newHashMap();

    // Maps device handle to device row number
    private final HashMap<Handle, Integer> devRowNumbers = Maps.newHashMap();

    private Set<Handle> devicesToChanges;

    public ChangeDevicesController(I18Ner i18n, @Core IEventBus bus,
            CommandService commandService, ActionManager actionManager, IDataModel dataModel,
            FastChangingPropertyModel matrix, Executor executor, ECSWindowManager wm) {
        super(i18n, bus, dataModel, wm, actionManager, executor, commandService);
        this.matrix = matrix;
    }

    @Override
    protected void onSubmitActionPerformed() {
        // All rows switch to in-progress before any action is built or run.
        panel.setAllDevsProgress();

        AggregatedAction aggregatedAction = new AggregatedAction(this, bus);

        List<SingleAction<Response>> actions = Lists.newLinkedList();
        // Actions are created in map iteration order, not row order; each closure captures its own
        // entry.
        for (final Map.Entry<Handle, DevRowInfo> devRow : devRows.entrySet()) {
            SingleAction<Response> devAction = new SingleAction<Response>(
                    new IFutureListener<CommandResult<Response>>() {
                        @Override
                        public void onReady(CommandResult<Response> commandData) {
                            // Unboxing can't hit null here, because loadDevRows gives every
                            // devRows key a row number.
                            setDevRowFinished(devRowNumbers.get(devRow.getKey()),
                                    commandData.getResultCode());
                        }
                    }, false) {
                @Override
                public FutureCommandResult<Response> execute() {
                    try {
                        return callAction(devRow);
                    } catch (Exception e) {
                        // A failure while sending is treated like an ERROR result for that row,
                        // and null is returned because no command result exists.
                        log.error("Coudln't send device command", e);
                        setDevRowFinished(devRowNumbers.get(devRow.getKey()), ResultCode.ERROR);
                        return null;
                    }
                }
            };

            actions.add(devAction);
        }

        // The aggregated action reports completion to completedAction, which only logs the action
        // name and result code.
        aggregatedAction.addActions(actions);
        aggregatedAction.executeWrapper();
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (ChangeDevicesPanel) panel;
    }

    protected abstract FutureCommandResult<Response> callAction(Map.Entry<Handle, DevRowInfo> devRow)
            throws Exception;

    /**
     * For example, if row 2 returns a non-SUCCESS code, the panel marks row 2 failed and
     * rowToError gets entry 2 holding the translated text of that code.
     */
    private void setDevRowFinished(int row, ResultCode resultCode) {
        if (resultCode == ResultCode.SUCCESS) {
            panel.setFinishedDevAction(row, true);
        } else {
            panel.setFinishedDevAction(row, false);
            rowToError.put(row, i18n.x(resultCode));
        }
    }

    @Override
    protected void initPanelForm() {
        // Combines devRows with devRowNumbers to build the list for the table; setDevRowFinished
        // and getErrorForDev use the same row numbers.
        ArrayList<DevRowInfo> sortedList = CommonController.getSortedListFromObjectAndRowNumMap(devRows,
                devRowNumbers);
        panel.initDevTable(sortedList);
    }

    @Override
    protected void onHandleSet() {
    }

    @Override
    public void completedAction(ECSAction action, CommandResult<? extends Response> commandData) {
        log.info("Completed action: " + action.getActionName());
        log.info("Result code: " + commandData.getResultCode());
    }

    /**
     * Returns null for a row that succeeded or hasn't finished, since only failures are recorded.
     */
    public String getErrorForDev(int row) {
        return rowToError.get(row);
    }

    @Override
    public Executor executor() {
        return executor;
    }

    /**
     * Must run before initPanelForm, which builds the table from the rows loaded here. A Set can't
     * hold duplicate handles.
     */
    public void setDevicesToChange(Set<Handle> devs) {
        this.devicesToChanges = devs;
        // Device rows are loaded for the table in the panel
        loadDevRows(devs);
    }

    private void loadDevRows(Set<Handle> devs) {
        // Rows are numbered from 0 in the set's iteration order, so three devices get rows 0, 1
        // and 2.
        int i = 0;
        for (Handle devHandle : devs) {
            // The cast assumes every handle refers to a Device; the SDS is then looked up by the
            // device's SDS id.
            Device device = (Device) model.getObject(devHandle);
            Sds sds = model.getObject(Sds.class, device.getSdsId());
            // Capacity values are not used in this table, so 0 is passed
            DevRowInfo devRowInfo = new DevRowInfo(sds, device, 0L, 0L, sds.getIsOnVmware(), i18n);
            devRows.put(devHandle, devRowInfo);
            devRowNumbers.put(devHandle, i++);
        }
    }
}
