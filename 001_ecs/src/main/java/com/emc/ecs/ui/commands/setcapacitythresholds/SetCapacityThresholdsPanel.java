/*
 * Builds the form for the capacity-threshold dialog: a critical and a high percentage text field,
 * each followed by a percent label. initForm fills the fields from the System and only then
 * attaches document listeners. From that point each edit is parsed and pushed into the controller
 * through setCritical or setHigh, and the controller recomputes the submit state.
 */
package com.emc.ecs.ui.commands.setcapacitythresholds;

import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

public class SetCapacityThresholdsPanel extends CommandPanel {
  private SetCapacityThresholdsController controller;
  private JTextField rightHighField;
  private JTextField rightCriticalField;

  @Inject
  public SetCapacityThresholdsPanel(I18Ner i18n, ECSWindowManager manager, SetCapacityThresholdsController controller) {
    // Registers under the dialog key set-capacity-thresholds-dialog with the injected controller;
    // the other arguments go to CommandPanel as given.
    super(i18n, manager, "set-capacity-thresholds-dialog", controller, false, false, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
  }

  @Override
  protected void setSpecificController(CommandController controller) {
    // Typed reference used by the listeners in initForm, so it has to be set before any field is
    // edited.
    this.controller = (SetCapacityThresholdsController) controller;
  }

  @Override
  protected void addForm(JPanel panel) {
    JLabel leftHighLabel = new JLabel(getString("high"));
    JLabel leftCriticalLabel = new JLabel(getString("critical"));
    JLabel rightHighPercentLabel = new JLabel("%");
    JLabel rightCriticalPercentLabel = new JLabel("%");
    rightHighField = new JTextField();
    rightCriticalField = new JTextField();
    ((AbstractDocument) rightCriticalField.getDocument()).setDocumentFilter(new DigitDocumentFilter(3));
    ((AbstractDocument) rightHighField.getDocument()).setDocumentFilter(new DigitDocumentFilter(3));

    GuiConfigurator.configLabels(i18n, leftHighLabel, leftCriticalLabel, rightHighPercentLabel, rightCriticalPercentLabel);
    GuiConfigurator.configTextFields(i18n, 3, new JTextField[]{rightHighField, rightCriticalField});

    // The critical row comes first: a fixed-width label, the field and the percent sign share one
    // row, and wrap ends it. The high row repeats that pattern.
    panel.add(leftCriticalLabel, "gaptop 12, gapbottom 5, gapbefore 12, w 150!, span, split 3");
    panel.add(rightCriticalField);
    panel.add(rightCriticalPercentLabel, "wrap");
    panel.add(leftHighLabel, "gapbottom 8, gapbefore 12, w 150!, span, split 3");
    panel.add(rightHighField);
    panel.add(rightHighPercentLabel, "wrap");
  }
  protected void initForm(com.emc.ecs.api.model.gen.System system) {
    // Text is set before the listeners are attached, so loading the saved values does not call
    // back into the controller.
    rightCriticalField.setText(String.valueOf(system.getCapacityAlertCriticalThresholdPercent()));
    rightHighField.setText(String.valueOf(system.getCapacityAlertHighThresholdPercent()));

    rightCriticalField.getDocument().addDocumentListener(new TextChangeAdapter() {
      @Override
      public void updateText(DocumentEvent e) {
        // An empty field sends INVALID_VALUE, so clearing a field disables submit instead of
        // reaching Integer.valueOf. For example, text 85 sends 85.
        controller.setCritical(rightCriticalField.getText().isEmpty() ? SetCapacityThresholdsController.INVALID_VALUE :  Integer.valueOf(rightCriticalField.getText()));
      }
    });

    rightHighField.getDocument().addDocumentListener(new TextChangeAdapter() {
      @Override
      public void updateText(DocumentEvent e) {
        controller.setHigh(rightHighField.getText().isEmpty() ? SetCapacityThresholdsController.INVALID_VALUE :  Integer.valueOf(rightHighField.getText()));
      }
    });


  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the two input fields are toggled; the labels keep their state.
    rightHighField.setEnabled(enabled);
    rightCriticalField.setEnabled(enabled);
  }
}
