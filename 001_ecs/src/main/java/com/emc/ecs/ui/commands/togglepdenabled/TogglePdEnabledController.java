/*
 * Runs activation or shutdown of protection domains, one action per selected row, with the
 * direction held in the isActivating flag that the panel sets. showProtectionDomain decides which
 * domains fit the chosen direction. getRowAction's action calls activateProtectionDomain or
 * shutdownProtectionDomain for each row and reports the result code to the panel.
 */
package com.emc.ecs.ui.commands.togglepdenabled;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ProtectionDomainState;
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

public class TogglePdEnabledController extends MultiCommandController {
    private TogglePdEnabledPanel panel;
    private Set<ProtectionDomain> domains;
    private static final Logger log = LoggerFactory.getLogger(TogglePdEnabledController.class);
    /**
     * Direction of the command: true activates and false shuts down. Both showProtectionDomain and
     * each row action read it, the latter when it executes.
     */
    private boolean isActivating;

    @Inject
    public TogglePdEnabledController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected void initPanelForm() {
        // Shows how many objects the command will act on.
        panel.setTotal(objects.size());
    }

    @Override
    protected void onHandleSet() {
        // Nothing to do
    }

    /**
     * A domain is offered only if the command would change it. Active or active-pending domains
     * are offered only for shutdown, inactive or inactive-pending ones only for activation, and
     * any other state in both directions. For example, while activating, an ACTIVE domain returns
     * false.
     */
    public boolean showProtectionDomain(ProtectionDomain domain){
        ProtectionDomainState state = domain.getProtectionDomainState();
        switch (state) {
            case PROTECTION_DOMAIN_ACTIVE_PENDING:
            case PROTECTION_DOMAIN_ACTIVE:
                return !isActivating;
            case PROTECTION_DOMAIN_INACTIVE:
            case PROTECTION_DOMAIN_INACTIVE_PENDING:
                return isActivating;
            default:
                return true;
        }
    }

    public boolean isActivating() {
        return isActivating;
    }

    @Override
    protected ECSAction getRowAction(final Handle handle, final int row) {
        SingleAction<Response> action = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                panel.setFinishedRow(row, result.getResultCode());
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    // The flag is read at execution time, so the direction in force when the
                    // command runs decides which call is made.
                    if(isActivating){
                        return commandService.activateProtectionDomain(handle);
                    }
                    return commandService.shutdownProtectionDomain(handle, false);
                } catch (Exception e) {
                    // On failure the row is marked ERROR here and null is returned in place of a
                    // future.
                    log.error("Couldn't set protection domain state for " + handle, e);
                    panel.setFinishedRow(row, ResultCode.ERROR);
                }
                return null;
            }
        };
        return action;
    }


    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (TogglePdEnabledPanel) panel;
    }

    public void setIsActivating(boolean isActivating) {
        this.isActivating = isActivating;
    }



}
