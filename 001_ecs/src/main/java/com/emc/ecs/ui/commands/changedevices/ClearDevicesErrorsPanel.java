/*
 * Concrete change-devices panel for clearing device errors, titled from the
 * change-devs-dialog-clear-title string and bound to its own controller.
 */
package com.emc.ecs.ui.commands.changedevices;

import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

public class ClearDevicesErrorsPanel extends ChangeDevicesPanel {

    @Inject
    public ClearDevicesErrorsPanel(I18Ner i18n, ECSWindowManager manager, ClearDevicesErrorsController controller) {
        super(i18n, manager, i18n.x("change-devs-dialog-clear-title"), controller);
    }
}
