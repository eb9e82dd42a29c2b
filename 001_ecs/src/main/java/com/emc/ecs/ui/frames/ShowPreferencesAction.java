/*
 * Toggle action that asks the window manager to show preferences. It uses the "preferences"
 * tooltip prefix and the localized "preferences" text as its name.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;

public class ShowPreferencesAction extends ToggleAction {
    private final ECSWindowManager manager;

    /**
     * Convenience form that makes an icon action.
     */
    public ShowPreferencesAction(I18Ner i18n, ECSWindowManager manager) {
        this(i18n, manager, true);
    }

    public ShowPreferencesAction(I18Ner i18n, ECSWindowManager manager, boolean isIconAction) {
        super(i18n, "preferences", null, isIconAction, false, false);
        putValue(NAME, i18n.x("preferences"));
        this.manager = manager;
    }

    @Override
    public void onActionPerformed(ActionEvent event) {
        manager.showPreferences();
    }
}
