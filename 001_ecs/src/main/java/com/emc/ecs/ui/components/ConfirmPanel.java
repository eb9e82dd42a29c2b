/*
 * Shows a yes/no confirmation dialog: a text label above an OK/Cancel footer, with its title and
 * size read from localized keys. A caller sets the message with setText and registers an
 * IConfirmCaller with setConfirmCaller. Pressing OK closes the panel through the window manager
 * and then calls confirm; Cancel, or exit, closes it and calls refuse.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ConfirmPanel extends DialogPanel {

    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    final I18Ner i18n;
    private final ECSWindowManager manager;
    private String text;
    private JLabel label;
    private ECSWindowManager.IConfirmCaller confirmCaller;

    @Inject
    public ConfirmPanel(I18Ner i18n, ECSWindowManager manager) {
        // Width and height come from localized strings parsed as integers, so a non-numeric value
        // under these keys makes construction fail with NumberFormatException.
        super(i18n, 
            i18n.x("confirm-dialog-title"),
            Integer.valueOf(i18n.x("confirm-dialog-width")),
            Integer.valueOf(i18n.x("confirm-dialog-height")));

        // Replaces the MigLayout set up by DialogPanel's constructor with one that has 2-pixel
        // insets and centered content.
        this.setLayout(new MigLayout("ins 2, c"));
        this.manager = manager;
        this.i18n = i18n;
        initPanel();
    }

    public void setText(String text) {
        this.text = text;
        label.setText(text);
    }

    private void initPanel() {
        label = new JLabel();
        GuiConfigurator.configLabels(i18n, label);

        add(label, "wrap, gaptop 5, pushy");

        // Both footer actions use confirmCaller without a check, so setConfirmCaller must be
        // called before either button can be pressed.
        CommonUiConfigurator.addFooter(this, okButton, cancelButton, i18n, new ToggleAction(i18n,
            null, 
            "button", false, true, false) {
        
            @Override
            public void onActionPerformed(ActionEvent e) {
                // The panel is disposed before the caller is notified, so the callback runs with
                // the dialog already closed.
                manager.dispose(ConfirmPanel.this);
                confirmCaller.confirm();
            }
        },
            /**
             * Cancel
             */
            new ToggleAction(i18n,
                null, 
                "button", false, true, false) {
            
                @Override
                public void onActionPerformed(ActionEvent e) {
                    manager.dispose(ConfirmPanel.this);
                    confirmCaller.refuse();
                }
            });
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void exit() {
        // Routing exit through the Cancel button runs the same action as a click, so closing the
        // dialog this way also disposes it and calls refuse.
        this.cancelButton.doClick();
    }

    public void setConfirmCaller(ECSWindowManager.IConfirmCaller confirmCaller) {
        this.confirmCaller = confirmCaller;
    }
}
