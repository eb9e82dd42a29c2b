/*
 * Builds the network-test dialog form and keeps it in step with its controller. addForm creates
 * the parallel-messages, test-size and test-length fields, each bound to the matching controller
 * validator. It also adds an unlimited checkbox that switches the test length between 0 and the
 * typed seconds. initForm loads the controller's defaults into the fields, and setEnabled keeps
 * the seconds field disabled for as long as unlimited is selected.
 */
package com.emc.ecs.ui.commands.startnetworktest;

import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.FieldWithWarning;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartNetworkTestPanel extends MultiCommandPanel<Sds> {
    private StartNetworkTestController controller;
    private FieldWithWarning testLengthField;
    private FieldWithWarning parallelMessagesField;
    private FieldWithWarning networkTestSizeField;
    private JCheckBox unlimitedCheckbox;


    @Inject
    public StartNetworkTestPanel(I18Ner i18n, ECSWindowManager manager, StartNetworkTestController controller) {
        super(i18n, manager, "start-net-test-dialog", controller, null,CommonUiConfigurator.DangerousCommandLevel.Level0);
        // Submit starts enabled. The controller's toggleSubmitEnabled switches it afterwards as
        // field values change.
        submitButton.setEnabled(true);
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (StartNetworkTestController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        JLabel parallelMessagesLabel = new JLabel(getString("parallel-messages"));
        JLabel networkTestSizeLabel = new JLabel(getString("network-test-size"));
        JLabel testLengthLabel = new JLabel(getString("test-length"));
        // Calling the controller's validator getters here creates its three validators, which its
        // toggleSubmitEnabled needs before any setter runs.
        parallelMessagesField = new FieldWithWarning(i18n, 3, null, new DigitDocumentFilter(2), controller.getParallelValidator());
        networkTestSizeField = new FieldWithWarning(i18n, 3, getString("gb"), new DigitDocumentFilter(3), controller.getTestSizeValidator());
        testLengthField = new FieldWithWarning(i18n, 3, getString("seconds"), new DigitDocumentFilter(3), controller.getSecondsValidator());

        GuiConfigurator.configLabels(i18n, parallelMessagesLabel, networkTestSizeLabel, testLengthLabel);

        panel.add(parallelMessagesLabel, "gapbefore 12, gaptop 12, span, split 2, w 180!");
        panel.add(parallelMessagesField, "wrap, gaptop 12");
        panel.add(networkTestSizeLabel, "gapbefore 12, gaptop 8, span, split 2, w 180!");
        panel.add(networkTestSizeField, "wrap, gaptop 8");
        GuiConfigurator.addSeparator(i18n, panel);
        panel.add(testLengthLabel, "gapbefore 12, gaptop 8, span, split 2, w 180!");
        panel.add(testLengthField, "wrap, gaptop 8");
        unlimitedCheckbox = new JCheckBox();
        unlimitedCheckbox.setText(getString("unlimited"));
        GuiConfigurator.configCheckbox(i18n,unlimitedCheckbox);
        panel.add(unlimitedCheckbox, "gapbefore 195, wrap");

        unlimitedCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When checked, the length becomes 0 and the seconds field is disabled with its
                // warning hidden, so whatever it holds neither shows nor blocks submit.
                if(unlimitedCheckbox.isSelected()){
                    controller.setTestLength(0);
                    testLengthField.setEnabled(false);
                    testLengthField.setWarningVisible(false);
                }else{
                    // When cleared, the length is restored from the field text, so "30" becomes 30
                    // and an empty field becomes INVALID_VALUE. The field's warning is then shown
                    // again.
                    String seconds = testLengthField.getText();
                    controller.setTestLength(seconds.isEmpty() ? StartNetworkTestController.INVALID_VALUE : Integer.valueOf(seconds));
                    testLengthField.setWarningVisible(true);
                    testLengthField.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The seconds field is enabled only when the panel is enabled and unlimited is not
        // selected.
        testLengthField.setEnabled(enabled && !unlimitedCheckbox.isSelected());
        parallelMessagesField.setEnabled(enabled);
        networkTestSizeField.setEnabled(enabled);
        unlimitedCheckbox.setEnabled(enabled);
    }

    public void initForm(int defaultParallel, int defaultSizeInGb, int defaultTestTimeout){
        // A timeout of 0 selects unlimited and disables the seconds field, leaving it blank, while
        // any other value is written into the field. With the controller defaults (4, 1, 0) the
        // form opens showing 4 and 1 with unlimited checked.
        if(defaultTestTimeout!=0){
            testLengthField.setText(String.valueOf(defaultTestTimeout));
        }else{
            unlimitedCheckbox.setSelected(true);
            testLengthField.setEnabled(false);
        }
        parallelMessagesField.setText(String.valueOf(defaultParallel));
        networkTestSizeField.setText(String.valueOf(defaultSizeInGb));
    }

}
