/*
 * Dialog panel for removing fault sets, built with the "rem-fs-dialog" id and bound to
 * RemoveFsController. Unlike the domain panel, it installs the secondary converter from
 * getFsToDomainFunction before it enables the submit button.
 */
package com.emc.ecs.ui.commands.removefs;

import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JPanel;

public class RemoveFsPanel extends MultiCommandPanel {
	private RemoveFsController controller;

	@Inject
	public RemoveFsPanel(final I18Ner i18n, final ECSWindowManager manager, final RemoveFsController controller) {
		super(i18n, manager, "rem-fs-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
		// The converter is supplied by getFsToDomainFunction and stored with
		// setSecondaryConverter.
		this.setSecondaryConverter(getFsToDomainFunction());
		submitButton.setEnabled(true);
	}

	@Override
	protected void setSpecificController(CommandController controller) {
		this.controller = (RemoveFsController) controller;	
	}

	/**
	 * Left empty, so calls to setEnabled do not change this panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	protected void addForm(JPanel panel) {
	}
}
