/*
 * Runs the dialog that creates a protection domain. The panel pushes each edit of the name field
 * into setName. Submit wraps commandService.createProtectionDomain(name) in a SingleAction and
 * queues it on the ActionManager. The listener hands the result code back to the panel. The form
 * and handle hooks are empty because nothing is preloaded from the model.
 */
package com.emc.ecs.ui.commands.adddomain;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddFdResponse;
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

public class AddDomainController extends CommandController {

    private AddDomainPanel addDomainPanel;
    /**
     * Latest text from the panel's name field; it stays null if no text change has reached
     * setName, and it is sent as-is.
     */
    private String name;
    private static final Logger log = LoggerFactory.getLogger(AddDomainController.class);

    @Inject
    public AddDomainController(I18Ner i18n,
                               @Core IEventBus bus,
                               IDataModel model,
                               ECSWindowManager manager,
                               ActionManager actionManager,
                               Executor executor,
                               CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);

    }

    @Override
    protected void initPanelForm() {
    }

    @Override
    protected void onHandleSet() {
    }

    @Override
    protected void onSubmitActionPerformed() {
        SingleAction<AddFdResponse> addDomainAction = new SingleAction<AddFdResponse>(new IFutureListener<CommandResult<AddFdResponse>>() {
            @Override
            public void onReady(CommandResult<AddFdResponse> result) {
                addDomainPanel.setFinished(result.getResultCode());
            }
        }, false) {
            @Override
            public FutureCommandResult<AddFdResponse> execute() {
                try {
                    // Uses the name as it stands when the action executes, not when submit was
                    // pressed.
                    return commandService.createProtectionDomain(name);
                } catch (Exception e) {
                    log.error("Couldn't create protection domain", e);
                    // If the call throws, the panel is told of the failure here with
                    // ResultCode.ERROR, and null is returned in place of a future.
                    addDomainPanel.setFinished(ResultCode.ERROR);
                    return null;
                }

            }
        };
        // Goes through the ActionManager queue rather than running the action directly.
        actionManager.enqueueAndRunActions(addDomainAction);
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.addDomainPanel = (AddDomainPanel) panel;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the handle the base controller holds.
     */
    protected Handle getParent() {
        return this.handle;
    }
}
