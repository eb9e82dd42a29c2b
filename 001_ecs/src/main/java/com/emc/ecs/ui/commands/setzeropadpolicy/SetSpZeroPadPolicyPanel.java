/*
 * Builds the form for the zero-padding dialog: an enable/disable radio pair whose clicks are
 * forwarded to SetSpZeroPadPolicyController. addForm creates the buttons, so it must run before
 * initForm. initForm then preselects the button that matches the pools' common value. When the
 * pools differ, it leaves both buttons unselected and shows the overwrite label on the first
 * click. The controller reference comes from setSpecificController and is read only when a button
 * fires.
 */
package com.emc.ecs.ui.commands.setzeropadpolicy;

import com.emc.ecs.api.model.gen.StoragePool;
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

public class SetSpZeroPadPolicyPanel extends MultiCommandPanel<StoragePool> {
   private ECSRadioButton<Boolean> enableRadioButton;
   private ECSRadioButton<Boolean> disableRadioButton;
   private SetSpZeroPadPolicyController setSpZeroPadPolicyController;

   @Inject
   public SetSpZeroPadPolicyPanel(I18Ner i18n, ECSWindowManager mainFrame, SetSpZeroPadPolicyController controller) {
      super(i18n, mainFrame, "mod-zero-padding-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
      setSecondaryConverter(getSpToPdFunction());
   }

   @Override
   protected void setSpecificController(CommandController controller) {
      this.setSpZeroPadPolicyController = (SetSpZeroPadPolicyController) controller;
   }

   @Override
   protected void addForm(JPanel panel) {
      //noinspection unchecked
      enableRadioButton = new ECSRadioButton<Boolean>(true, getString("enable"));
      //noinspection unchecked
      disableRadioButton = new ECSRadioButton<Boolean>(false, getString("disable"));
      GuiConfigurator.configRadioButton(enableRadioButton, i18n);
      GuiConfigurator.configRadioButton(disableRadioButton, i18n);
      // One ButtonGroup makes the two buttons mutually exclusive.
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(enableRadioButton);
      buttonGroup.add(disableRadioButton);
      // Both buttons share one listener that sends the clicked button's tag (true for enable,
      // false for disable) to the controller.
      bindButtons(enableRadioButton, disableRadioButton);

      panel.add(enableRadioButton, "gaptop 12, gapbefore 12, gapbottom 2, wrap");
      panel.add(disableRadioButton, "gapbefore 10, gapbottom 12, wrap");
   }

   private void bindButtons(ECSRadioButton<Boolean>... radioButtons) {
      ActionListener radioListener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ECSRadioButton<Boolean> radioButton = (ECSRadioButton) e.getSource();
            setSpZeroPadPolicyController.setZeroPaddingPolicy(radioButton.getTag());
         }
      };
      for (ECSRadioButton<Boolean> radioButton : radioButtons) {
         radioButton.addActionListener(radioListener);
      }
   }

   protected void initForm(Boolean isZeroPaddingEnabled) {
      final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);
      // Boolean.equals lets a null value, meaning the pools are mixed, fall through to the last
      // branch without unboxing.
      if (Boolean.TRUE.equals(isZeroPaddingEnabled)) {
         enableRadioButton.setSelected(true);
      } else if (Boolean.FALSE.equals(isZeroPaddingEnabled)) {
         disableRadioButton.setSelected(true);
      } else {
         // Mixed pools: neither button is selected, and the set holding both buttons is stored
         // under the SEMI_SELECTED client property on each.
         Set<ECSRadioButton> radioButtons = Sets.newHashSet();
         radioButtons.add(enableRadioButton);
         radioButtons.add(disableRadioButton);
         enableRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
         disableRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
         // One-shot listener: the first click on either button reveals the overwrite label and
         // then removes the listener from both buttons, so later clicks leave the label alone.
         final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               overwriteLabel.setVisible(true);
               enableRadioButton.removeActionListener(this);
               disableRadioButton.removeActionListener(this);
            }
         };
         enableRadioButton.addActionListener(actionListener);
         disableRadioButton.addActionListener(actionListener);

      }
   }

   @Override
   public void setEnabled(boolean enabled) {
      // Only the two radio buttons are toggled; this override does not call the superclass.
      enableRadioButton.setEnabled(enabled);
      disableRadioButton.setEnabled(enabled);
   }
}
