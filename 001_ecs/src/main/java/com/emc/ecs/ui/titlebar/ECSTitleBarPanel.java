/*
 * Base for title-bar panels that pair with an ECSTitleBarController, which the constructor links
 * back to this panel. Any setMinimizeAction or setMaximizeAction calls must come before
 * setMainPanel. That method first has the controller build its exit action, then runs
 * createContent once, which reads all three actions. Text updates go through the shared
 * ComponentBox, keyed by ECSPanelProperty.
 */
package com.emc.ecs.ui.titlebar;

import com.emc.ecs.ui.components.ComponentBox;
import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ECSTitleBarPanel extends JPanel implements ECSPanel
{
    protected final I18Ner i18n;
    protected final ComponentBox<ECSPanelProperty> componentBox;
    protected final ECSTitleBarController controller;
    protected String title;
    protected ECSPanel mainPanel;

    public ECSTitleBarPanel(I18Ner i18n, ECSTitleBarController controller) {
        // Left and right insets of 5 and fixed 5-pixel gaps at both ends; the push gap separates
        // the first column from the next.
        super(new MigLayout("insets 0 5 0 5", "5![]push[]5!"));

        this.controller = controller;
        controller.setPanel(this);

        this.i18n = i18n;
        componentBox = new ComponentBox<>(i18n.getColor("ecs-fg-color"), i18n, (MigLayout) getLayout());
        setBackground(i18n.getColor("ecs-panel-bg-color"));
    }

    abstract protected void createContent();

    public void setMainPanel(ECSPanel mainPanel) {
        // This must run before createContent so the exit button already has an action.
        controller.setMainPanel(mainPanel);
        this.mainPanel = mainPanel;
        createContent();
    }

    public void setTitle(String title) {
        this.title = title;
        set(new IBound.TextBinding<>(ECSPanelProperty.TitleBarLabel, title));
    }

    public void setMinimizeAction(ToggleAction minimizeAction) {
        controller.minimizeAction = minimizeAction;
    }

    public void setMaximizeAction(ToggleAction maximizeAction) {
        controller.maximizeAction = maximizeAction;
    }

    public void set(IBound.TextBinding... textBindings) {
        componentBox.set(textBindings);
    }

    @Override
    public void shutdown() {
        controller.bus.unsubscribe(controller);
    }
}
