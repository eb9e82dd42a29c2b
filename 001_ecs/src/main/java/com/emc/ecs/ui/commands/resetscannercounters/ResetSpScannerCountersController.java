package com.emc.ecs.ui.commands.resetscannercounters;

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

/** Logic manipulation for the dialog used to reset counters of storage pool (fixed read / compare) */
public class ResetSpScannerCountersController extends MultiCommandController
{
    private ResetSpScannerCountersPanel panel;
    private final static Logger log = LoggerFactory.getLogger(ResetSpScannerCountersController.class);
    
    /**
     * Both flags start false, so the submit button stays disabled until at least one counter type
     * is checked. Each row's action reads the flags only when it executes, so every selected row
     * is reset with the same pair of choices.
     */
    private boolean resetFixedRead = false;
    private boolean resetCompare = false;

    @Inject
    public ResetSpScannerCountersController(I18Ner i18n, @Core IEventBus bus, IDataModel model, 
            ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService)
    {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row)
    {
        // One action is built per selected row. The row index is captured, so the result is
        // reported on the matching row of the panel.
        SingleAction<Response> resetCountersAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() 
        {
            @Override
            public void onReady(CommandResult<Response> result) 
            {
                panel.setFinishedRow(row, result.getResultCode());
            }
            
        }, false) 
        {
            @Override
            public FutureCommandResult<Response> execute() 
            {
                try
                {
                    // The two flags are passed as they stand when this row executes, not as they
                    // stood when the action was built.
                    return commandService.resetDeviceErrorCounters(handle, resetFixedRead, resetCompare);
                }
                catch (Exception e)
                {
                    // When the call throws, this row is marked as an error here, because this
                    // attempt produced no command result.
                    log.error("Could not execute reset di counters of storage pool for handle " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                    return null;
                }
            }
        };
        
        return resetCountersAction;
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel)
    {
        this.panel = (ResetSpScannerCountersPanel) panel;
    }

    @Override
    protected void initPanelForm()
    {
        // no initialization required
    }

    @Override
    protected void onHandleSet()
    {
        // no on-handle-set actions required
    }
    
    /**
     * Used by the value-changed action of the reset read error check box
     * @param reset denotes whether the check box has been checked or unchecked
     */
    public void setResetFixedRead(boolean reset)
    {
        this.resetFixedRead = reset;
        // Every checkbox change re-evaluates the submit button, so it follows the current pair of
        // flags.
        toggleOkEnabled();
    }
    
    /**
     * Used by the value-changed action of the reset compare error check box
     * @param reset denotes whether the check box has been checked or unchecked
     */
    public void setResetCompare(boolean reset)
    {
        this.resetCompare = reset;
        toggleOkEnabled();
    }
    
    /**
     * Calculates and sets whether the OK button should be enabled, 
     * according the values of the reset checkboxes
     */
    private void toggleOkEnabled()
    {
        // Submitting needs at least one counter type selected.
        panel.setSubmitEnabled(resetCompare || resetFixedRead);
    }
}
