/*
 * Shows rebuild and rebalance checkboxes for the selected storage pools and forwards every click
 * to the controller. initPanelForm seeds a box when all pools agree and records that starting
 * value. When the pools differ, it leaves the box unchecked, marks it semi-selected and adds a
 * one-time listener that reveals the overwrite notice. Each click tells the controller whether
 * initialisation has finished, so only later clicks count as user requests. Each click then
 * refreshes the submit button and the warning level, comparing box state with the recorded
 * starting value.
 */
package com.emc.ecs.ui.commands.enablerebuildrebalance;

import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class EnableRebuildRebalancePanel extends MultiCommandPanel<StoragePool> {

    private EnableRebuildRebalanceController controller;
    private Map<EnableRebuildRebalanceController.ThrottlingType, JCheckBox> checkBoxMap;
    /**
     * Becomes true only after initPanelForm's deferred task runs. Until then, clicks reach the
     * controller as non-user changes. volatile makes the write visible to any reading thread.
     */
    private volatile boolean panelIsInited = false;

    /**
     * Client property key holding a box's shared starting value. It is absent when the pools
     * disagreed.
     */
    private static final String INITIAL_VALUE = "INITIAL_VALUE";

    @Inject
    public EnableRebuildRebalancePanel(I18Ner i18n, ECSWindowManager manager,
                             EnableRebuildRebalanceController controller) {
        super(i18n, manager, "toggle-rebuild-rebalance-dialog", controller, null, CommonUiConfigurator.DangerousCommandLevel.Level0);
        setSecondaryConverter(getSpToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (EnableRebuildRebalanceController) controller;
    }

    @Override
    protected void addForm(JPanel formPanel) {

        // Both boxes are created here, so checkBoxMap is null until addForm runs; setEnabled and
        // initPanelForm depend on it.
        checkBoxMap = Maps.newHashMap();
        checkBoxMap.put(EnableRebuildRebalanceController.ThrottlingType.REBUILD, new JCheckBox(getString("rebuild-enabled")));
        checkBoxMap.put(EnableRebuildRebalanceController.ThrottlingType.REBALANCE, new JCheckBox(getString("rebalance-enabled")));

        GuiConfigurator.configCheckbox(i18n, checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD), checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE));

        this.bindCheckboxes(checkBoxMap);

        formPanel.add(checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD), "gaptop 12, gapbefore 12, wrap");
        formPanel.add(checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE), "gaptop 8, gapbefore 12, wrap");
    }

    private void bindCheckboxes(Map<EnableRebuildRebalanceController.ThrottlingType, JCheckBox> checkBoxMap) {

        for (final Map.Entry<EnableRebuildRebalanceController.ThrottlingType, JCheckBox> entry : checkBoxMap.entrySet()) {
            entry.getValue().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The third argument makes a click count as a user change only once
                    // initialisation has finished.
                    controller.updatePolicy(entry.getValue().isSelected(), entry.getKey(), panelIsInited);
                    // The button follows the controller's send set. It is enabled after the first
                    // user click and stays enabled even if the box is clicked back.
                    submitButton.setEnabled(controller.canSubmit());
                    setDangerousCommandLevel();
                }
            });
        }
    }

    /**
     * Rebuild is tested first, so if both boxes started true and are both unchecked, the rebuild
     * Level3 warning wins over the rebalance Level1 one. A box with no recorded starting value, as
     * with mixed pools, never raises the level, because Boolean.TRUE.equals(null) is false.
     */
    private void setDangerousCommandLevel() {
        // disabling a rebuild that was initially enabled gets the highest warning level
        if (!checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).isSelected() &&
                Boolean.TRUE.equals(checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).getClientProperty(INITIAL_VALUE))) {

            CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(), submitButton, cancelButton, CommonUiConfigurator.DangerousCommandLevel.Level3,
                    i18n, this, commandPrefix, "danger-rebuild-title", "danger-rebuild-desc");
        } else if (!checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).isSelected() &&
                Boolean.TRUE.equals(checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).getClientProperty(INITIAL_VALUE))) {

            CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(), submitButton, cancelButton, CommonUiConfigurator.DangerousCommandLevel.Level1,
                    i18n, this, commandPrefix, "danger-rebalance-title", "danger-rebalance-desc");
        }  else {
            // set the default level
            CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(), submitButton, cancelButton, CommonUiConfigurator.DangerousCommandLevel.Level0,
                    i18n, this, commandPrefix, null, null);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the checkboxes are toggled; the call is not passed on to the superclass.
        for (JCheckBox checkBox : checkBoxMap.values()) {
            checkBox.setEnabled(enabled);
        }
    }

    public void initPanelForm(Set<StoragePool> storagePools) {

        // The returned label stays hidden until a mixed-value box is first clicked; the one-shot
        // listeners below then show it.
        final JLabel overwriteLabel = CommonUiConfigurator.setOverwrittenStuff(i18n, formPanel);

        boolean rebuildSame = true, rebalanceSame = true;
        // The set must be non-empty, since next() on an empty iterator throws. The first pool's
        // flags must be non-null, because equals is called on them.
        StoragePool firstSp = storagePools.iterator().next();
        Boolean firstPoolRebuild = firstSp.getRebuildEnabled(),
                firstPoolRebalance = firstSp.getRebalanceEnabled();

        // The first pool is compared with itself as well. For example, rebuild flags true, true,
        // false leave rebuildSame false, while rebalance flags true, true, true keep rebalanceSame
        // true.
        for (StoragePool storagePool : storagePools) {
            if (!firstPoolRebuild.equals(storagePool.getRebuildEnabled())) {
                rebuildSame = false;
            }
            if (!firstPoolRebalance.equals(storagePool.getRebalanceEnabled())) {
                rebalanceSame = false;
            }
        }

        if (rebuildSame) {
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).setSelected(firstPoolRebuild);
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).putClientProperty(INITIAL_VALUE, firstPoolRebuild);
            // Seeds the controller with the shared value without marking the type for sending.
            this.controller.updatePolicy(firstPoolRebuild, EnableRebuildRebalanceController.ThrottlingType.REBUILD, false);
        } else {
            // With mixed values the box stays unchecked and gets no INITIAL_VALUE, and the
            // controller keeps its default false for this type.
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).putClientProperty("SEMI_SELECTED", true);
            // The listener removes itself on its first click, so the overwrite label is shown once
            // and listeners do not pile up across clicks.
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            overwriteLabel.setVisible(true);
                            checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBUILD).removeActionListener(this);
                        }
                    }
            );
        }

        if (rebalanceSame) {
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).setSelected(firstPoolRebalance);
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).putClientProperty(INITIAL_VALUE, firstPoolRebalance);
            this.controller.updatePolicy(firstPoolRebalance, EnableRebuildRebalanceController.ThrottlingType.REBALANCE, false);
        } else {
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).putClientProperty("SEMI_SELECTED", true);
            this.checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            overwriteLabel.setVisible(true);
                            checkBoxMap.get(EnableRebuildRebalanceController.ThrottlingType.REBALANCE).removeActionListener(this);
                        }
                    }
            );
        }

        // Deferred so that events already queued on the event thread run first and still reach the
        // controller as non-user changes.
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        panelIsInited = true;
                    }
                }
        );
    }
}
