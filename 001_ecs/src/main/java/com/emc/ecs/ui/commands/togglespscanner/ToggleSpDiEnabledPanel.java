/*
 * Builds and drives the Swing form for the storage pool data integrity scanner command: an enable
 * checkbox, two exclusive mode radio buttons and a digit-only bandwidth field. setStoragePools
 * registers the handles and wires listeners that forward every change to the controller. It then
 * asks the controller to initialise the form, and the controller calls back into initForm with the
 * selected pools. initForm pre-fills each control when all pools agree. Where the pools disagree,
 * it marks the control with the SEMI_SELECTED client property and shows the overwrite label on the
 * first edit.
 */
package com.emc.ecs.ui.commands.togglespscanner;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.DataIntegrityScannerMode;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.components.DigitDocumentFilter;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

public class ToggleSpDiEnabledPanel extends MultiCommandPanel<StoragePool> {
    /**
     * Shown instead of a limit of 0 when every selected pool reports 0.
     */
    public static final int DEFAULT_BW_LIMIT_IN_KB = 1024;
    private ToggleSpDiEnabledController controller;
    private JCheckBox rightEnableDiScannerCheckbox;
    private ECSRadioButton<DataIntegrityScannerMode> deviceOnlyRadioButton;
    private ECSRadioButton<DataIntegrityScannerMode> dataComparisonRadioButton;
    private JLabel leftBandwidthMaxLabel;
    private JTextField rightBandwidthField;
    private JLabel kbpsLabel;

    @Inject
    public ToggleSpDiEnabledPanel(I18Ner i18n, ECSWindowManager manager, ToggleSpDiEnabledController controller) {
        super(i18n, manager, "toggle-sp-di-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level1);
        setSecondaryConverter(getSpToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (ToggleSpDiEnabledController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        JLabel diScanModeLabel = new JLabel(getString("di-mode"));
        this.dataComparisonRadioButton = new ECSRadioButton<DataIntegrityScannerMode>(
                DataIntegrityScannerMode.DATA_COMPARISON, getString("data-comparison"));
        this.deviceOnlyRadioButton = new ECSRadioButton<DataIntegrityScannerMode>(
                DataIntegrityScannerMode.DEVICE_ONLY, getString("device-only"));
        // The group is local, so the two buttons stay mutually exclusive without this panel
        // keeping a reference to it.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(deviceOnlyRadioButton);
        buttonGroup.add(dataComparisonRadioButton);
        rightEnableDiScannerCheckbox = new JCheckBox(getString("enable-di-scanner"));
        leftBandwidthMaxLabel = new JLabel(getString("bandwidth"));
        kbpsLabel = new JLabel(getString("kbs"));

        rightBandwidthField = new JTextField();
        GuiConfigurator.configCheckbox(i18n, rightEnableDiScannerCheckbox);
        GuiConfigurator.configLabels(i18n, diScanModeLabel, leftBandwidthMaxLabel, kbpsLabel);
        GuiConfigurator.configRadioButton(dataComparisonRadioButton, i18n);
        GuiConfigurator.configRadioButton(deviceOnlyRadioButton, i18n);
        GuiConfigurator.configTextFields(i18n, 10, rightBandwidthField);
        ((AbstractDocument) rightBandwidthField.getDocument()).setDocumentFilter(new DigitDocumentFilter(7));

        panel.add(rightEnableDiScannerCheckbox, "gaptop 12, gapbottom 7, gapbefore 12, span, wrap");
        panel.add(diScanModeLabel, "gapbefore 10, span, wrap");
        panel.add(deviceOnlyRadioButton, "gapbefore 10, span, wrap");
        panel.add(dataComparisonRadioButton, "gapbottom 7,gapbefore 10, span, wrap");
        panel.add(leftBandwidthMaxLabel, "gaptop 12, gapbefore 12, gapbottom 5");
        panel.add(rightBandwidthField);
        panel.add(kbpsLabel, "wrap");
        // Submit starts disabled and is turned on only by the controller's toggleSubmitEnabled
        // once the inputs form a valid combination.
        submitButton.setEnabled(false);
    }

    private void bindDiScannerEnabled(final JCheckBox checkbox) {
        checkbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unticking greys out the mode and bandwidth inputs and clears the mode to null.
                // Since the controller has already received enabled=false, submit is allowed no
                // matter what mode or limit is left.
                boolean enabled = checkbox.isSelected();
                dataComparisonRadioButton.setEnabled(enabled);
                deviceOnlyRadioButton.setEnabled(enabled);
                rightBandwidthField.setEnabled(enabled);
                controller.setDiScannerEnabled(enabled);
                if (!enabled) {
                    deviceOnlyRadioButton.setSelected(false);
                    dataComparisonRadioButton.setSelected(false);
                    controller.setDiScannerMode(null);
                }
            }
        });
    }

    /**
     * Listeners are bound before initPanelForm, so the pre-fill in initForm runs with them in
     * place. The checkbox and radio setSelected calls do not fire ActionListeners, which is why
     * initForm also calls the controller setters directly.
     */
    public void setStoragePools(Set<Handle> storagePools) {
        super.setHandles(storagePools, false);
        bindDiScannerEnabled(rightEnableDiScannerCheckbox);
        bindScannerMode(deviceOnlyRadioButton, dataComparisonRadioButton);
        bindBwLimit(rightBandwidthField);
        this.controller.initPanelForm();
    }

    /**
     * Bind scanner mode radio buttons
     */
    private void bindScannerMode(ECSRadioButton<DataIntegrityScannerMode>... radioButtons) {
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button's tag holds the DataIntegrityScannerMode it stands for, and the same
                // listener serves both buttons.
                DataIntegrityScannerMode mode = (DataIntegrityScannerMode) ((ECSRadioButton) e.getSource()).getTag();
                controller.setDiScannerMode(mode);
                // Choosing a mode also ticks the enable checkbox, so the form shows the scanner as
                // on.
                if (((ECSRadioButton) e.getSource()).isSelected()) {
                    ToggleSpDiEnabledPanel.this.rightEnableDiScannerCheckbox.setSelected(true);
                }
            }
        };

        for (ECSRadioButton<DataIntegrityScannerMode> radioButton : radioButtons) {
            radioButton.addActionListener(actionListener);
        }
    }

    private void bindBwLimit(final JTextField bwField) {
        DocumentListener actionListener = new DocumentListener() {
            protected void setBwLimit() {
                String bwStr = bwField.getText();
                // An empty field maps to null, which blocks submit unless the scanner is
                // explicitly disabled. The document filter lets only digits in, so any non-empty
                // text parses as a number.
                Integer bwLimit = bwStr.equals("") ? null : Integer.valueOf(bwStr);
                controller.setBwLimit(bwLimit);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                setBwLimit();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setBwLimit();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setBwLimit();
            }
        };
        bwField.getDocument().addDocumentListener(actionListener);
    }


    /**
     * Requires a non-empty set, since the first pool is read with iterator().next() and serves as
     * the reference that every other pool is compared against.
     */
    protected void initForm(Set<StoragePool> storagePools) {
        final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);
        StoragePool firstSp = storagePools.iterator().next();
        DataIntegrityScannerMode firstScannerMode = firstSp.getDataIntegrityScannerMode();
        Integer firstBwLimit = firstSp.getDataIntegrityScannerBWLimitKBps();
        // Only DISABLED counts as off, so any other mode, null included, counts as enabled here.
        boolean firstSpDiScannerEnabled = firstSp.getDataIntegrityScannerMode() != DataIntegrityScannerMode.DISABLED;
        boolean allSameEnabledScanner = true, allSameScannerMode = true, allSameBwLimit = true;
        // The loop clears each flag on the first pool that differs from the first pool, and stops
        // early once all three flags are false. For example, pools with (DEVICE_ONLY, 1024) and
        // (DISABLED, 1024) leave only allSameBwLimit true.
        for (StoragePool storagePool : storagePools) {
            if ((firstSpDiScannerEnabled != (storagePool.getDataIntegrityScannerMode() != DataIntegrityScannerMode.DISABLED)))
                allSameEnabledScanner = false;
            if (storagePool.getDataIntegrityScannerMode() != firstScannerMode)
                allSameScannerMode = false;
            if (!storagePool.getDataIntegrityScannerBWLimitKBps().equals(firstBwLimit))
                allSameBwLimit = false;
            if (!allSameEnabledScanner && !allSameScannerMode && !allSameBwLimit)
                break;
        }
        // Runs on the first change to any mixed control, then removes itself everywhere so it runs
        // only once. On the text field, typing reaches it through a document listener.
        final ActionListener showOverwriteListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                overwriteLabel.setVisible(true);
                rightEnableDiScannerCheckbox.removeActionListener(this);
                dataComparisonRadioButton.removeActionListener(this);
                deviceOnlyRadioButton.removeActionListener(this);
                rightBandwidthField.removeActionListener(this);
            }
        };

        // When all pools agree, the checkbox state is set and also pushed to the controller by
        // hand, because setSelected does not reach the bound ActionListener. When all pools are
        // off, the dependent inputs are disabled to match.
        if (allSameEnabledScanner) {
            rightEnableDiScannerCheckbox.setSelected(firstSpDiScannerEnabled);
            controller.setDiScannerEnabled(firstSpDiScannerEnabled);
            if (!firstSpDiScannerEnabled) {
                dataComparisonRadioButton.setEnabled(false);
                deviceOnlyRadioButton.setEnabled(false);
                rightBandwidthField.setEnabled(false);
            }
        } else {
            // With mixed states the controller's diScannerEnabled stays null. Submit then needs
            // either a mode and limit, or an explicit untick.
            rightEnableDiScannerCheckbox.putClientProperty("SEMI_SELECTED", true);
            rightEnableDiScannerCheckbox.addActionListener(showOverwriteListener);
        }

        if (allSameScannerMode) {
            // A common DISABLED mode (or null) selects neither button but is still passed to the
            // controller, where it blocks submit unless enabled is FALSE.
            if (firstScannerMode == DataIntegrityScannerMode.DATA_COMPARISON) {
                dataComparisonRadioButton.setSelected(true);
            } else if (firstScannerMode == DataIntegrityScannerMode.DEVICE_ONLY) {
                deviceOnlyRadioButton.setSelected(true);
            }
            controller.setDiScannerMode(firstScannerMode);
        } else {
            // Both buttons get the same set under SEMI_SELECTED, so each can reach its partner.
            Set<JRadioButton> radioButtons = Sets.newHashSet();
            radioButtons.add(deviceOnlyRadioButton);
            radioButtons.add(dataComparisonRadioButton);
            deviceOnlyRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
            dataComparisonRadioButton.putClientProperty("SEMI_SELECTED", radioButtons);
            deviceOnlyRadioButton.addActionListener(showOverwriteListener);
            dataComparisonRadioButton.addActionListener(showOverwriteListener);
        }

        if (allSameBwLimit) {
            // Example: every pool reports 0, so the field shows 1024 and the controller receives
            // 1024 rather than 0.
            if (firstBwLimit == 0) {
                firstBwLimit = DEFAULT_BW_LIMIT_IN_KB;
            }
            // setText also fires the document listener from bindBwLimit, which forwards the same
            // value to the controller before the explicit call below.
            rightBandwidthField.setText(String.valueOf(firstBwLimit));
            controller.setBwLimit(firstBwLimit);
        } else {
            rightBandwidthField.putClientProperty("SEMI_SELECTED", true);
            // A text field's ActionListener fires only on Enter. The adapter below calls the
            // shared listener with a null event, which it never reads, then detaches itself so it
            // runs once.
            rightBandwidthField.addActionListener(showOverwriteListener);
            rightBandwidthField.getDocument().addDocumentListener(new TextChangeAdapter() {
                @Override
                public void updateText(DocumentEvent e) {
                    showOverwriteListener.actionPerformed(null);
                    rightBandwidthField.getDocument().removeDocumentListener(this);
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the four inputs are toggled; the labels keep their current state.
        rightEnableDiScannerCheckbox.setEnabled(enabled);
        dataComparisonRadioButton.setEnabled(enabled);
        deviceOnlyRadioButton.setEnabled(enabled);
        rightBandwidthField.setEnabled(enabled);
    }

}
