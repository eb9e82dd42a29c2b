/*
 * Swing form for the add-fault-set dialog. addForm builds a domain caption, a domain-name label, a
 * name field and a warning icon. setDomain then stores the domain handle and binds a name enforcer
 * that checks the field against the FaultSet objects known to the controller's model. The enforcer
 * drives the icon and the submit button. It also attaches a listener that copies each text change
 * into the controller. addForm must run before setDomain, setDomainTitle or setEnabled, since
 * those use the components it creates.
 */
package com.emc.ecs.ui.commands.addfaultset;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.FaultSet;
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

public class AddFsPanel extends CommandPanel {
	private AddFsController controller;

	private JTextField 	nameField;

	private JLabel domainNameLabel;
	private JLabel domainLabel;
	private StateIcon stateIcon;

	@Inject
	public AddFsPanel(I18Ner i18n, ECSWindowManager manager, AddFsController controller) {
		// Passes the dialog's resource key, the controller and the lowest dangerous-command level
		// to the shared command panel setup.
		super(i18n, manager, "add-fs-dialog", controller, false, false, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
	}

	@Override
	protected void setSpecificController(CommandController controller) {
		this.controller = (AddFsController) controller;
	}

	private void bindNameField(final JTextField nameField) {
		nameField.getDocument().addDocumentListener(new TextChangeAdapter(){
			@Override
			public void updateText(DocumentEvent e) {
				// The whole current text is copied on each update, so the controller holds the
				// field's latest contents rather than a delta.
				controller.setName(nameField.getText());
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the name field changes state; the labels and the warning icon stay as they are.
		nameField.setEnabled(enabled);
	}


	@Override
	protected void addForm(JPanel panel) {
		domainLabel = new JLabel(getString("domain"));
		domainNameLabel = new JLabel();
		JLabel nameLabel = new JLabel(getString("name"));
		nameField = new JTextField(13);
		GuiConfigurator.configTextFields(i18n, new JTextField[]{nameField});
		GuiConfigurator.configLabels(i18n, domainLabel, domainNameLabel, nameLabel);

		stateIcon = new StateIcon(i18n, false);
		// The field starts blank, so the icon starts in the Empty warning state until the enforcer
		// evaluates real input.
		stateIcon.toggleWarning(WarningUtil.WarningCause.Empty, true);

		// "split 2" keeps the domain caption and the domain name on one row. The fixed "w 140!"
		// width makes this caption line up with the name caption below.
		panel.add(domainLabel, "span, split 2, gapbefore 12, gaptop 8, gapbottom 5, w 140!");
		panel.add(domainNameLabel, "wrap");
		// "split 3" puts the name caption, the field and the state icon on one row, and "wrap"
		// after the icon ends it.
		panel.add(nameLabel, "span, split 3, gapbefore 12, gaptop 8, gapbottom 5, w 140!");
		panel.add(nameField, "gapbottom 10");
		panel.add(stateIcon, "wrap");
	}

	protected void setDomainTitle(String name) {
		domainNameLabel.setText(name);
	}

	public void setDomain(Handle domainHandle) {
		//noinspection unchecked
		super.setHandle(domainHandle);
		// The enforcer is given the submit button and the icon, so name validation can both show
		// warnings and control whether the dialog can be submitted.
		CommonUiConfigurator.bindNameEnforcer(
				stateIcon, submitButton, nameField, FaultSet.class, controller.getHandle(),
				controller.getModel(), null, true);
		// The copy-to-controller listener is attached only here, so setName is not called for
		// edits made before setDomain.
		bindNameField(nameField);
	}
}
