/*
 * Drives the change-password dialog. It owns the submit and close actions that the panel wires
 * into its footer, it reacts to every edit of the two password fields, and it runs the password
 * change. The panel hands itself over through setPanel and the old password through
 * setOldPassword. Both must be set before the actions or inputChanged run, since each of them
 * reads the panel and submit sends the old password. On submit the inputs are locked, a single
 * action asks the command service to replace the old password with the new one, and the result
 * code decides between showing an error on the reopened form and confirming and closing the
 * dialog.
 */
package com.emc.ecs.ui.login;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordController {

    private ChangePasswordPanel panel;

    private ExitAction exitAction;
    private ToggleAction submitAction;
    private final I18Ner i18n;
    private final IEventBus bus;
    private final ECSWindowManager manager;
    private final ActionManager actionManager;
    private final Executor executor;
    private final CommandService commandService;

    /**
     * The previous password, passed in through the panel and sent along with the new one to the
     * command service.
     */
    private char[] oldPassword;

    private static final Logger log = LoggerFactory.getLogger(ChangePasswordController.class);

    private enum PasswordCompare {
        IDENTICAL,
        PARTIAL,
        DIFFERENT
    };

    @Inject
    public ChangePasswordController(I18Ner i18n, @Core IEventBus bus, ECSWindowManager manager, ActionManager actionManager, Executor executor, CommandService commandService) {
        this.i18n = i18n;
        this.bus = bus;
        this.manager = manager;
        this.actionManager = actionManager;
        this.executor = executor;
        this.commandService = commandService;

        // Both actions are built here, before any panel exists, so that the panel constructor can
        // fetch them through the getters. Their bodies read the panel field only when they fire.
        exitAction = createExitAction();
        submitAction = createSubmitAction();
    }

    private ToggleAction createSubmitAction() {
        ToggleAction submitAction = new ToggleAction(i18n, null, "button", false, true, false) {
            @Override
            public void onActionPerformed(ActionEvent event) {

                // Locks the fields and both buttons while the request is running; only a failure
                // result turns them back on.
                panel.enableInput(false);

                SingleAction<Response> setPasswordAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {

                    @Override
                    public void onReady(CommandResult<Response> result) {
                        setResult(result.getResultCode());
                    }
                }, false) {

                    @Override
                    public FutureCommandResult<Response> execute() {
                        try {
                            // An exception from the command service is logged, and null is handed
                            // back to the action instead of a pending result.
                            return commandService.setPassword(oldPassword, panel.getPassword().getPassword());
                        }
                        catch (Exception e) {
                            log.error("Error setting password ", e);
                        }
                        return null;

                    }
                };

                actionManager.enqueueAndRunActions(setPasswordAction);
            }
        };

        return submitAction;
    }

    private void setResult(ResultCode resultCode) {
        if (resultCode != ResultCode.SUCCESS) {
            panel.enableInput(true);
            panel.showError(i18n.x(resultCode));
        }
        else {
            panel.setFinishedSuccesfully(true);
            // The finished flag is set before dispose. If the panel's shutdown runs afterwards, it
            // then treats this as a completed change and does not refuse the confirm caller.
            panel.getConfirmCaller().confirm(panel.getPassword().getPassword());
            this.manager.dispose(panel);
        }

    }

    private ExitAction createExitAction() {
        final String tooltip = "close-tooltip";
        final String name = "button";
        boolean hasLargerFont = false;
        boolean flipIcon = true;
        ExitAction action = new ExitAction(i18n, manager, tooltip, name, hasLargerFont, flipIcon) {
            @Override
            public ECSPanel getPanel() {
                // Returns the panel field at the moment the close action fires, so it follows the
                // panel set after construction.
                return panel;
            }
        };

        return action;

    }

    public void inputChanged() {
        char[] firstPassword = panel.getPassword().getPassword();
        char[] secondPassword = panel.getPassword2().getPassword();
        PasswordCompare compare = comparePasswords(firstPassword, secondPassword);
        boolean submitButtonState = false;
        boolean showMismatch = false;

        // Submit is enabled only for a non-empty, fully matching pair. Two empty fields compare as
        // IDENTICAL but still leave it off.
        if (firstPassword.length > 0 && compare == PasswordCompare.IDENTICAL) {
            submitButtonState = true;
        }
        // show error only if the confirmation field is not empty and it is incompatible with the first pw field
        else if (compare == PasswordCompare.DIFFERENT) {
            showMismatch = true;
        }

        panel.getSubmitButton().setEnabled(submitButtonState);
        // Every edit also hides an earlier server error, so the message shown by showError lasts
        // until the user types.
        panel.getMismatchIcon().setVisible(showMismatch);
        panel.getErrorLabel().setVisible(false);
        panel.getErrorIconLabel().setVisible(false);
    }

    /**
     * We allow the second password field to be empty or partially matching but still need to inform the user he should
     * not send the form since these 2 field does not match
     */
    private PasswordCompare comparePasswords(char[] password, char[] confirm) {
        String firstPassword = String.valueOf(password);
        String secondPassword = String.valueOf(confirm);

        // The cases are checked in order. With the password "secret", a confirmation of "secret"
        // is IDENTICAL, "sec" or an empty one is PARTIAL, and "sex" is DIFFERENT. DIFFERENT is the
        // only result that shows the mismatch icon.
        if (firstPassword.equals(secondPassword)) {
            return PasswordCompare.IDENTICAL;
        }

        if (firstPassword.startsWith(secondPassword) || secondPassword.length() == 0) {
            return PasswordCompare.PARTIAL;
        }

        return PasswordCompare.DIFFERENT;
    }

    public ToggleAction getSubmitAction() {
        return submitAction;
    }

    public ToggleAction getExitAction() {
        return exitAction;
    }

    public void setPanel(ChangePasswordPanel panel) {
        this.panel = panel;
    }

    public void setOldPassword(char[] oldPassword) {
        this.oldPassword = oldPassword;
    }

}
