/*
 * Edits the rebuild, rebalance and overall network throttling of one or more protection domains.
 * When the handle is set, onHandleSet compares the three limits across the selected domains. It
 * stores each shared limit in throttlingMap, or INVALID_VALUE where the domains disagree.
 * initPanelForm hands that same map to the panel, which writes user edits back through
 * setThrottling, and each setThrottling call re-evaluates whether submit is enabled. On submit,
 * getRowAction builds one action per domain row that sends the stored values to the command
 * service and reports each row's result to the panel.
 */
package com.emc.ecs.ui.commands.pdthrottling;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.ProtectionDomain;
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
import com.emc.ecs.ui.commands.common.Util;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditPdThrottlingController extends MultiCommandController {
    /**
     * Marker for a limit whose value differs between the selected domains; convertThrottling
     * passes it through unchanged, and getRowAction sends it as null.
     */
    protected static final Integer INVALID_VALUE = -1;
    private EditPdThrottlingPanel panel;
    private Set<ProtectionDomain> domainSet;
    /**
     * Limits in command units keyed by type. A missing key means no value has been entered yet,
     * and the panel stores 0 here when its unlimited box is ticked.
     */
    private final Map<ThrottlingType, Integer> throttlingMap = Maps.newEnumMap(ThrottlingType.class);
    private static final Logger log = LoggerFactory.getLogger(EditPdThrottlingController.class);
    protected static final boolean UI_TO_COMMAND = true;

    @Inject
    public EditPdThrottlingController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    /**
     * A null value removes the entry, so clearing a field disables submit until a value is entered
     * again.
     */
    public void setThrottling(ThrottlingType throttlingType, Integer value) {
        if (value == null) {
            throttlingMap.remove(throttlingType);
        }
        else {
            throttlingMap.put(throttlingType, value);
        }
        toggleSubmitEnabled();
    }

    protected enum ThrottlingType {
        Overall,
        Rebuild,
        Rebalance;
    }

    @Override
    protected void initPanelForm() {
        panel.initForm(throttlingMap);
    }

    @Override
    protected void onHandleSet() {
        // Expects at least one selected domain, since next() on an empty set throws
        // NoSuchElementException; the first domain's three limits are the reference the others are
        // compared with.
        domainSet = getPrimaryObjects();
        Integer firstRebuildThrottling = domainSet.iterator().next().getRebuildNetworkThrottlingInKbps();
        Integer firstRebalanceThrottling = domainSet.iterator().next().getRebalanceNetworkThrottlingInKbps();
        Integer firstOverallThrottling = domainSet.iterator().next().getOverallIoNetworkThrottlingInKbps();
        boolean sameRebuild = true;
        boolean sameRebalance = true;
        boolean sameOverall = true;
        for (ProtectionDomain domain : domainSet) {
            if (!Util.equals(domain.getRebuildNetworkThrottlingInKbps(), firstRebuildThrottling)) { sameRebuild = false; }
            if (!Util.equals(domain.getRebalanceNetworkThrottlingInKbps(), firstRebalanceThrottling)) { sameRebalance = false; }
            if (!Util.equals(domain.getOverallIoNetworkThrottlingInKbps(), firstOverallThrottling)) { sameOverall = false; }

            // Stops scanning once all three limits are known to differ, because no later domain
            // can change the outcome.
            if (sameOverall == false && sameRebalance == false && sameRebuild == false) { break; }
        }
        // Example: two domains with overall limits 1024 and 2048 give Overall = INVALID_VALUE,
        // while shared rebuild limits of 512 keep Rebuild = 512. A limit that is null on every
        // domain removes the entry through setThrottling.
        if (sameOverall) {
            setThrottling(ThrottlingType.Overall, firstOverallThrottling);
        }
        else {
            setThrottling(ThrottlingType.Overall, INVALID_VALUE);
        }
        if (sameRebalance) {
            setThrottling(ThrottlingType.Rebalance, firstRebalanceThrottling);
        }
        else {
            setThrottling(ThrottlingType.Rebalance, INVALID_VALUE);
        }
        if (sameRebuild) {
            setThrottling(ThrottlingType.Rebuild, firstRebuildThrottling);
        }
        else {
            setThrottling(ThrottlingType.Rebuild, INVALID_VALUE);
        }
    }

    /**
     * Converts between the panel's MB and the command's KB; null and INVALID_VALUE pass through
     * untouched. Example: 5 becomes 5120 toward the command, and 1536 becomes 1 on the way back,
     * since integer division drops the remainder.
     */
    protected static Integer convertThrottling(boolean uiToCommand, Integer value) {
        if (value == null) {
            return null;
        }
        if (value == INVALID_VALUE) {
            return INVALID_VALUE;
        }
        if (uiToCommand) {
            return value * 1024; // In UI we use MB, in commands we use KB
        }
        else {
            return value / 1024;
        }
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        SingleAction<Response> action = new SingleAction<Response>(
                new IFutureListener<CommandResult<Response>>() {
                    // Reports each domain's result code to that domain's row in the panel.
                    @Override public void onReady(CommandResult<Response> result) {
                        panel.setFinishedRow(row, result.getResultCode());
                    } }, false) {
            @Override public FutureCommandResult<Response> execute() {
                try {
                    // Arguments go in rebuild, rebalance, overall order, and a limit left at
                    // INVALID_VALUE is sent as null.
                    return commandService.setNetCopyLimits(handle, (throttlingMap.get(ThrottlingType.Rebuild) == INVALID_VALUE) ? null : throttlingMap.get(ThrottlingType.Rebuild),
                            (throttlingMap.get(ThrottlingType.Rebalance) == INVALID_VALUE) ? null : throttlingMap.get(ThrottlingType.Rebalance),
                            (throttlingMap.get(ThrottlingType.Overall) == INVALID_VALUE) ? null : throttlingMap.get(ThrottlingType.Overall));
                    }
                catch (Exception e) {
                    // No future is returned on failure, so the listener never fires and the row
                    // has to be marked ERROR here directly.
                    log.error("Couldn't set net copy limits for domain " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                    return null;
                }
            }
        };
        return action;
    }

    @Override protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (EditPdThrottlingPanel) panel;
    }

    private void toggleSubmitEnabled() {
        // The map can hold only the three ThrottlingType keys, so a size of 3 means every limit
        // has a value; INVALID_VALUE counts as a value.
        panel.setSubmitEnabled(throttlingMap.size() == 3);
    }
}
