/*
 * Builds the change-password dialog: an explanation line, new and confirm password fields, a
 * mismatch icon, a hidden error area, and a footer whose submit and cancel buttons run the
 * controller's actions. Each field edit goes to the controller, which sets the submit button and
 * the mismatch and error indicators through this panel's getters, and calls showError after a
 * failed submit. The panel registers itself with the controller during construction. The confirm
 * caller set by its creator receives the new password on success, or refuse when the dialog shuts
 * down without one. Once the panel sits in a root pane, Enter presses submit and Escape presses
 * cancel.
 */
package com.emc.ecs.ui.login;

import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.InputFieldFactory;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ChangePasswordPanel extends DialogPanel {

    private JPasswordField password;
    private JPasswordField password2;

    private final ChangePasswordController controller;
    private LoginController.ConfirmChangePassword confirmCaller;
    private final JButton submitButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JTextArea errorLabel;
    private final JLabel errorIconLabel;
    private final JLabel mismatchIcon;
    private boolean finishedSuccesfully = false;

    @Inject
    public ChangePasswordPanel(final I18Ner i18n, ChangePasswordController controller) {
        super(i18n, i18n.x("reset-dialog-title"), 320, 300);
        this.controller = controller;

        // Two columns with a fixed 10-pixel gap, and rows separated by fixed gaps of 10, 10 and 20
        // pixels. The explanation text spans every column.
        setLayout(new MigLayout("insets 0", "[]10![]", "[]10![]10![]20![]"));
        setBackground(i18n.getColor("dialog-background"));

        final JLabel explanationText = new JLabel(i18n.x("reset-password-text"));
        explanationText.setForeground(i18n.getColor("dialog-font-and-field"));
        add(explanationText, "gapleft 10!, gaptop 10!,gapbottom 15!, wrap, span");

        // The first field ends its row. The second leaves its row open, so the mismatch icon added
        // next sits beside the confirmation field.
        password = createPasswordField("reset-dialog-new-password", true);
        password2 = createPasswordField("reset-dialog-confirm-password", false);

        mismatchIcon = new JLabel("");
        mismatchIcon.setIcon(i18n.getIcon("reset-dialog-password-mismatch-icon"));
        mismatchIcon.setVisible(false);
        mismatchIcon.setToolTipText(i18n.x("reset-dialog-password-mismatch"));
        add(mismatchIcon, "wrap");

        errorLabel = new JTextArea();
        errorLabel.setMinimumSize(new Dimension(getMaxInnerWidth(), 60));
        GuiConfigurator.configTextAreas(i18n, 21, 2, errorLabel);
        errorLabel.setForeground(i18n.getColor("dialog-font-and-field"));

        errorIconLabel = new JLabel(i18n.getIcon("login_error"));
        errorIconLabel.setVisible(false);
        errorLabel.setVisible(false);

        // The error icon and the text share one row through split 2, with the icon aligned to the
        // top of the possibly multi-line text.
        add(errorIconLabel, "gapleft 10!, span, split 2, top");
        add(errorLabel, "gapleft 5!, wrap");

        JPanel footerPanel = CommonUiConfigurator.addStatefulFooter(i18n, null, null, null, this, submitButton, cancelButton, controller.getSubmitAction(), controller.getExitAction(), true, null, CommonUiConfigurator.DangerousCommandLevel.Level0, null);
        footerPanel.setBackground(i18n.getColor("dialog-background"));

        // Submit starts disabled because both fields are empty; from here on, the controller's
        // inputChanged sets its state.
        submitButton.setEnabled(false);
        // Must run before any field edit or action fires, since the controller dereferences this
        // panel in each of them.
        controller.setPanel(this);

        final ChangePasswordPanel panel = this;

        addHierarchyListener(new HierarchyListener() {

            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Runs on every hierarchy change. Once a root pane exists, the same Enter and
                // Escape bindings are put again, replacing the earlier entries under the same
                // keys.
                if (panel != null) {
                    if (panel.getRootPane() != null) {

                        panel.getRootPane().setDefaultButton(submitButton);

                        panel.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
                        panel.getRootPane().getActionMap().put("ESC", new AbstractAction() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Escape goes through the cancel button, so it does nothing while
                                // enableInput(false) keeps that button disabled.
                                cancelButton.doClick();
                            }
                        });

                    }
                }

            }
        });

    }

    private JPasswordField createPasswordField(String label, boolean wrap) {
        final JLabel passwordLabel = new JLabel(i18n.x(label));
        passwordLabel.setFont(i18n.getFont("login-font"));
        passwordLabel.setForeground(i18n.getColor("dialog-font-and-field"));

        passwordLabel.addPropertyChangeListener("enabled", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                passwordLabel.setForeground(((Boolean) evt.getNewValue()) ? i18n.getColor("dialog-font-and-field") : i18n.getColor("dialog-font-and-field-disabled"));

            }
        });

        final JPanel wrapper = InputFieldFactory.createPasswordFieldWithBackground(12, i18n.getColor("dialog-font-and-field"), i18n.getColor("reg-font"), i18n.getColor("dialog-font-and-field-disabled"), i18n.getColor("reg-font-disabled"), i18n.getColor("input-field-border"));
        // The factory returns a wrapper panel whose first child is the actual password field; the
        // cast depends on that order.
        JPasswordField password = ((JPasswordField) wrapper.getComponent(0));
        password.getDocument().addDocumentListener(createDocListener());

        add(passwordLabel, "gapleft 10!");
        add(wrapper, "gapleft 10!" + (wrap ? ", wrap" : ""));
        return password;
    }

    /**
     * Any insert, removal or attribute change in either field makes the controller re-evaluate the
     * pair.
     */
    private DocumentListener createDocListener() {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                controller.inputChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                controller.inputChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                controller.inputChanged();
            }
        };
    }

    public JPasswordField getPassword() {
        return password;
    }

    public JPasswordField getPassword2() {
        return password2;
    }

    @Override
    public void exit() {
        // Closing from the base class goes through the controller's close action, with a synthetic
        // event (id 0, empty command).
        controller.getExitAction().actionPerformed(new ActionEvent(this, 0, ""));
    }

    @Override
    public void shutdown() {
        // Unless a submit succeeded, the confirm caller is refused; setConfirmCaller must have
        // been called before shutdown runs.
        if (!finishedSuccesfully) {
            confirmCaller.refuse();
        }
    }

    /**
     * Locks the form during a submit and unlocks it after a failure; the field labels are not
     * touched.
     */
    public void enableInput(boolean enable) {
        submitButton.setEnabled(enable);
        cancelButton.setEnabled(enable);

        password.setEnabled(enable);
        password2.setEnabled(enable);

    }

    public void showError(final String error) {

        // Deferred to the Swing event thread, so the text and visibility change there whichever
        // thread reports the result.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                errorLabel.setText(error);
                errorLabel.setVisible(true);
                errorIconLabel.setVisible(true);
            }
        });

    }

    public void setOldPassword(char[] oldPassword) {
        controller.setOldPassword(oldPassword);
    }

    public void setConfirmCaller(LoginController.ConfirmChangePassword confirmCaller) {
        this.confirmCaller = confirmCaller;
    }

    public LoginController.ConfirmChangePassword getConfirmCaller() {
        return confirmCaller;
    }

    public JButton getSubmitButton() {
        return submitButton;
    }

    public JTextArea getErrorLabel() {
        return errorLabel;
    }

    public JLabel getMismatchIcon() {
        return mismatchIcon;
    }

    public void setFinishedSuccesfully(boolean finishedSuccesfully) {
        this.finishedSuccesfully = finishedSuccesfully;
    }

    public JLabel getErrorIconLabel() {
        return errorIconLabel;
    }
}
