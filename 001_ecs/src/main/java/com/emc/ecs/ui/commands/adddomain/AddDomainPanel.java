/*
 * Builds the Swing form for the add-protection-domain dialog: a name label, a text field and a
 * StateIcon that starts with its Empty warning on. Once setHandle has stored the handle, it
 * attaches a name enforcer to the field, icon and submit button for ProtectionDomain names, and
 * adds a document listener that forwards every text change to the controller's setName. setHandle
 * uses nameField and stateIcon, so addForm must already have created them.
 */
package com.emc.ecs.ui.commands.adddomain;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class AddDomainPanel extends CommandPanel {

    private StateIcon stateIcon;
    private JTextField nameField;
    private AddDomainController controller;

    @Inject
    public AddDomainPanel(I18Ner i18n, ECSWindowManager manager, AddDomainController controller) {
        super(i18n, manager, "add-pd-dialog", controller, false, false, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
    }

    private void bindNameField(final JTextField nameField) {
        nameField.getDocument().addDocumentListener(new TextChangeAdapter() {
            @Override
            public void updateText(DocumentEvent e) {
                controller.setName(nameField.getText());
            }
        });
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        // This typed reference is what the document listener calls to push the name.
        this.controller = (AddDomainController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        JLabel nameLabel = new JLabel(getString("name"));
        nameLabel.setForeground(getColor("fg"));
        nameField = new JTextField(18);
        GuiConfigurator.configTextFields(i18n, nameField);

        stateIcon = new StateIcon(i18n, false);
        // The warning starts on because the field starts empty.
        stateIcon.toggleWarning(WarningUtil.WarningCause.Empty, true);

        panel.add(nameLabel, "gapbefore 12, gapy 15, span, split 3, w 100!");
        panel.add(nameField, "span, gapbottom 10");
        panel.add(stateIcon, "gapbefore 3, gaptop 3, wrap");

    }

    @Override
    public void setHandle(Handle system) {
        super.setHandle(system);
        // Passes the ProtectionDomain class together with the controller's handle and model, so
        // typed names are checked in the context of protection domains.
        CommonUiConfigurator.bindNameEnforcer(stateIcon, submitButton, nameField, ProtectionDomain.class, commandController.getHandle(), commandController.getModel(), null, true);
        bindNameField(nameField);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the name field's enabled state is changed here.
        nameField.setEnabled(enabled);
    }

}
