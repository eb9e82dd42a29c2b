/*
 * Icon toggle action that, when performed, asks the window manager to show the dashboard. It then
 * disposes the panel a subclass supplies through getPanel.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutorService;

public abstract class ShowDashboardAction extends ToggleAction {
    private final ECSWindowManager manager;
    private final ExecutorService executor;

    public ShowDashboardAction(I18Ner i18n, ExecutorService executor, ECSWindowManager manager, String tooltipPrefix, String iconPrefix) {
        super(i18n, tooltipPrefix, iconPrefix, true, false, false);
        this.manager = manager;
        this.executor = executor;
    }

    @Override
    public void onActionPerformed(ActionEvent event) {
        // Both calls run on the executor rather than inline in the handler, in this order: the
        // dashboard is shown first, then the current panel is disposed.
        executor.execute( new Runnable() {
            @Override
            public void run() {
                manager.showDashboard();
                manager.dispose(ShowDashboardAction.this.getPanel());
            }
        });
    }

    public abstract ECSPanel getPanel();

}
