/*
 * Builds the multi-row dialog for the abort-removal command: strings and size come from the
 * abort-rem-dialog keys, it has no form fields, and it runs at danger level Level0.
 */
package com.emc.ecs.ui.commands.abortremove;

import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JPanel;

public class AbortRemovePanel extends MultiCommandPanel {
	// Controller/model
	private AbortRemoveController controller;

	@Inject
	public AbortRemovePanel(I18Ner i18n, ECSWindowManager manager, AbortRemoveController controller) {
		super(i18n, manager, "abort-rem-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
		// The footer setup in CommandPanel disables submit during construction, so turning it on
		// here lets the user run the command without entering anything.
		submitButton.setEnabled(true);
	}

	@Override
	protected void setSpecificController(CommandController controller) {
		this.controller = (AbortRemoveController) controller;
	}

	@Override
	protected void addForm(JPanel panel) {

	}

	@Override
	public void setEnabled(boolean enable) {
	}
}
