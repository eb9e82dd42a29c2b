/*
 * Builds the main window title bar: a translated title label followed by optional minimize and
 * maximize toggles and an exit toggle. Each button takes its action from the controller injected
 * under the MainTitle binding.
 */
package com.emc.ecs.ui.titlebar;

import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.module.MainTitle;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

public class ECSMainTitleBarPanel extends ECSTitleBarPanel
{
    @Inject
    public ECSMainTitleBarPanel(I18Ner i18n, @MainTitle ECSTitleBarController controller) {
        super(i18n, controller);
    }

    @Override
    protected void createContent() {
        add(componentBox.createLabel(i18n.x("main-title"), null, false, ECSPanelProperty.TitleBarLabel, ECSPanelProperty.TitleBar, i18n.getColor("ecs-fg-color")));
        if (controller.getMinimizeAction() != null) {
            add(new ToggleIconButton(i18n, controller.getMinimizeAction()), "gapafter 6");
        }
        if (controller.getMaximizeAction() != null) {
            add(new ToggleIconButton(i18n, controller.getMaximizeAction()), "gapafter 6");
        }
        // The exit button is always added and gets a trailing gap of 3, against 6 for the optional
        // buttons.
        add(new ToggleIconButton(i18n, controller.getExitAction()), "gapafter 3");
    }
}
