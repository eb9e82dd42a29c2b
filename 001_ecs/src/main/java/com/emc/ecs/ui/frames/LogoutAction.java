/*
 * Toggle action that asks the window manager to log out. It has no tooltip or action prefix, and
 * its display name is the localized "logout" text.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;

public class LogoutAction extends ToggleAction {
    private final ECSWindowManager manager;
    private final StructuralDataModel model;

    public LogoutAction(I18Ner i18n, ECSWindowManager manager, StructuralDataModel model, boolean isIconAction) {
        super(i18n, null, null, isIconAction, false, false);
        this.manager = manager;
        this.model = model;
        putValue(NAME, i18n.x("logout"));
    }

    /**
     * Convenience form that makes an icon action.
     */
    public LogoutAction(I18Ner i18n, ECSWindowManager manager, StructuralDataModel model) {
        this(i18n, manager, model, true);
    }

    @Override
    public void onActionPerformed(ActionEvent event) {
        manager.logout();
    }

}
