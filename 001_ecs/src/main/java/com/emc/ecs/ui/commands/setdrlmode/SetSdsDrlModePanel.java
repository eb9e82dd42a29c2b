/*
 * Lays out the DRL mode form as two radio buttons, volatile and non-volatile, in one ButtonGroup,
 * each tagged with its DrlMode. Each click forwards the clicked button's tag to the controller's
 * setDrlMode. initForm preselects the button matching the mode it receives. For any other mode it
 * leaves both buttons unselected, marks them with a SEMI_SELECTED client property, and shows the
 * overwrite label on the first click.
 */
package com.emc.ecs.ui.commands.setdrlmode;

import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SetSdsDrlModePanel extends MultiCommandPanel<Sds> {
  private SetSdsDrlModeController controller;
  private ECSRadioButton<DrlMode> volatileRadioButton;
  private ECSRadioButton<DrlMode> nonVolatileRadioButton;

  @Inject
  public SetSdsDrlModePanel(I18Ner i18n, ECSWindowManager manager, SetSdsDrlModeController controller) {
    // Registers under the dialog key set-drl-mode-dialog with the injected controller.
    super(i18n, manager, "set-drl-mode-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
  }

  @Override
  protected void setSpecificController(CommandController controller) {
    this.controller = (SetSdsDrlModeController) controller;
  }

  @Override
  protected void addForm(JPanel panel) {
    JLabel drlModeLabel = new JLabel(getString("drl-mode"));

    volatileRadioButton = new ECSRadioButton<>(DrlMode.DRL_VOLATILE, getString("volatile"));
    nonVolatileRadioButton = new ECSRadioButton<>(DrlMode.DRL_NON_VOLATILE, getString("non-volatile"));
    GuiConfigurator.configRadioButton(volatileRadioButton, i18n);
    GuiConfigurator.configRadioButton(nonVolatileRadioButton, i18n);
    // The group makes the two buttons mutually exclusive, so only one mode can be selected at a
    // time.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(volatileRadioButton);
    buttonGroup.add(nonVolatileRadioButton);
    bindButtons(volatileRadioButton, nonVolatileRadioButton);

    GuiConfigurator.configLabels(i18n, drlModeLabel);

    panel.add(drlModeLabel, "gaptop 12, gapbefore 12, wrap");
    panel.add(volatileRadioButton, "gapbefore 12, gapbottom 2, wrap");
    panel.add(nonVolatileRadioButton, "gapbefore 12, gapbottom 10, wrap");

  }
  /**
   * One shared listener serves every button passed in. The cast of the event source holds because
   * the listener is only added to these ECSRadioButton<DrlMode> instances.
   */
  private void bindButtons(final ECSRadioButton<DrlMode>... drlRadioButtons) {
    ActionListener radioListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ECSRadioButton<DrlMode> radioButton = (ECSRadioButton<DrlMode>) e.getSource();
        controller.setDrlMode(radioButton.getTag());
      }
    };
    for (ECSRadioButton<DrlMode> drlRadioButton : drlRadioButtons) {
      drlRadioButton.addActionListener(radioListener);
    }
  }

  protected void initForm(DrlMode drlMode) {

    // This label comes from setOverwrittenStuff on formPanel; only the mixed-mode branch below
    // makes it visible.
    final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);

    if(drlMode == DrlMode.DRL_NON_VOLATILE) {
      nonVolatileRadioButton.setSelected(true);
    } else if (drlMode == DrlMode.DRL_VOLATILE) {
      volatileRadioButton.setSelected(true);
    } else {
      Set<JRadioButton> radioButtonSet = Sets.newHashSet();
      radioButtonSet.add(volatileRadioButton);
      radioButtonSet.add(nonVolatileRadioButton);
      // Each button stores the same set, holding both buttons, under the SEMI_SELECTED client
      // property.
      volatileRadioButton.putClientProperty("SEMI_SELECTED",radioButtonSet);
      nonVolatileRadioButton.putClientProperty("SEMI_SELECTED", radioButtonSet);
      ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          overwriteLabel.setVisible(true);
          // The listener removes itself from both buttons, so the label is shown once, on the
          // first click of either button; the controller listener from bindButtons still fires as
          // well.
          volatileRadioButton.removeActionListener(this);
          nonVolatileRadioButton.removeActionListener(this);
        }
      };
      volatileRadioButton.addActionListener(actionListener);
      nonVolatileRadioButton.addActionListener(actionListener);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the radio buttons are toggled; the label keeps its state.
    nonVolatileRadioButton.setEnabled(enabled);
    volatileRadioButton.setEnabled(enabled);
  }
}
