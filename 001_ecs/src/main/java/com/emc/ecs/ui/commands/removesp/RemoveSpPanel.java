/*
 * Supplies the storage-pool removal dialog: a multi-row command panel with no form fields of its
 * own, wired to RemoveSpController.
 */
package com.emc.ecs.ui.commands.removesp;

import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JPanel;

public class RemoveSpPanel extends MultiCommandPanel {
  @Inject
  public RemoveSpPanel(I18Ner i18n, ECSWindowManager manager, RemoveSpController controller) {
    super(i18n, manager, "rem-sp-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);

    // Submit starts enabled because addForm adds no input that could gate it.
    setSecondaryConverter(getSpToPdFunction());
    submitButton.setEnabled(true);
  }

  @Override
  protected void setSpecificController(CommandController controller) {

  }

  /**
   * Overridden empty, so calling setEnabled on this panel changes no component.
   */
  @Override
  public void setEnabled(boolean enabled) {

  }

  @Override
  protected void addForm(JPanel panel) {

  }
}
