/*
 * Runs the abort-removal command over a set of selected objects, one action per table row. The
 * inherited controller builds the rows and, on submit, asks getRowAction for an action per handle.
 * Whether the handles are Sds is decided once in onHandleSet. Each action calls abortRemoveSds or
 * abortRemoveDevice accordingly and passes the row's result code to the panel through
 * setFinishedRow. setSpecificPanel, reached from the CommandPanel constructor through
 * setCommandPanel, supplies the panel that these callbacks write to.
 */
package com.emc.ecs.ui.commands.abortremove;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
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

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbortRemoveController extends MultiCommandController {
    /**
     * Typed view of the dialog, used by both the completion listener and the failure path to mark
     * a row finished.
     */
    private AbortRemovePanel panel;
    /**
     * Chosen in onHandleSet: true sends abortRemoveSds for every row, false sends
     * abortRemoveDevice for every row.
     */
    private boolean isSds;

    private static final Logger log = LoggerFactory.getLogger(AbortRemoveController.class);

    @Inject
    public AbortRemoveController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
                                 ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);

    }

    /**
     * Needs at least one handle, because next() on an empty set throws NoSuchElementException.
     * setHandles calls this after dropping rejected handles, so all handles being rejected also
     * ends here with that exception.
     */
    @Override
    protected void onHandleSet() {
        // The type of the first handle decides for all handles
        isSds = Sds.class.isAssignableFrom(handles.iterator().next().getType());
    }

    /**
     * This command has no form fields, so there is nothing to fill when a handle is set.
     */
    @Override
    protected void initPanelForm() {

    }

    /**
     * The row index is the one the submit loop assigns while iterating the handles. The listener
     * and the failure path both use it to update that same table row.
     */
    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        // The listener receives the command's result once it arrives and hands only its result
        // code to the panel.
        return new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(final CommandResult<Response> reserveResponse) {
                panel.setFinishedRow(row, reserveResponse.getResultCode());
            }
        }, false) {

            @Override
            public FutureCommandResult<Response> execute() {
                // If sending fails, only this row is marked ERROR, and no
                // future is returned.
                try {
                    return isSds ? commandService.abortRemoveSds(handle) : commandService.abortRemoveDevice(handle);
                } catch (Exception e) {
                    log.error("Couldn't abort removal of " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                    return null;
                }
            }
        };
    }

    /**
     * Called through setCommandPanel. The cast means this controller may only be paired with an
     * AbortRemovePanel, otherwise a ClassCastException is thrown.
     */
    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (AbortRemovePanel) panel;
    }
}
