/*
 * Swing form for the protection domain throttling dialog, with three rows (rebalance, rebuild,
 * overall), each holding an MB text field and an unlimited checkbox. initForm receives the
 * controller's map in command units and shows each value converted to MB. It leaves the field
 * empty where the domains disagree and ticks the unlimited box where an entry is missing. The
 * panel's own throttlingMap remembers the last MB value per type, so unticking unlimited can
 * restore it. User edits and checkbox changes are converted back to command units and pushed to
 * the controller through setThrottling, which also decides whether submit is enabled.
 */
package com.emc.ecs.ui.commands.pdthrottling;

import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.pdthrottling.EditPdThrottlingController.ThrottlingType;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

public class EditPdThrottlingPanel extends MultiCommandPanel<ProtectionDomain> {
    /**
     * Client property key set on a field before a programmatic setText; it tells the field's
     * document listener to skip that one change instead of storing it.
     */
    private static final String PAUSE_TEXT_CHANGE_LISTENER = "PAUSE_TEXT_CHANGE_LISTENER";
    private EditPdThrottlingController controller;
    private JTextField rightOverallField;
    private JTextField rightRebuildField;
    private JTextField rightRebalanceField;
    private JLabel rightOverallMbLabel;
    private JLabel rightRebuildMbLabel;
    private JLabel rightRebalanceMbLabel;
    private JCheckBox rightOverallCheckbox;
    private JCheckBox rightRebuildCheckbox;
    private JCheckBox rightRebalanceCheckbox;
    /**
     * MB values per type as last seeded or typed. An entry is absent until a valid value has been
     * seen, and an emptied field leaves null here.
     */
    private final Map<ThrottlingType, Integer> throttlingMap = Maps.newEnumMap(ThrottlingType.class);

    @Inject public EditPdThrottlingPanel(I18Ner i18n, ECSWindowManager manager, EditPdThrottlingController controller) {
        super(i18n, manager, "edit-pd-throttling-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level1);
    }

    @Override protected void setSpecificController(CommandController controller) {
        this.controller = (EditPdThrottlingController) controller;
    }

    /**
     * Lays out three rows of name label, field, unit label and checkbox. "wrap" ends each row, and
     * the fixed width of the left label keeps the fields aligned.
     */
    @Override protected void addForm(JPanel panel) {
        JLabel leftOverallIoLabel = new JLabel(getString("overall"));
        JLabel leftRebalanceIoLabel = new JLabel(getString("rebalance"));
        JLabel leftRebuildIoLabel = new JLabel(getString("rebuild"));
        rightOverallCheckbox = new JCheckBox(getString("unlimited"));
        rightRebalanceCheckbox = new JCheckBox(getString("unlimited"));
        rightRebuildCheckbox = new JCheckBox(getString("unlimited"));
        rightRebalanceMbLabel = new JLabel(getString("mbps"));
        rightRebalanceMbLabel.setToolTipText(getString("mbps-tooltip"));
        rightRebuildMbLabel = new JLabel(getString("mbps"));
        rightRebuildMbLabel.setToolTipText(getString("mbps-tooltip"));
        rightOverallMbLabel = new JLabel(getString("mbps"));
        rightOverallMbLabel.setToolTipText(getString("mbps-tooltip"));
        rightOverallField = new JTextField();
        rightRebalanceField = new JTextField();
        rightRebuildField = new JTextField();

        GuiConfigurator.configLabels(i18n, leftOverallIoLabel, leftRebalanceIoLabel, leftRebuildIoLabel,
                rightOverallMbLabel, rightRebuildMbLabel, rightRebalanceMbLabel);
        GuiConfigurator.configTextFields(i18n, 4, rightOverallField, rightRebalanceField, rightRebuildField);
        GuiConfigurator.configCheckbox(i18n, rightOverallCheckbox, rightRebalanceCheckbox, rightRebuildCheckbox);

        panel.add(leftRebalanceIoLabel, "gaptop 12, gapbottom 10, gapbefore 12, w 200!");
        panel.add(rightRebalanceField);
        panel.add(rightRebalanceMbLabel);
        panel.add(rightRebalanceCheckbox, "wrap");
        panel.add(leftRebuildIoLabel, "gapbottom 5, gapbefore 12, w 200!");
        panel.add(rightRebuildField);
        panel.add(rightRebuildMbLabel);
        panel.add(rightRebuildCheckbox, "wrap");
        panel.add(leftOverallIoLabel, "gapbottom 5, gapbefore 12, w 200!");
        panel.add(rightOverallField);
        panel.add(rightOverallMbLabel);
        panel.add(rightOverallCheckbox, "wrap");
    }

    protected void initForm(Map<ThrottlingType, Integer> throttlingMap) {
        // The returned label is made visible later, the first time the user touches a field whose
        // domains disagree.
        JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);
        // Command values are converted to MB for display. String.valueOf turns a missing entry
        // into the text "null", which the lines below test for.
        String rebuildString = String.valueOf(EditPdThrottlingController.convertThrottling(!EditPdThrottlingController.UI_TO_COMMAND, throttlingMap.get(ThrottlingType.Rebuild)));
        String rebalanceString = String.valueOf(EditPdThrottlingController.convertThrottling(!EditPdThrottlingController.UI_TO_COMMAND, throttlingMap.get(ThrottlingType.Rebalance)));
        String overallString = String.valueOf(EditPdThrottlingController.convertThrottling(!EditPdThrottlingController.UI_TO_COMMAND, throttlingMap.get(ThrottlingType.Overall)));
        // A missing value or INVALID_VALUE shows as an empty field. The "null" test runs first, so
        // equals is never called on a missing entry. Example: 2048 is shown as "2".
        rightRebuildField.setText(("null".equals(rebuildString) || throttlingMap.get(ThrottlingType.Rebuild).equals(EditPdThrottlingController.INVALID_VALUE)) ? "" : rebuildString);
        rightRebalanceField.setText(("null".equals(rebalanceString) || throttlingMap.get(ThrottlingType.Rebalance).equals(EditPdThrottlingController.INVALID_VALUE)) ? "" : rebalanceString);
        rightOverallField.setText(("null".equals(overallString) || throttlingMap.get(ThrottlingType.Overall).equals(EditPdThrottlingController.INVALID_VALUE)) ? "" : overallString);
        // Seeding happens before any listener is attached, so these MB values become the restore
        // targets for unticking unlimited.
        seedThrottling(throttlingMap, ThrottlingType.Overall);
        seedThrottling(throttlingMap, ThrottlingType.Rebuild);
        seedThrottling(throttlingMap, ThrottlingType.Rebalance);
        // For a missing entry this ticks unlimited and makes the controller store 0 for that type,
        // which writes into the same map that was passed in.
        SetUnlimitedIfZeroOrSemiIfInvalid(rightOverallCheckbox, rightOverallField, rightOverallMbLabel, throttlingMap.get(ThrottlingType.Overall), ThrottlingType.Overall, overwriteLabel);
        SetUnlimitedIfZeroOrSemiIfInvalid(rightRebuildCheckbox, rightRebuildField, rightRebuildMbLabel, throttlingMap.get(ThrottlingType.Rebuild), ThrottlingType.Rebuild, overwriteLabel);
        SetUnlimitedIfZeroOrSemiIfInvalid(rightRebalanceCheckbox, rightRebalanceField, rightRebalanceMbLabel, throttlingMap.get(ThrottlingType.Rebalance), ThrottlingType.Rebalance, overwriteLabel);

        // Listeners are attached only after the fields have been filled, so the setText calls
        // above never reach the controller.
        bindThrottling(rightOverallCheckbox, rightOverallField, rightOverallMbLabel, ThrottlingType.Overall);
        bindThrottling(rightRebalanceCheckbox, rightRebalanceField, rightRebalanceMbLabel, ThrottlingType.Rebalance);
        bindThrottling(rightRebuildCheckbox, rightRebuildField, rightRebuildMbLabel, ThrottlingType.Rebuild);
    }

    /**
     * A null value means no limit: the box is ticked, the field and unit label are greyed, and 0
     * is sent to the controller. INVALID_VALUE leaves the box clear and flags both widgets with
     * SEMI_SELECTED. One-shot listeners then clear that flag and reveal the overwrite label on the
     * first checkbox click or the first text change. Any other value needs nothing here.
     */
    private void SetUnlimitedIfZeroOrSemiIfInvalid(final JCheckBox checkbox, final JTextField textField, JLabel label, Integer value, ThrottlingType throttlingType, final JLabel overwriteLabel) {
        if (value == null) {
            checkbox.setSelected(true);
            textField.setEnabled(false);
            label.setEnabled(false);
            controller.setThrottling(throttlingType, 0);
        }
        else if (value == EditPdThrottlingController.INVALID_VALUE) {
            checkbox.setSelected(false);
            checkbox.putClientProperty("SEMI_SELECTED", true);
            textField.putClientProperty("SEMI_SELECTED", true);
            // Each one-shot listener removes only itself, so the other one still fires on its own
            // first event.
            checkbox.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    overwriteLabel.setVisible(true);
                    checkbox.removeActionListener(this);
                    textField.putClientProperty("SEMI_SELECTED", false);
                    checkbox.putClientProperty("SEMI_SELECTED", false);
                }
            });
            textField.getDocument().addDocumentListener(new TextChangeAdapter() {
                @Override public void updateText(DocumentEvent e) {
                    textField.getDocument().removeDocumentListener(this);
                    overwriteLabel.setVisible(true);
                    checkbox.putClientProperty("SEMI_SELECTED", false);
                    textField.putClientProperty("SEMI_SELECTED", false);
                }
            });
        }
    }

    private void seedThrottling(Map<ThrottlingType, Integer> source, ThrottlingType type) {
        Integer value = source.get(type);
        if (value != null && !value.equals(EditPdThrottlingController.INVALID_VALUE)) {
            this.throttlingMap.put(type, EditPdThrottlingController.convertThrottling(!EditPdThrottlingController.UI_TO_COMMAND, value));
        }
    }

    /**
     * Wires one row. The checkbox switches between unlimited, which sends 0, and the remembered MB
     * value. Typed digits are stored in MB and sent converted to command units.
     */
    private void bindThrottling(final JCheckBox checkbox, final JTextField textField, final JLabel label, final ThrottlingType throttlingType) {
        checkbox.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // The pause flag keeps the document listener from storing the text set below, and
                // the listener clears the flag when it fires. The explicit reset after setText
                // covers a setText that fires no event, such as clearing an already empty field;
                // without it the next real keystroke would be ignored.
                textField.putClientProperty(PAUSE_TEXT_CHANGE_LISTENER, true);
                if (checkbox.isSelected()) {
                    textField.setText("");
                    textField.setEnabled(false);
                    label.setEnabled(false);
                    textField.putClientProperty(PAUSE_TEXT_CHANGE_LISTENER, false);
                    controller.setThrottling(throttlingType, 0);
                }
                else {
                    // Restores the last MB value and sends it in command units; for example, 10
                    // becomes 10240.
                    textField.setText(String.valueOf(throttlingMap.get(throttlingType)));
                    textField.setEnabled(true);
                    label.setEnabled(true);
                    textField.putClientProperty(PAUSE_TEXT_CHANGE_LISTENER, false);
                    controller.setThrottling(throttlingType, EditPdThrottlingController.convertThrottling(EditPdThrottlingController.UI_TO_COMMAND, throttlingMap.get(throttlingType)));
                }
            }
        });
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DigitDocumentFilter(7));
        textField.getDocument().addDocumentListener(new TextChangeAdapter() {
            @Override public void updateText(DocumentEvent e) {
                if (!Boolean.TRUE.equals(textField.getClientProperty(PAUSE_TEXT_CHANGE_LISTENER))) {
                    // An empty field stores null, which removes the controller entry and disables
                    // submit. Otherwise, typing "25" stores 25 and sends 25600.
                    throttlingMap.put(throttlingType, textField.getText().length() == 0 ? null : Integer.valueOf(textField.getText()));
                    controller.setThrottling(throttlingType, EditPdThrottlingController.convertThrottling(EditPdThrottlingController.UI_TO_COMMAND, throttlingMap.get(throttlingType)));
                }
                else {
                    // Consumes the pause set by the checkbox listener, so only that one
                    // programmatic change is skipped.
                    textField.putClientProperty(PAUSE_TEXT_CHANGE_LISTENER, false);
                }
            } });
    }

    /**
     * A field stays disabled while its unlimited box is ticked, even when the panel is enabled,
     * while the checkboxes follow the flag alone.
     */
    @Override public void setEnabled(boolean enabled) {
        rightOverallField.setEnabled(enabled && !rightOverallCheckbox.isSelected());
        rightRebuildField.setEnabled(enabled && !rightRebuildCheckbox.isSelected());
        rightRebalanceField.setEnabled(enabled && !rightRebalanceCheckbox.isSelected());
        rightRebuildCheckbox.setEnabled(enabled);
        rightRebalanceCheckbox.setEnabled(enabled);
        rightOverallCheckbox.setEnabled(enabled);
    }
}
