/*
 * Toggle action that asks the window manager to show the about view. It uses the "about" tooltip
 * prefix and the localized "about" text as its name.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;

public class ShowAboutAction extends ToggleAction {
    private final ECSWindowManager manager;

    /**
     * Convenience form that makes an icon action.
     */
    public ShowAboutAction(I18Ner i18n, ECSWindowManager manager) {
        this(i18n, manager, true);
    }

    public ShowAboutAction(I18Ner i18n, ECSWindowManager manager, boolean isIconAction) {
        super(i18n, "about", null, isIconAction, false, false);
        putValue(NAME, i18n.x("about"));
        this.manager = manager;
    }

    @Override
    public void onActionPerformed(ActionEvent event) {
        manager.showAbout();
    }
}
