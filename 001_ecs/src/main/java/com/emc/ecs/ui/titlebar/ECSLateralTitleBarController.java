/*
 * Supplies the title-bar controller variant whose exit action is labelled with the translated
 * "ecs-close" text and uses the "dialog-close" icon prefix. The base controller reads both values
 * when it builds the action.
 */
package com.emc.ecs.ui.titlebar;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

public class ECSLateralTitleBarController extends ECSTitleBarController
{
    private static String exitIconPrefix = "dialog-close";
    private static String exitLabelKey = "ecs-close";

    @Inject
    public ECSLateralTitleBarController(I18Ner i18n, ECSWindowManager manager, @Core IEventBus bus)
    {
        super(i18n, manager, bus);
    }

    @Override
    protected String getExitString()
    {
        return i18n.x(exitLabelKey);
    }

    @Override
    protected String getIconPrefix()
    {
        return exitIconPrefix;
    }
}
