/*
 * Builds one action per selected storage pool row that sends only the RAM cache settings the user
 * has changed, and tells the panel when the form may be submitted. The two pending values start as
 * null and are filled by the panel's listeners through setRamEnabled and setWriteHandlingMode;
 * each of these calls recomputes whether submit is enabled. onHandleSet stores the objects from
 * getPrimaryObjects, and initPanelForm hands them to the panel, so onHandleSet has to run first.
 * getRowAction wraps up to two requests in one aggregated action, whose finished listener reports
 * the row's result to the panel.
 */
package com.emc.ecs.ui.commands.editspram;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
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

public class EditSpRamController extends MultiCommandController {

    
    /**
     * Set by setSpecificPanel; it receives the per-row results and the submit-button state.
     */
    private EditSpRamPanel panel;
    private static final Logger log = LoggerFactory.getLogger(EditSpRamController.class);
    private Boolean ramEnabled = null; // null indicates no changes
    private CacheHandlingMode writeHandlingMode = null; // null indicates no changes
    /**
     * Filled by onHandleSet and read only by initPanelForm.
     */
    private Set<StoragePool> storagePools;

    @Inject
    public EditSpRamController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    /**
     * The handle and row are captured by the anonymous classes below. The pending values are
     * checked for null here, but they are read again when execute runs, so a request sends
     * whatever value is set at that moment.
     */
    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        AggregatedAction aggregatedAction = new AggregatedAction (null, bus);
        aggregatedAction.setAggregatedActionFinishedListener(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action,
                    CommandResult<? extends Response> result) {
                // The row status is set once, from the aggregated result, because the listeners of
                // the single actions below do nothing. A request that throws sets it instead.
                EditSpRamController.this.panel.setFinishedRow(row, result.getResultCode());
            }
            
            // The aggregated finished callback is run on the controller's injected executor.
            @Override
            public Executor executor() {
                return EditSpRamController.this.executor;
            }
        });
        
        SingleAction<Response> ramEnabledAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    // This reads the field at execute time, not the value it had when the row
                    // action was built.
                    return commandService.setRamCacheUsedByStoragePool(handle, ramEnabled);
                } catch (Exception e) {
                    log.error("Couldn't set ram cache enabled for " + handle, e);
                    EditSpRamController.this.panel.setFinishedRow(row, ResultCode.ERROR);
                }
                // Null is returned only after the row has been marked ERROR in the catch block
                // above.
                return null;
            }
        };
  
        SingleAction<Response> ramHandlingModeAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.setCacheWriteHandlingMode(handle, writeHandlingMode);
                } catch (Exception e) {
                    log.error("Couldn't set ram cache handling mode for " + handle, e);
                    EditSpRamController.this.panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };
        
        // Only changed settings become requests. For example, if the user clicked only the
        // checkbox, writeHandlingMode is still null and the aggregated action holds just the
        // RAM-enabled request.
        if (ramEnabled != null)
            aggregatedAction.addActions(ramEnabledAction);
        if (writeHandlingMode != null)
            aggregatedAction.addActions(ramHandlingModeAction);
        
        return aggregatedAction;
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (EditSpRamPanel) panel;
    }

    @Override
    protected void initPanelForm() {
        panel.initForm(this.storagePools);
    }

    @Override
    protected void onHandleSet() {
        // This is the only place that fills storagePools.
        storagePools = getPrimaryObjects();
    }

    /**
     * A Boolean field is needed so that null can mean untouched. Nothing in this class sets it
     * back to null, so clicking the checkbox twice still leaves a value that will be sent.
     */
    public void setRamEnabled(boolean selected) {
        ramEnabled = selected;
        toggleSubmitEnabled(); 
    }

    /**
     * Receives the tag of the radio button that was clicked, never null when called from the
     * panel's listener.
     */
    public void setWriteHandlingMode(CacheHandlingMode writeHandlingMode) {
        this.writeHandlingMode = writeHandlingMode;
        toggleSubmitEnabled();
    }

    /**
     * Submit is enabled once either setting has been touched. For example, checking and then
     * unchecking the box leaves ramEnabled false rather than null, so submit stays enabled and
     * that value is sent.
     */
    private void toggleSubmitEnabled() {
        panel.setSubmitEnabled(writeHandlingMode != null || ramEnabled != null );
    }

}
