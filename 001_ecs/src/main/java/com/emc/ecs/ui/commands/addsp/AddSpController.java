/*
 * Collects the settings for a new storage pool through setters that the panel calls, and on submit
 * sends one create-storage-pool command for the protection domain whose handle was set.
 * onHandleSet resolves that handle into the ProtectionDomain that initPanelForm later shows as the
 * domain title. The command runs inside a single action queued on the action manager. Its result
 * code, or ERROR when the call throws, goes back to the panel through setFinished.
 */
package com.emc.ecs.ui.commands.addsp;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddStoragePoolResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSpController extends CommandController {
    private AddSpPanel panel;
    /**
     * Stays null until the panel's name-field listener calls setName, which is bound only after
     * the panel's setDomain has run.
     */
    private String name;
    /**
     * Starts as true so that it matches the checkbox the panel selects by default, because that
     * default selection doesn't reach setRamCacheEnabled.
     */
    private boolean ramCacheEnabled = true;
    /**
     * Starts as CACHED to match the radio button the panel preselects; it changes only when a
     * radio button is clicked.
     */
    private CacheHandlingMode cacheHandlingMode = CacheHandlingMode.CACHED;
    private ProtectionDomain domain;

    private final static Logger log = LoggerFactory.getLogger(AddSpController.class);

    @Inject
    public AddSpController(I18Ner i18n, @Core IEventBus bus, IDataModel dataModel,
            ECSWindowManager wm,
            ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, dataModel, wm, actionManager, executor, commandService);
    }

    @Override
    protected void onSubmitActionPerformed() {
        final SingleAction<AddStoragePoolResponse> addSpAction = new SingleAction<AddStoragePoolResponse>(
                new IFutureListener<CommandResult<AddStoragePoolResponse>>() {
                    @Override
                    public void onReady(CommandResult<AddStoragePoolResponse> commandData) {
                        panel.setFinished(commandData.getResultCode());
                    }
                }, false) {
            @Override
            public FutureCommandResult<AddStoragePoolResponse> execute() {
                try {
                    // The handle is the protection domain's handle, and the name and cache
                    // settings hold whatever the panel's listeners last pushed.
                    return commandService.createStoragePool(handle, name, ramCacheEnabled,
                            cacheHandlingMode);
                } catch (Exception e) {
                    // When the command can't be sent, no CommandResult reaches onReady, so the
                    // panel is marked finished with ERROR here and null is returned.
                    log.error("Couldn't add storage pool", e);
                    panel.setFinished(ResultCode.ERROR);
                    return null;
                }
            }
        };

        actionManager.enqueueAndRunActions(addSpAction);
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (AddSpPanel) panel;
    }

    @Override
    protected void initPanelForm() {
        panel.setDomainTitle(NameHelper.getPdName(domain, NameHelper.NameProperty.Virtual));
    }

    @Override
    protected void onHandleSet() {
        // The cast assumes the handle refers to a ProtectionDomain; any other object type throws
        // ClassCastException.
        domain = (ProtectionDomain) model.getObject(handle);
    }

    public void setRamCacheEnabled(boolean ramCacheEnabled) {
        this.ramCacheEnabled = ramCacheEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Called by the panel's radio-button listener with the CacheHandlingMode tag of the clicked
     * button.
     */
    public void setWriteHandlingMode(CacheHandlingMode cacheHandlingMode) {
        this.cacheHandlingMode = cacheHandlingMode;
    }
}
