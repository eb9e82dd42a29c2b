/*
 * Collects rebuild and rebalance on/off choices for the selected storage pools and turns them into
 * one batch of server calls per pool row. The panel reports each checkbox value through
 * updatePolicy, which always stores the value but marks the type for sending only for user
 * changes. getRowAction then builds, for each row, an aggregate holding only the marked types.
 */
package com.emc.ecs.ui.commands.enablerebuildrebalance;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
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
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presenter for the disable/enable rebuild/rebalance option
 */
public class EnableRebuildRebalanceController extends MultiCommandController {

    public enum ThrottlingType {
        REBUILD, REBALANCE
    }

    /**
     * Desired state per type. Both start false here, so a type the panel never seeds (mixed pools)
     * stays false until the user clicks it.
     */
    protected Map<ThrottlingType, Boolean> enabledMap = Maps.newHashMap();
    /**
     * Types the user has changed. Entries are only ever added, so clicking a box back to its
     * starting value leaves the type marked and still sent.
     */
    protected Set<ThrottlingType> enableRequestsToSend = Sets.newHashSet();

    protected EnableRebuildRebalancePanel panel;
    protected Set<StoragePool> storagePoolSet;

    private static final Logger log = LoggerFactory.getLogger(EnableRebuildRebalanceController.class);

    @Inject
    public EnableRebuildRebalanceController(I18Ner i18n, @Core IEventBus bus, IDataModel model,
                                            ECSWindowManager manager, ActionManager actionManager,
                                            Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);

        enabledMap.put(ThrottlingType.REBALANCE, false);
        enabledMap.put(ThrottlingType.REBUILD, false);
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {

        // One aggregate per pool row. Its listener writes the overall result code into that row of
        // the panel once the contained actions finish.
        AggregatedAction aggregatedAction = new AggregatedAction(null, bus);
        aggregatedAction.setAggregatedActionFinishedListener(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                panel.setFinishedRow(row, result.getResultCode());
            }

            @Override
            public Executor executor() {
                return executor;
            }
        });

        // The ready callback does nothing. Row status comes from the aggregate listener or, when
        // the call throws, from the catch below.
        SingleAction<Response> rebalanceAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {

            @Override
            public void onReady(CommandResult<Response> response) {
            }
        }, true) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    // enabledMap is read when the action executes, not when it is built, so the
                    // value sent is the box state at submit time.
                    return commandService.setRebalanceMode(handle, enabledMap.get(ThrottlingType.REBALANCE));
                } catch (Exception e) {
                    // A thrown call marks the row as ERROR here and returns null instead of a
                    // future.
                    log.error("Couldn't enable/disable rebalance for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };

        SingleAction<Response> rebuildAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {

            @Override
            public void onReady(CommandResult<Response> response) {
            }
        }, true) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.setRebuildMode(handle, enabledMap.get(ThrottlingType.REBUILD));
                } catch (Exception e) {
                    log.error("Couldn't enable/disable rebuild for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };

        // Only user-changed types are added, so an untouched type is never sent. canSubmit keeps
        // submission off while neither type is marked.
        if (shouldSendRequest(ThrottlingType.REBALANCE)) {
            aggregatedAction.addActions(rebalanceAction);
        }
        if (shouldSendRequest(ThrottlingType.REBUILD)) {
            aggregatedAction.addActions(rebuildAction);
        }

        return aggregatedAction;
    }

    public void setSendThrottlingRequest(ThrottlingType throttlingType) {
        enableRequestsToSend.add(throttlingType);
    }

    protected boolean shouldSendRequest(ThrottlingType throttlingType) {
        return enableRequestsToSend.contains(throttlingType);
    }

    @Override
    protected void initPanelForm() {
        panel.initPanelForm(storagePoolSet);
    }

    @Override
    protected void onHandleSet() {
        // initPanelForm hands this set to the panel, so it has to be set before that call.
        storagePoolSet = this.<StoragePool>getPrimaryObjects();
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (EnableRebuildRebalancePanel) panel;
    }

    /**
     * Seeding from the pools passes false and only stores the value. For example, pools that all
     * have rebuild true store true but mark nothing, while a later user click adds REBUILD to the
     * send set.
     */
    public void updatePolicy(Boolean enabled, ThrottlingType throttlingType, boolean userInitiatedChange) {
        enabledMap.put(throttlingType, enabled);
        if (userInitiatedChange) {
            setSendThrottlingRequest(throttlingType);
        }
    }

    /**
     * True once the user has changed at least one type; the panel uses it to enable its submit
     * button.
     */
    public boolean canSubmit() {
        return !enableRequestsToSend.isEmpty();
    }
}
