/*
 * Dialog panel for the protection-domain activate/shutdown command, with no input fields, only a
 * total count and a title. setIsActivating passes the direction to the controller, rebinds submit
 * with a matching danger level and retitles the dialog. getObjection turns the controller's
 * showProtectionDomain into a filter that objects to domains the command would not change.
 */
package com.emc.ecs.ui.commands.togglepdenabled;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.inject.Inject;

import javax.swing.JPanel;

public class TogglePdEnabledPanel extends MultiCommandPanel<ProtectionDomain> {
    private TogglePdEnabledController controller;

    @Inject
    public TogglePdEnabledPanel(I18Ner i18n, ECSWindowManager manager, TogglePdEnabledController controller) {
        // Level2 is only the initial danger level. setIsActivating rebinds submit with Level0 for
        // activation or Level3 for shutdown.
        super(i18n, manager, "toggle-pd-enabled-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level2);
        submitButton.setEnabled(true);
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (TogglePdEnabledController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
    }

    public void setIsActivating(boolean isActivating) {
        controller.setIsActivating(isActivating);
        CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(),
                submitButton, cancelButton, isActivating ? CommonUiConfigurator.DangerousCommandLevel.Level0 :
                        CommonUiConfigurator.DangerousCommandLevel.Level3, i18n, this, commandPrefix);
        // The title follows the flag just stored in the controller.
        titleCustomizer.setTitle(controller.isActivating() ? getString("activate-title") : getString("shutdown-title"));
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    public void setTotal(int size) {
        totalLabel.setText(getString("total", size));
    }


    public Function<Handled, Boolean> getObjection() {
        return new Function<Handled, Boolean>() {
            @Override
            public @javax.annotation.Nullable
            Boolean apply(@javax.annotation.Nullable Handled input) {
                // A true result means the domain is objected to, for example an INACTIVE domain
                // while shutting down. The input is cast to ProtectionDomain.
                return !controller.showProtectionDomain((ProtectionDomain)input);
            }
        };
    }
}
