/*
 * Toggle action that, when performed, asks the window manager to dispose a panel. Subclasses
 * supply that panel through getPanel, which is called anew on each action.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;

public abstract class ExitAction extends ToggleAction {
    private final ECSWindowManager manager;

    public ExitAction(I18Ner i18n, ECSWindowManager manager, String toolTipPrefix, String actionPrefix, boolean iconAction, boolean colorAction) {
        super(i18n,  toolTipPrefix, actionPrefix, iconAction, colorAction, false);
        this.manager = manager;
    }

    @Override
    public void onActionPerformed(ActionEvent event) {
        ECSPanel panel = getPanel();
        manager.dispose(panel);
    }

    public abstract ECSPanel getPanel();
}
