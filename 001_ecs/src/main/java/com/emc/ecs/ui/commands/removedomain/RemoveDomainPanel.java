/*
 * Dialog panel for removing protection domains, built with the "rem-pd-dialog" id and bound to
 * RemoveDomainController. It adds no form of its own and enables its submit button as soon as it
 * is built.
 */
package com.emc.ecs.ui.commands.removedomain;

import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JPanel;

public class RemoveDomainPanel extends MultiCommandPanel<ProtectionDomain> {

	private RemoveDomainController controller;

	@Inject
	public RemoveDomainPanel(final I18Ner i18n, final ECSWindowManager manager, final RemoveDomainController controller) {
		super(i18n, manager, "rem-pd-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
		// Enabled at once, because there are no inputs to check before submitting.
		submitButton.setEnabled(true);
	}

	@Override
	protected void setSpecificController(CommandController controller) {
		this.controller =  (RemoveDomainController) controller;		
	}

	/**
	 * Left empty, so calls to setEnabled leave this panel unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	protected void addForm(JPanel panel) {		
	}

}
