/*
 * Holds the actions a title-bar panel shows and links that panel to the event bus. The controller
 * subscribes itself to the bus on construction, the panel registers itself through setPanel, and
 * the panel unsubscribes the controller on shutdown. Setting the main panel builds the exit
 * action, so getExitAction returns null until then; subclasses only choose its label and icon
 * prefix.
 */
package com.emc.ecs.ui.titlebar;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.util.i18n.I18Ner;

public abstract class ECSTitleBarController
{
    protected ECSTitleBarPanel panel;
    protected ECSPanel mainPanel;

    protected ExitAction exitAction;
    /**
     * ECSTitleBarPanel's setters write these directly; a null value means the panel shows no such
     * button.
     */
    protected ToggleAction minimizeAction, maximizeAction;

    final protected IEventBus bus;
    final protected I18Ner i18n;
    final protected ECSWindowManager manager;

    public ECSTitleBarController(I18Ner i18n, ECSWindowManager manager, @Core IEventBus bus)
    {
        this.bus = bus;
        this.i18n = i18n;
        this.manager = manager;

        bus.subscribe(this);
    }

    public void setPanel(ECSTitleBarPanel panel)
    {
        this.panel = panel;
    }

    public void setMainPanel(ECSPanel mainPanel) {
        this.mainPanel = mainPanel;
        this.exitAction = createExitAction();
    }

    abstract protected String getExitString();

    private ExitAction createExitAction() {
        ExitAction action = new ExitAction(i18n, manager, getExitString(), getIconPrefix(), true, false) {
            @Override
            public ECSPanel getPanel() {
                // The field is read at call time, so the action reports whichever main panel is
                // current.
                return ECSTitleBarController.this.mainPanel;
            }
        };

        return action;
    }

    abstract protected String getIconPrefix();

    public ExitAction getExitAction() {
        return exitAction;
    }

    public ToggleAction getMinimizeAction() {
        return minimizeAction;
    }

    protected void post (IBound.TextBinding textBinding) {
        if (panel == null) {
            return;
        }
        panel.set(textBinding);
    }

    public ToggleAction getMaximizeAction() {
        return maximizeAction;
    }
}
