/*
 * Builds and drives a dialog form that edits the rebalance and rebuild I/O priority policies of
 * one or more storage pools. addForm lays out, for each throttling type, a column with four policy
 * radio buttons and five numeric fields, whose widgets live in a TypeComponents instance.
 * initPanelForm then loads the selected pools' current values: matching values are shown through
 * the controller, and differing values put the type into a "semi-selected" state. Radio and text
 * listeners report each change to SetSpIoPriorityController and recompute whether submit is
 * allowed. addForm must run before initPanelForm and setEnabled, since it creates the maps they
 * read.
 */
package com.emc.ecs.ui.commands.editspiopriority;

import com.emc.ecs.api.model.gen.IoPriorityPolicy;
import com.emc.ecs.api.model.gen.IoPriorityPolicyParams;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningLabel;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.commands.editspiopriority.SetSpIoPriorityController.ThrottlingType;
import com.emc.ecs.ui.components.DigitDocumentFilter;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import static com.emc.ecs.ui.commands.common.CommonUiConfigurator.setOverwrittenStuff;
import static com.emc.ecs.ui.commands.editspiopriority.SetSpIoPriorityController.ThrottlingType.REBALANCE;
import static com.emc.ecs.ui.commands.editspiopriority.SetSpIoPriorityController.ThrottlingType.REBUILD;

public class SetSpIoPriorityPanel extends MultiCommandPanel<StoragePool> {
    /**
     * Widgets for each throttling type, keyed by type; the per-row lambdas and radio listeners
     * look their type up here on every event.
     */
    private Map<ThrottlingType, TypeComponents> componentMaps;
    /**
     * The column panel of each type, kept so initPanelForm can attach the overwrite label to the
     * right column.
     */
    private Map<ThrottlingType, JPanel> panelMap;
    /**
     * Filled in initPanelForm and read by the semi-selection listeners, which make the label
     * visible on the first user edit.
     */
    private Map<ThrottlingType, JLabel> overwriteLabelMap;
    /**
     * Typed view of the controller passed to the constructor, set through setSpecificController.
     */
    private SetSpIoPriorityController controller;
    /**
     * Stays false while initPanelForm loads pool values, so text changes made by that load are not
     * recorded as user edits; written on the event thread later and read by document listeners.
     */
    private volatile boolean bindFinished = false;

    @Inject
    public SetSpIoPriorityPanel(I18Ner i18n, ECSWindowManager windowManager, SetSpIoPriorityController commandController) {
        super(i18n, windowManager, "edit-sp-io-priority-dialog", commandController, null, CommonUiConfigurator.DangerousCommandLevel.Level1);

        setSecondaryConverter(getSpToPdFunction());
    }

    @Override
    protected void setSpecificController(CommandController cmdController) {
        // Kept as the concrete type because this panel calls controller methods that the base
        // CommandController does not expose.
        controller = (SetSpIoPriorityController) cmdController;
    }

    @Override
    protected void addForm(JPanel panel) {
        componentMaps = Maps.newHashMap();
        overwriteLabelMap = Maps.newHashMap();
        panelMap = Maps.newHashMap();

        // Only these two types get components, so the loop below relies on ThrottlingType having
        // no other values.
        componentMaps.put(REBALANCE, new TypeComponents());
        componentMaps.put(REBUILD, new TypeComponents());

        // Used so that exactly one vertical separator goes between the first column and the next
        // one; with two types this yields a single divider.
        boolean first = true;
        for (ThrottlingType type : ThrottlingType.values()) {
            final JPanel policyPanel = new JPanel(new MigLayout());
            panelMap.put(type, policyPanel);
            policyPanel.setOpaque(false);
            final TypeComponents components = componentMaps.get(type);

            // The title is built from the "policy" string with the localized type name as its
            // argument.
            JLabel titleLabel = new JLabel(getString("policy", getString(type.name())));
            GuiConfigurator.configLabels(i18n, titleLabel);

            policyPanel.add(titleLabel, "gapleft 12, gaptop 12, wrap");

            GuiConfigurator.configRadioButton(components.ioUnlimited, i18n);
            GuiConfigurator.configRadioButton(components.limitConcurrentIo, i18n);
            GuiConfigurator.configRadioButton(components.favorAppIo, i18n);
            GuiConfigurator.configRadioButton(components.dynamicBw, i18n);

            // A fresh group per type keeps the rebalance and rebuild choices independent; within
            // one type only one of the four policies can be selected.
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(components.ioUnlimited);
            buttonGroup.add(components.limitConcurrentIo);
            buttonGroup.add(components.favorAppIo);
            buttonGroup.add(components.dynamicBw);

            // Listeners are attached through the group, so every button added above reports to the
            // same per-type listener.
            bindPolicyOptions(buttonGroup, type);
            policyPanel.add(components.ioUnlimited, "gapleft 17, gaptop 4, wrap");
            policyPanel.add(components.limitConcurrentIo, "gapleft 17,gaptop 4, wrap");
            policyPanel.add(components.favorAppIo, "gapleft 17,gaptop 4, wrap");
            policyPanel.add(components.dynamicBw, "gapleft 17,gaptop 4, wrap, gapbottom 15");


            // row panel for the text fields
            final JPanel rowPanel = new JPanel(new MigLayout("insets 0", "[][][]", "[]"));
            // Each configRow call adds a label, field and unit triple as one line of this
            // three-column grid and records the triple in a level list. Level 2 holds concurrent
            // IOs, level 3 the bandwidth limit, and level 4 the three application thresholds.
            rowPanel.setOpaque(false);
            configRow(rowPanel, components.numOfConcurrentIosPerDevice, components.level2Components, "concurrentIos", type);
            configRow(rowPanel, components.bwLimitPerDeviceInKbps, components.level3Components, "bwLimit", type);
            configRow(rowPanel, components.appIopsPerDeviceThreshold, components.level4Components, "appIops", type);
            configRow(rowPanel, components.appBwPerDeviceThresholdInKbps, components.level4Components, "appBw", type);
            configRow(rowPanel, components.quietPeriodInMsec, components.level4Components, "quietPeriod", type);
            policyPanel.add(rowPanel, "gapleft 10, gapright 10, gapbottom 10, wrap");

            policyPanel.add(components.warningLabel, "gapleft 10, wrap, hidemode 3");

            panel.add(policyPanel, "top");
            if (first) {
                first = false;
                GuiConfigurator.addVSeparator(i18n, panel);
            }
        }
    }

    /**
     * Adds one labelled numeric field to the grid and registers its three widgets in
     * rowComponents, so the showLevel methods can hide or show the whole row together.
     */
    private void configRow(JPanel rowPanel, JTextField textField, final List<JComponent> rowComponents, String fieldKey, final ThrottlingType type) {
        JLabel textLabel = new JLabel(getString(fieldKey + "-row", getString(type.name())));
        // When the unit text is empty a single space is used, so the third column still gets a
        // label to align and toggle.
        JLabel unitLabel = new JLabel(getString(fieldKey + "-size").length() > 0 ? getString(fieldKey + "-size") : " ");

        GuiConfigurator.configLabels(i18n, unitLabel, textLabel);

        rowPanel.add(textLabel);
        GuiConfigurator.configTextFields(i18n, textField);
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DigitDocumentFilter(10));
        rowPanel.add(textField);
        // The digit filter is installed first, so the listener only sees text that has passed
        // through it.
        textField.getDocument().addDocumentListener(new TextChangeAdapter() {
            @Override
            public void updateText(DocumentEvent e) {
                // Only edits made after initial loading mark this type as needing a throttling
                // request; values written by initPanelForm leave it unmarked.
                if (bindFinished) {
                    controller.setSendThrottlingRequest(type);
                }
                // Submit state is recomputed on every text change, including during loading, from
                // the contents of both types.
                submitButton.setEnabled(controller.canSubmit(componentMaps));
            }
        });
        rowPanel.add(unitLabel, "wrap");
        rowComponents.add(textLabel);
        rowComponents.add(textField);
        rowComponents.add(unitLabel);
    }

    /**
     * Overrides the panel's own enabling so that only the radio buttons and fields of both types
     * are toggled; titles, unit labels and warnings keep their state. Requires addForm to have
     * created componentMaps.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (ThrottlingType type : ThrottlingType.values()) {
            componentMaps.get(type).setEnabled(enabled);
        }
    }

    /**
     * Shows the current policies of the given pools. The set must not be empty, because the first
     * element is fetched without a check. Each type is compared separately: if every pool matches
     * the first pool, that policy is pushed into the UI; otherwise the type goes to
     * semi-selection. For example, two pools with equal rebuild parameters but different rebalance
     * parameters show the rebuild values and leave rebalance semi-selected.
     */
    public void initPanelForm(Set<StoragePool> storagePools) {
        // Overwrite labels are created before setSemiSelection runs, because its listeners read
        // them from overwriteLabelMap.
        overwriteLabelMap.put(REBALANCE, setOverwrittenStuff(i18n, panelMap.get(REBALANCE)));
        overwriteLabelMap.put(REBUILD, setOverwrittenStuff(i18n, panelMap.get(REBUILD)));

        boolean rebuildPolicySame = true;
        boolean rebalancePolicySame = true;

        boolean rebuildEnabled = true;
        boolean rebalanceEnabled = true;

        // Any pool can serve as the reference, since the loop only tests whether every pool equals
        // it; the reference pool also compares equal to itself.
        StoragePool mainStoragePool = storagePools.iterator().next();
        IoPriorityPolicyParams mainPoolRebuildParams = getIoPolicyParams(mainStoragePool, REBUILD);
        IoPriorityPolicyParams mainPoolRebalanceParams = getIoPolicyParams(mainStoragePool, REBALANCE);

        for (StoragePool pool : storagePools) {
            if (!equals(getIoPolicyParams(pool, REBALANCE), mainPoolRebalanceParams)) {
                rebalancePolicySame = false;
            }
            if (!equals(getIoPolicyParams(pool, REBUILD), mainPoolRebuildParams)) {
                rebuildPolicySame = false;
            }

            // The enabled flags are ANDed across pools, so a single pool with rebuild disabled
            // makes rebuildEnabled false for the warning below.
            if (!getEnabled(pool, REBUILD)) {
                rebuildEnabled = false;
            }
            if (!getEnabled(pool, REBALANCE)) {
                rebalanceEnabled = false;
            }
        }

        if (rebuildPolicySame) {
            // Passes false for the third argument, whereas the radio listener in bindPolicyOptions
            // passes true for user-selected policies.
            controller.updatePolicy(mainPoolRebuildParams.getPolicy(), REBUILD, false);
            controller.updateUi(mainPoolRebuildParams, componentMaps.get(REBUILD));
        } else {
            setSemiSelection(REBUILD);
        }

        if (rebalancePolicySame) {
            controller.updatePolicy(mainPoolRebalanceParams.getPolicy(), REBALANCE, false);
            controller.updateUi(mainPoolRebalanceParams, componentMaps.get(REBALANCE));
        } else {
            setSemiSelection(REBALANCE);
        }

        controller.setWarning(rebalanceEnabled, REBALANCE, componentMaps.get(REBALANCE));
        controller.setWarning(rebuildEnabled, REBUILD, componentMaps.get(REBUILD));


        // The flag is set in a later event-queue task, so document events raised by the loading
        // above, and any already queued, still see it false.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                bindFinished = true;
            }
        });
    }

    /**
     * Marks the type's four radio buttons and five fields with the SEMI_SELECTED client property,
     * each holding the set of its own kind. It also adds one-shot listeners: the first radio
     * action, or the first text change, shows the overwrite label, removes that listener from
     * every member of its set, and sets the other kind's property to false.
     */
    private void setSemiSelection(final ThrottlingType throttlingType) {
        final Set<JRadioButton> radioButtons = Sets.newHashSet();
        radioButtons.add(componentMaps.get(throttlingType).dynamicBw);
        radioButtons.add(componentMaps.get(throttlingType).favorAppIo);
        radioButtons.add(componentMaps.get(throttlingType).ioUnlimited);
        radioButtons.add(componentMaps.get(throttlingType).limitConcurrentIo);

        final Set<JTextField> textFields = Sets.newHashSet();
        textFields.add(componentMaps.get(throttlingType).appBwPerDeviceThresholdInKbps);
        textFields.add(componentMaps.get(throttlingType).appIopsPerDeviceThreshold);
        textFields.add(componentMaps.get(throttlingType).numOfConcurrentIosPerDevice);
        textFields.add(componentMaps.get(throttlingType).quietPeriodInMsec);
        textFields.add(componentMaps.get(throttlingType).bwLimitPerDeviceInKbps);


        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                overwriteLabelMap.get(throttlingType).setVisible(true);
                for (JRadioButton radioButton : radioButtons) {
                    // Removing the shared listener from every button makes this reaction happen
                    // only once per semi-selection, whichever button is clicked.
                    radioButton.removeActionListener(this);
                }
                for (JTextField textField : textFields) {
                    textField.putClientProperty("SEMI_SELECTED", false);
                }
            }
        };
        for (JRadioButton radioButton : radioButtons) {
            // Each button stores the whole set of its siblings, not a flag, so code that reads the
            // property can reach all the buttons in the group.
            radioButton.putClientProperty("SEMI_SELECTED", radioButtons);
            radioButton.addActionListener(actionListener);
        }

        TextChangeAdapter documentListener = new TextChangeAdapter() {
            @Override
            public void updateText(DocumentEvent e) {
                overwriteLabelMap.get(throttlingType).setVisible(true);
                for (JTextField textField : textFields) {
                    // Same one-shot removal as for the radio buttons, applied to the listener
                    // shared by all five documents.
                    textField.getDocument().removeDocumentListener(this);
                }
                for (JRadioButton radioButton : radioButtons) {
                    radioButton.putClientProperty("SEMI_SELECTED", false);
                }
            }
        };
        for (JTextField textField : textFields) {
            textField.putClientProperty("SEMI_SELECTED", textFields);
            textField.getDocument().addDocumentListener(documentListener);
        }

    }

    /**
     * Selects the pool's rebalance flag for REBALANCE and its rebuild flag for any other type.
     */
    private Boolean getEnabled(StoragePool pool, ThrottlingType type) {
        if (type == REBALANCE)
            return pool.getRebalanceEnabled();
        return pool.getRebuildEnabled();
    }

    /**
     * Selects the rebalance parameters for REBALANCE and the rebuild parameters for any other
     * type.
     */
    private IoPriorityPolicyParams getIoPolicyParams(StoragePool pool, ThrottlingType type) {
        if (type == REBALANCE)
            return pool.getRebalancePolicyParams();
        return pool.getRebuildPolicyParams();
    }

    /**
     * Compares two parameter sets on the policy, then only on the fields that policy uses. For
     * example, two LIMIT_NUM_OF_CONCURRENT_IOS sets with 8 concurrent IOs are equal even when
     * their bandwidth limits differ, while FAVOR_APP_IO also compares the bandwidth limit. A
     * policy not listed here always compares unequal.
     */
    private boolean equals(IoPriorityPolicyParams params1, IoPriorityPolicyParams params2) {
        // Calls equals on the first set's policy, so that policy must be non-null.
        if (!params1.getPolicy().equals(params2.getPolicy())) {
            return false;
        }
        if (params1.getPolicy() == IoPriorityPolicy.IO_UNLIMITED) {
            return true;
        } else if (params1.getPolicy() == IoPriorityPolicy.LIMIT_NUM_OF_CONCURRENT_IOS) {
            return params1.getNumOfConcurrentIosPerDevice().equals(params2.getNumOfConcurrentIosPerDevice());
        } else if (params1.getPolicy() == IoPriorityPolicy.FAVOR_APP_IO) {
            return params1.getNumOfConcurrentIosPerDevice().equals(params2.getNumOfConcurrentIosPerDevice()) &&
                    params1.getBwLimitPerDeviceInKbps().equals(params2.getBwLimitPerDeviceInKbps());
        } else if (params1.getPolicy() == IoPriorityPolicy.DYNAMIC_BW_THROTTLE) {
            return params1.getNumOfConcurrentIosPerDevice().equals(params2.getNumOfConcurrentIosPerDevice()) &&
                    params1.getBwLimitPerDeviceInKbps().equals(params2.getBwLimitPerDeviceInKbps()) &&
                    params1.getAppBwPerDeviceThresholdInKbps().equals(params2.getAppBwPerDeviceThresholdInKbps()) &&
                    params1.getAppIopsPerDeviceThreshold().equals(params2.getAppIopsPerDeviceThreshold()) &&
                    params1.getQuietPeriodInMsec().equals(params2.getQuietPeriodInMsec());
        }
        return false;
    }


    /**
     * Holds the widgets of one throttling type. Radio buttons carry their IoPriorityPolicy as a
     * tag, which bindPolicyOptions reads back. The level lists are filled by configRow in addForm,
     * so they are empty until then.
     */
    class TypeComponents {
        public WarningLabel warningLabel;
        public ECSRadioButton<IoPriorityPolicy> ioUnlimited;
        public ECSRadioButton<IoPriorityPolicy> limitConcurrentIo;
        public ECSRadioButton<IoPriorityPolicy> favorAppIo;
        public ECSRadioButton<IoPriorityPolicy> dynamicBw;
        public List<JComponent> level4Components = new ArrayList<>();
        public List<JComponent> level3Components = new ArrayList<>();
        public List<JComponent> level2Components = new ArrayList<>();

        public JTextField numOfConcurrentIosPerDevice = new JTextField(4);
        public JTextField bwLimitPerDeviceInKbps = new JTextField(4);
        public JTextField appIopsPerDeviceThreshold = new JTextField(4);
        public JTextField appBwPerDeviceThresholdInKbps = new JTextField(4);
        public JTextField quietPeriodInMsec = new JTextField(4);

        /**
         * The nine user-editable widgets toggled by setEnabled; the warning label and the row
         * labels are deliberately outside this list.
         */
        public final List<JComponent> inputComponents = new ArrayList<>();


        public TypeComponents() {
            // Refers to the outer panel's i18n, so instances can only be built by the panel, as
            // addForm does.
            warningLabel = new WarningLabel(i18n, new WarningUtil(SetSpIoPriorityPanel.this.i18n));
            GuiConfigurator.configLabels(i18n, warningLabel);

            ioUnlimited = new ECSRadioButton<>(IoPriorityPolicy.IO_UNLIMITED, getString("policy-unlimit"));
            ioUnlimited.setOpaque(false);

            limitConcurrentIo = new ECSRadioButton<>(IoPriorityPolicy.LIMIT_NUM_OF_CONCURRENT_IOS, getString("policy-limit-concurrent"));
            limitConcurrentIo.setOpaque(false);

            favorAppIo = new ECSRadioButton<>(IoPriorityPolicy.FAVOR_APP_IO, getString("policy-favor-app"));
            favorAppIo.setOpaque(false);

            dynamicBw = new ECSRadioButton<>(IoPriorityPolicy.DYNAMIC_BW_THROTTLE, getString("policy-dynamic"));
            dynamicBw.setOpaque(false);

            inputComponents.add(ioUnlimited);
            inputComponents.add(limitConcurrentIo);
            inputComponents.add(favorAppIo);
            inputComponents.add(dynamicBw);

            inputComponents.add(numOfConcurrentIosPerDevice);
            inputComponents.add(bwLimitPerDeviceInKbps);
            inputComponents.add(appIopsPerDeviceThreshold);
            inputComponents.add(appBwPerDeviceThresholdInKbps);
            inputComponents.add(quietPeriodInMsec);
        }

        private void showComponents(List<JComponent> comps, boolean show) {
            for (JComponent comp : comps) {
                comp.setVisible(show);
            }
        }

        private void enableComponents(List<JComponent> comps, boolean show) {
            for (JComponent comp : comps) {
                comp.setEnabled(show);
            }
        }

        /**
         * Each level shows its own rows plus those of all lower levels. Level 1 hides all five
         * rows, leaving only the radio buttons; level 3, for example, shows the concurrent-IO and
         * bandwidth-limit rows and hides the three level-4 rows.
         */
        public void showLevel1Components() {
            showComponents(level2Components, false);
            showComponents(level3Components, false);
            showComponents(level4Components, false);
        }

        public void showLevel2Components() {
            showComponents(level2Components, true);
            showComponents(level3Components, false);
            showComponents(level4Components, false);
        }

        public void showLevel3Components() {
            showComponents(level2Components, true);
            showComponents(level3Components, true);
            showComponents(level4Components, false);
        }

        public void showLevel4Components() {
            showComponents(level2Components, true);
            showComponents(level3Components, true);
            showComponents(level4Components, true);
        }

        public void setEnabled(boolean enabled) {
            enableComponents(inputComponents, enabled);
        }
    }

    /**
     * Gives every button in the group one shared listener. On a click it reads the policy from the
     * button's tag, updates the controller for this type, lets the controller hide fields the
     * policy does not use, and recomputes whether submit is allowed.
     */
    private void bindPolicyOptions(ButtonGroup buttonGroup, final ThrottlingType throttlingType) {
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                ECSRadioButton<IoPriorityPolicy> button = (ECSRadioButton) e.getSource();
                controller.updatePolicy(button.getTag(), throttlingType, true);
                controller.hideNonRelevantValues(button.getTag(), componentMaps.get(throttlingType));
                submitButton.setEnabled(controller.canSubmit(componentMaps));
            }
        };

        Enumeration<AbstractButton> buttons = buttonGroup.getElements();
        while (buttons.hasMoreElements()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ECSRadioButton<IoPriorityPolicy> button = (ECSRadioButton) buttons.nextElement();
            button.addActionListener(actionListener);
        }
    }

}
