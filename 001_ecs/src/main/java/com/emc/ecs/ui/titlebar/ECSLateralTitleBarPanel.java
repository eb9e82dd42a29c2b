/*
 * Builds a transparent title bar with a translated title label that stretches across the free
 * width, then an optional minimize toggle and an exit toggle. Both buttons take their actions from
 * the controller injected under the LateralTitle binding.
 */
package com.emc.ecs.ui.titlebar;

import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.module.LateralTitle;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

public class ECSLateralTitleBarPanel extends ECSTitleBarPanel
{
    @Inject
    public ECSLateralTitleBarPanel(I18Ner i18n, @LateralTitle ECSTitleBarController controller) {
        super(i18n, controller);
        setOpaque(false);
    }

    @Override
    protected void createContent() {
        add(componentBox.createLabel(i18n.x("login-title-name"), null, false, ECSPanelProperty.TitleBarLabel, ECSPanelProperty.TitleBar, i18n.getColor("ecs-fg-color"), i18n.getFont("dialog-title-font")) ,"growx");
        // The minimize action is only present if setMinimizeAction ran before setMainPanel,
        // because the content is built once at that point.
        if (controller.getMinimizeAction() != null) {
            add(new ToggleIconButton(i18n, controller.getMinimizeAction()));
        }
        add(new ToggleIconButton(i18n, controller.getExitAction()));
    }

    @Override
    public void set(IBound.TextBinding... textBindings) {
        componentBox.set(textBindings);
    }

    @Override
    public void shutdown() {
        controller.bus.unsubscribe(controller);
    }
}
