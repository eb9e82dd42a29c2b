/*
 * Builds the add-storage-pool form: a row with the domain name and the pool name, then a
 * separator, then a RAM-cache section with an enable checkbox and cached/passthrough radio
 * buttons. Listeners push each control's value into AddSpController as the user changes it, so the
 * controller holds the form state and reads no widgets at submit time. setDomain needs the form to
 * exist already, because it uses the name field and state icon that addForm creates. It sets the
 * handle, attaches the name enforcer to the state icon, the submit button and the name field, and
 * only then binds name edits to the controller.
 */
package com.emc.ecs.ui.commands.addsp;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.ECSRadioButton;
import com.emc.ecs.ui.components.StateIcon;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class AddSpPanel extends CommandPanel {
    private AddSpController controller;

    private StateIcon stateIcon;
    private JTextField nameField;
    private JLabel domainNameLabel;
    private JLabel domainLabel;
    private JCheckBox ramCacheCheckbox;
    private ECSRadioButton<CacheHandlingMode> cachedRadioButton;
    private ECSRadioButton<CacheHandlingMode> passthroughRadioButton;

    @Inject
    public AddSpPanel(I18Ner i18n, ECSWindowManager wm, AddSpController controller) {
        super(i18n, wm, "add-sp-dialog", controller, false, false, null,
                CommonUiConfigurator.DangerousCommandLevel.Level0);
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (AddSpController) controller;
    }

    private void addRamCacheSection(JPanel panel) {
        JLabel ramCacheSectionLabel = new JLabel(getString("ram-cache"));
        JLabel ramCacheWMSectionLabel = new JLabel(getString("ram-cache-write-mode"));
        ramCacheCheckbox = new JCheckBox();
        GuiConfigurator.configCheckbox(i18n, ramCacheCheckbox);
        GuiConfigurator.configLabels(i18n, ramCacheSectionLabel, ramCacheWMSectionLabel);
        ramCacheCheckbox.setText(getString("enable-ram-cache"));
        // Binding happens before the radio buttons exist. This works because the listener reads
        // the radio-button fields only when a click fires.
        bindRamCacheField(ramCacheCheckbox);

        // Each button carries its CacheHandlingMode as a tag, so one shared listener can tell
        // which mode was chosen.
        cachedRadioButton = new ECSRadioButton<>(CacheHandlingMode.CACHED,
                getString("cached"));
        passthroughRadioButton = new ECSRadioButton<>(CacheHandlingMode.PASSTHROUGH,
                getString("passthrough"));

        GuiConfigurator.configRadioButton(passthroughRadioButton, i18n);
        GuiConfigurator.configRadioButton(cachedRadioButton, i18n);

        // Grouping the two buttons lets only one mode be selected at a time.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(cachedRadioButton);
        buttonGroup.add(passthroughRadioButton);

        // Defaults
        ramCacheCheckbox.setSelected(true);
        // Calling setSelected from code fires no ActionEvent, so these defaults never reach the
        // controller; its initial field values must match them.
        cachedRadioButton.setSelected(true);

        // Listeners are attached after the defaults are set, so only user clicks update the
        // controller's mode.
        bindWriteHandlingMode(passthroughRadioButton, cachedRadioButton);

        // Every control in the section takes its own row; the radio buttons get a smaller leading
        // gap than the labels and the checkbox.
        panel.add(ramCacheSectionLabel, "gapbefore 12, gapbottom 7, span, wrap");
        panel.add(ramCacheCheckbox, "gapbefore 12, gapbottom 10, span, wrap");
        panel.add(ramCacheWMSectionLabel, "gapbefore 12, gapbottom 7, span, wrap");
        panel.add(cachedRadioButton, "gapbefore 7, span, wrap");
        panel.add(passthroughRadioButton, "gapbefore 7, span, wrap");
    }

    @SafeVarargs
    private final void bindWriteHandlingMode(ECSRadioButton<CacheHandlingMode>... radioButtons) {
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast assumes that the event source is one of the bound ECSRadioButtons,
                // whose tag holds the mode given at construction.
                CacheHandlingMode mode = (CacheHandlingMode) ((ECSRadioButton<?>) e.getSource()).getTag();
                controller.setWriteHandlingMode(mode);
            }
        };

        // Both radio buttons share a single listener instance.
        for (final ECSRadioButton<CacheHandlingMode> radioButton : radioButtons) {
            radioButton.addActionListener(actionListener);
        }
    }

    private void addNameRow(JPanel panel) {
        domainLabel = new JLabel(getString("domain"));
        domainNameLabel = new JLabel();
        JLabel nameLabel = new JLabel(getString("name"));
        nameField = new JTextField(14);

        GuiConfigurator.configTextFields(i18n, new JTextField[]{nameField});
        GuiConfigurator.configLabels(i18n, domainLabel, domainNameLabel, nameLabel);

        stateIcon = new StateIcon(i18n, false);
        // The icon starts by showing the Empty warning, which matches the blank name field.
        stateIcon.toggleWarning(WarningUtil.WarningCause.Empty, true);

        // Both label cells use the same fixed width so that the domain name and the name field
        // line up in one column.
        panel.add(domainLabel, "gaptop 8, gapbottom 5, gapbefore 12, span, split 2, w 140!");
        panel.add(domainNameLabel, "wrap");
        panel.add(nameLabel, "gapbottom 10, gapbefore 12, span, split 3, w 140!");
        panel.add(nameField);
        panel.add(stateIcon, "gapbefore 3, wrap");
    }

    private void bindRamCacheField(final JCheckBox ramCacheCheckbox) {
        ramCacheCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unchecking the checkbox disables the mode radio buttons, but the last chosen
                // mode stays in the controller and is still sent along with ramCacheEnabled false.
                boolean isSelected = ramCacheCheckbox.isSelected();
                controller.setRamCacheEnabled(isSelected);
                cachedRadioButton.setEnabled(isSelected);
                passthroughRadioButton.setEnabled(isSelected);
            }
        });
    }

    private void bindNameField(final JTextField nameField) {
        nameField.getDocument().addDocumentListener(new TextChangeAdapter() {
            @Override
            public void updateText(DocumentEvent e) {
                // Every document change pushes the whole current text, so the controller always
                // holds the latest name, including an empty string.
                controller.setName(nameField.getText());
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        nameField.setEnabled(enabled);
        ramCacheCheckbox.setEnabled(enabled);
        cachedRadioButton.setEnabled(enabled);
        passthroughRadioButton.setEnabled(enabled);
    }

    @Override
    protected void addForm(JPanel panel) {
        // The name row is added first, then the separator, then the cache section, and that order
        // sets their top-to-bottom placement.
        addNameRow(panel);
        GuiConfigurator.addSeparator(i18n, this);
        addRamCacheSection(panel);
    }

    /**
     * Called by the controller's initPanelForm with the protection domain's display name.
     */
    protected void setDomainTitle(String title) {
        domainNameLabel.setText(title);
    }

    public void setDomain(Handle domainHandle) {
        // The handle is set first. The enforcer then receives the controller's handle and model
        // along with StoragePool.class.
        super.setHandle(domainHandle);

        CommonUiConfigurator.bindNameEnforcer(stateIcon, submitButton, nameField, StoragePool.class,
                controller.getHandle(), controller.getModel(), null, true);
        // Name edits start reaching the controller only from this point on, so setName has no
        // effect before setDomain runs.
        bindNameField(nameField);
    }
}
