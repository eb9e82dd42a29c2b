/*
 * Reuses the change-devices panel for activation by passing it the activate title and the injected
 * activation controller.
 */
package com.emc.ecs.ui.commands.changedevices;

import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

public class ActivateDevicesPanel extends ChangeDevicesPanel {

    @Inject
    public ActivateDevicesPanel(I18Ner i18n, ECSWindowManager wm,
            ActivateDevicesController devicesController) {
        super(i18n, wm, i18n.x("change-devs-dialog-activate-title"), devicesController);
    }
}
