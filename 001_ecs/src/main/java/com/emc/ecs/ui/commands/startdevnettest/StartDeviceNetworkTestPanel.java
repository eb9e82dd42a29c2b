/*
 * Builds the device network test form: numeric fields for io size, total io size and a time limit,
 * read/write and sequential/random combo boxes, and an unlimited checkbox. Each numeric field is
 * wired to the matching validator from StartDeviceNetworkTestController, so typing updates the
 * controller's stored values and its submit state. The combos push the pattern to the controller
 * whenever either one changes, and once while the form is built, so a pattern is set before
 * submit. The unlimited checkbox switches the time limit between 0 and the typed value.
 */
package com.emc.ecs.ui.commands.startdevnettest;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.FieldWithWarning;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartDeviceNetworkTestPanel extends MultiCommandPanel<Device> {
   /**
    * addForm and the listeners read this field, so setSpecificController must set it before the
    * form is built.
    */
   private StartDeviceNetworkTestController controller;
   private FieldWithWarning ioSizeField;
   private FieldWithWarning secondsField;
   private FieldWithWarning totalIoSizeField;
   private ECSComboBox<ReadWrite> readWriteComboBox;
   private ECSComboBox<SeqRand> seqRandComboBox;
   private JCheckBox unlimitedCheckbox;

   @Inject
   public StartDeviceNetworkTestPanel(I18Ner i18n, ECSWindowManager mainFrame, StartDeviceNetworkTestController controller) {
      super(i18n, mainFrame, "start-dev-network-test", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
      setSecondaryConverter(getDeviceToSdsFunction());
   }

   @Override
   protected void setSpecificController(CommandController controller) {
      this.controller = (StartDeviceNetworkTestController) controller;
   }

   /**
    * Package-private so that the controller in the same package can map these values to a test
    * pattern.
    */
   enum ReadWrite {
      Read,
      Write
   }

   enum SeqRand {
      Sequential,
      Random
   }

   @Override
   protected void addForm(JPanel panel) {
      JLabel leftIoSizeLabel = new JLabel(getString("io-size"));
      JLabel leftTotalIoSizeLabel = new JLabel(getString("total-io-size"));
      JLabel leftLimitLabel = new JLabel(getString("limit"));
      JLabel leftPatternLabel = new JLabel(getString("test-pattern"));
      //noinspection unchecked
      seqRandComboBox = new ECSComboBox<SeqRand>(i18n);
      //noinspection unchecked
      readWriteComboBox = new ECSComboBox<ReadWrite>(i18n);
      //noinspection unchecked
      readWriteComboBox.addItemGeneric(ReadWrite.Read);
      //noinspection unchecked
      readWriteComboBox.addItemGeneric(ReadWrite.Write);
      //noinspection unchecked
      seqRandComboBox.addItemGeneric(SeqRand.Random);
      //noinspection unchecked
      seqRandComboBox.addItemGeneric(SeqRand.Sequential);
      GuiConfigurator.configLabels(i18n, leftIoSizeLabel, leftLimitLabel, leftPatternLabel, leftTotalIoSizeLabel);
      // Each field gets the controller's validator, and the getter creates it on first call;
      // toggleSubmitEnabled needs all three, so none can be left out.
      ioSizeField = new FieldWithWarning(i18n, 4, getString("kb"), new DigitDocumentFilter(5), controller.getIoSizeValidator());
      secondsField = new FieldWithWarning(i18n, 4, getString("seconds"), new DigitDocumentFilter(5), controller.getSecondsValidator());
      totalIoSizeField = new FieldWithWarning(i18n, 4, getString("mb"), new DigitDocumentFilter(5), controller.getTotalIoSizeValidator());
      panel.add(leftIoSizeLabel, "span, split 2, gapbefore 12, gaptop 12, gapbottom 5, w 150!");
      panel.add(ioSizeField, "wrap");
      panel.add(leftTotalIoSizeLabel, "span, split 2, gapbefore 12, gaptop 5, gapbottom 5, w 150!");
      panel.add(totalIoSizeField, "wrap");
      panel.add(leftPatternLabel, "span, split 2, gapbefore 12, gaptop 7, w 150!");
      panel.add(readWriteComboBox, "w 85!, wrap");
      panel.add(seqRandComboBox, "gapbefore 166, w 85!, wrap");
      GuiConfigurator.addSeparator(i18n, panel);
      panel.add(leftLimitLabel, "span, split 2, gapbefore 12, gaptop 5, w 150!");
      panel.add(secondsField, "wrap");
      unlimitedCheckbox = new JCheckBox();
      unlimitedCheckbox.setText(getString("unlimited"));
      GuiConfigurator.configCheckbox(i18n, unlimitedCheckbox);
      panel.add(unlimitedCheckbox, "gapbefore 166, wrap");
      unlimitedCheckbox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Checked: seconds becomes 0, meaning no limit, and the field is disabled with its
            // warning hidden so a leftover error does not show.
            if (unlimitedCheckbox.isSelected()) {
               controller.setSeconds(0);
               secondsField.setEnabled(false);
               secondsField.setWarningVisible(false);
            } else {
               // Unchecked: the typed value goes back into the controller, with an empty field
               // giving INVALID_VALUE. For example, the text 30 gives setSeconds(30).
               String seconds = secondsField.getText();
               controller.setSeconds(seconds.isEmpty() ? StartDeviceNetworkTestController.INVALID_VALUE :
                     Integer.valueOf(seconds));
               secondsField.setWarningVisible(true);
               secondsField.setEnabled(true);
            }
         }
      });
      // The listener fires only on later actions, so the setPattern call below covers the case
      // where neither combo is ever changed.
      bindPatternComboBoxes(readWriteComboBox, seqRandComboBox);
      controller.setPattern(readWriteComboBox.getSelectedItemGeneric(), seqRandComboBox.getSelectedItemGeneric());
   }

   private void bindPatternComboBoxes(final ECSComboBox<ReadWrite> readWriteComboBox,
                                      final ECSComboBox<SeqRand> seqRandComboBox) {
      ActionListener actionListener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Reads both combos each time, so the pattern matches the current pair whichever box
            // changed.
            controller.setPattern(readWriteComboBox.getSelectedItemGeneric(), seqRandComboBox.getSelectedItemGeneric());
         }
      };
      readWriteComboBox.addActionListener(actionListener);
      seqRandComboBox.addActionListener(actionListener);
   }

   @Override
   public void setEnabled(boolean enabled) {
      // The seconds field stays disabled while unlimited is checked, even when the panel is
      // re-enabled.
      secondsField.setEnabled(enabled && !unlimitedCheckbox.isSelected());
      ioSizeField.setEnabled(enabled);
      totalIoSizeField.setEnabled(enabled);
      seqRandComboBox.setEnabled(enabled);
      readWriteComboBox.setEnabled(enabled);
      unlimitedCheckbox.setEnabled(enabled);
   }
}
