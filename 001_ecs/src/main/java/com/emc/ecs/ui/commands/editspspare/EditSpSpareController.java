/*
 * Edits the spare percentage of one or more storage pools. onHandleSet reads the pools' current
 * percentages. If they all match, that value becomes the pending one; otherwise the pending value
 * becomes INVALID_VALUE, which initPanelForm passes on so the panel shows an empty field. The
 * panel reports every text edit through setSparePercent, which range-checks the value, shows or
 * hides the warning and recomputes whether submit is enabled. getRowAction builds one request per
 * selected row that sends the pending percentage and reports its result to that row.
 */
package com.emc.ecs.ui.commands.editspspare;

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

public class EditSpSpareController extends MultiCommandController {

    /**
     * Stands for "no common or no entered value". Because it lies outside 0 to 100, it also raises
     * the warning and blocks submit.
     */
    protected static final Integer INVALID_VALUE = -1;
    private EditSpSparePanel panel;
    private static final Logger log = LoggerFactory.getLogger(EditSpSpareController.class);
    /**
     * The pending percentage, sent by every row action at execute time.
     */
    private Integer changedPercent;
    private boolean percentWarning = false;
    private Set<StoragePool> storagePools;

    @Inject
    public EditSpSpareController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        SingleAction<Response> setSpareAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                    // The row status comes from the request's own result; a request that throws
                    // sets ERROR instead.
                    panel.setFinishedRow(row, result.getResultCode());     
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.modifySparePolicy(handle, changedPercent);
                } catch (Exception e) {
                    log.error("Couldn't change spare percent for storage pool " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }            
        };
        return setSpareAction;
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (EditSpSparePanel) panel;
    }

    @Override
    protected void initPanelForm() {
        panel.initForm(changedPercent);
    }

    @Override
    protected void onHandleSet() {
        storagePools = getPrimaryObjects();
        // The set must not be empty. Every pool is compared with the first pool, and the loop does
        // not stop early.
        int firstSpare = storagePools.iterator().next().getSparePercentage();
        boolean same = true;
        for (StoragePool storagePool : storagePools) {
            if (storagePool.getSparePercentage() != firstSpare)
                same = false;
        }
        // For example, percentages 10, 10 and 10 give a pending value of 10. This value is
        // assigned directly, so no warning or submit update happens here. Percentages 10, 10 and
        // 20 take the else branch instead.
        if (same) {
            changedPercent = firstSpare;
        } else  {
            // This goes through setSparePercent so that the warning icon is shown and submit is
            // disabled, which requires the panel to be set already.
            setSparePercent(INVALID_VALUE);
            
        }
    }

    protected void setSparePercent(Integer percent) {
        this.changedPercent = percent;
        // Values from 0 to 100 are accepted. For example, 101 and INVALID_VALUE (-1) both set the
        // warning.
        percentWarning = percent > 100 || percent < 0;
        panel.toggleSpareWarning(percentWarning);
        toggleSubmitEnabled();
    }

    private void toggleSubmitEnabled() {
        // Submit requires the value to be in range and at least one object counted by
        // getObjectChangedCount.
        panel.setSubmitEnabled(!percentWarning && getObjectChangedCount() > 0);
    }  
}
