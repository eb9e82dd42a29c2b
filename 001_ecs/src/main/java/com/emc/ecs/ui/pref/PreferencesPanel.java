/*
 * Builds a Swing preferences dialog as a vertical stack of titled sections: numeric text fields,
 * checkboxes and a log-level combo box, laid out with MigLayout, with save/close buttons and a
 * status bar docked below. Every control is wired to PreferencesController. Checkboxes and buttons
 * take their Actions from it, checkbox clicks push the new state back through its setters, and
 * numeric fields get documents with validation the controller attaches. In the other direction,
 * the controller drives the panel through updateText, updateStatusBar, the set...Selection methods
 * and setLogLevelsList, so the panel hands itself to the controller only once all components
 * exist.
 */
package com.emc.ecs.ui.pref;

import com.emc.ecs.ui.components.ButtonState;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.StatusBar;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesPanel extends DialogPanel implements ECSPanel {

    private static final Logger log = LoggerFactory.getLogger(PreferencesPanel.class);
    /**
     * Numeric fields keyed by preference. createField fills this map, and updateText looks fields
     * up here.
     */
    private final Map<PreferenceKey, JTextComponent> map = new EnumMap<>(PreferenceKey.class);
    private final I18Ner i18n;
    private final PreferencesController controller;
    private final StatusBar statusBar;
    private JCheckBox showClock;
    private JCheckBox advancedDashboard;
    private JCheckBox advancedSheet;
    private JCheckBox backendAdvancedPresets;
    private JComboBox logLevels;
    /**
     * Fixed width of 370 and height of 580, passed to DialogPanel by the constructor.
     */
    public static final Dimension dimension = new Dimension(370, 580);

    @Inject
    public PreferencesPanel(I18Ner i18n, PreferencesController controller) {
        super(i18n, i18n.x("preferences"), dimension.width, dimension.height);

        this.i18n = i18n;
        this.controller = controller;

        // No insets, zero vertical gap between rows, one column with a 15 px left gap and push
        // space after it, and a 10 px gap above the first row.
        setLayout(new MigLayout("ins 0, fill, gapy 0!", "15[]push", "10[]"));

        // Each section ends its rows with wrap, so the order of these calls is the top-to-bottom
        // order of the sections in the dialog.
        addGeneralSection(this);
        addLoginSection(this);
        addDashboardSection(this);
        addClockSection(this);
        addPropertySheetSection(this);
        addBackendAdvancedPresetsSection(this);
        addSupportSection(this);

        // The buttons
        JPanel buttonsPanel = createButtonsPanel();
        // Buttons and status bar are docked to the south edge rather than placed in the section
        // grid, so they stay below every section.
        add(buttonsPanel, "south, center, push");

        statusBar = createStatusBar();
        add(statusBar, "south, center, push");
        // Called last, so any call the controller makes back on the panel finds the checkboxes,
        // combo box and status bar already created.
        controller.setPanel(this);
    }

    private void addGeneralSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-general-title"), innerPanel);
        // The bounds 1 and 60 are handed to the controller's document validation for the polling
        // interval.
        addTextField(PreferenceKey.PollingInterval, innerPanel, 1, 5, 60);
        addSeparator(innerPanel);
    }

    private void addLoginSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-login-title"), innerPanel);
        // This checkbox gets no listener and is kept in no field, so its behaviour comes only from
        // the controller's action, and the panel has no setter for its state.
        innerPanel.add(createCheckbox(controller.getClearHistoryAction()), "span, grow, wrap");
        addSeparator(innerPanel);
    }

    private void addDashboardSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-dashboard-title"), innerPanel);
        addTextField(PreferenceKey.AveragePeriod, innerPanel, 1, 60, 300);
        // advanced mode
        advancedDashboard = createCheckbox(controller.getShowAdvancedDashboard());
        // A click runs both the bound Action and this listener, which reports the new checked
        // state to the controller.
        advancedDashboard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setShowAdvancedDashboard(advancedDashboard.isSelected());
            }
        });
        innerPanel.add(advancedDashboard, "span, grow, wrap");
        addSeparator(innerPanel);
    }

    private void addClockSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-clock-title"), innerPanel);
        showClock = createCheckbox(controller.getShowClockAction());
        showClock.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setShowClock(showClock.isSelected());
            }
        });
        innerPanel.add(showClock, "span, grow, wrap");
        addSeparator(innerPanel);
    }

    private void addPropertySheetSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-sheet-title"), innerPanel);
        // advanced mode
        advancedSheet = createCheckbox(controller.getShowAdvancedSheet());
        advancedSheet.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setShowAdvancedSheet(advancedSheet.isSelected());
            }
        });
        innerPanel.add(advancedSheet, "span, grow, wrap");
        addSeparator(innerPanel);
    }

    private void addBackendAdvancedPresetsSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-backend-title"), innerPanel);
        backendAdvancedPresets = createCheckbox(controller.getBackendAdvancedPresetsAction());
        backendAdvancedPresets.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.setShowBackendAdvancedPresets(backendAdvancedPresets.isSelected());
            }
        });
        innerPanel.add(backendAdvancedPresets, "span, grow, wrap");
        addSeparator(innerPanel);
    }

    private void addSupportSection(JPanel innerPanel) {
        newSectionTitle(i18n.x("pref-support-title"), innerPanel);
        logLevels = new ECSComboBox<String>(i18n);
        // The controller's item listener also hears selection changes made by setSelectedIndex in
        // setLogLevelsList, not just user picks.
        logLevels.addItemListener(controller.getLogLevelChanged());
        // The label and the combo box share one row, with a fixed 5 px gap between them.
        innerPanel.add(createLabel(i18n.x("pref-label-LogLevel")), "split 3");
        innerPanel.add(logLevels, "gap 5!, wrap");
        addSeparator(innerPanel);
    }

    private void newSectionTitle(String text, JPanel innerPanel) {
        JLabel title = new JLabel(text);
        title.setForeground(i18n.getColor("pref-title-color"));
        title.setFont(i18n.getFont("pref-title-font"));
        // wrap starts the section's first control on a new row under the title.
        innerPanel.add(title, "wrap");
    }

    private void addSeparator(JPanel innerPanel) {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setFocusable(false);
        separator.setBackground(i18n.getColor("pref-separator-color"));
        // A 1 px rule stretched across the full width, ending the section's rows.
        innerPanel.add(separator, "growx, wrap, h 1");
    }

    private JCheckBox createCheckbox(Action action) {
        JCheckBox checkBox = new JCheckBox(action);
        GuiConfigurator.configCheckbox(i18n, checkBox);
        checkBox.setBackground(i18n.getColor("pref-bg-color"));

        return checkBox;
    }

    private StatusBar createStatusBar() {
        StatusBar statusBar = new StatusBar(i18n.getColor("pref-fg-color"));
        for (PreferencesController.StatusBarState state : PreferencesController.StatusBarState.values()) {
            String name = state.name();
            // Each StatusBarState constant is registered under its enum name with text from the
            // key "pref-" plus that name and no icon. A constant named X reads "pref-X", and
            // updateStatusBar later selects the entry by the same name.
            statusBar.addIconTextPair(name, i18n.x("pref-" + name), null);
        }
        statusBar.setOpaque(false);
        return statusBar;
    }

    private JPanel createButtonsPanel() {
        // Two growing columns 30 px apart. OK is right-aligned in the left column and Close
        // left-aligned in the right, so the pair sits around the centre.
        JPanel buttonsPanel = new JPanel(new MigLayout("fill", "[grow]30[grow]", "[fill, bottom]15!"));
        buttonsPanel.setOpaque(false);
        buttonsPanel.setBackground(i18n.getColor("pref-bg-color"));

        JButton okButton = new JButton();
        GuiConfigurator.configColored(i18n, okButton, controller.getOKAction(), i18n.x("pref-save"));
        buttonsPanel.add(okButton, "r");
        
        JButton exitButton = new JButton();
        GuiConfigurator.configColored(i18n, exitButton, controller.getExitAction(), i18n.x("close"));
        buttonsPanel.add(exitButton, "l");
        
        return buttonsPanel;
    }

    /**
     * Builds a rounded button whose colours follow the ButtonState property that the action fires.
     */
    private JButton createButton(Action action) {
        final JButton button = new JButton(action);
        final Color color = i18n.getColor("pref-button-color");

        button.setForeground(i18n.getColor("button-idle-fg"));
        // The border is a RoundedBorder, which the listener below relies on when it casts
        // getBorder() to recolour it.
        button.setBorder(new RoundedBorder(color, 1, 8, 5, 30, true));
        button.setBackground(color);
        button.setFocusPainted(false);
        button.setUI(new BasicButtonUI());

        // hook up event listener
        action.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts only to the property named after ButtonState's simple name and ignores
                // other action property changes. Idle restores the original pref-button-color
                // background.
                if (ButtonState.class.getSimpleName().equals(evt.getPropertyName())) {
                    ButtonState state = (ButtonState) evt.getNewValue();
                    switch (state) {
                        case Disabled:
                            button.setBackground(i18n.getColor("button-disabled"));
                            ((RoundedBorder) button.getBorder()).setColor(i18n.getColor("button-disabled"));
                            break;
                        case Rollover:
                            button.setBackground(i18n.getColor("button-hover"));
                            ((RoundedBorder) button.getBorder()).setColor(i18n.getColor("button-reg"));
                            break;
                        case Pressed:
                            button.setBackground(i18n.getColor("button-clicked"));
                            ((RoundedBorder) button.getBorder()).setColor(i18n.getColor("button-reg"));
                            break;
                        case Idle:
                            button.setBackground(color);
                            ((RoundedBorder) button.getBorder()).setColor(i18n.getColor("button-reg"));
                            break;
                    }
                }
            }
        });
        ButtonState.bindChangeListener(button);
        return button;

    }

    private void addTextField(PreferenceKey key, JPanel panel, Integer min, Integer def, Integer max) {
        // The localized label is a template with "{}" where the field goes. For example, "Poll
        // every {} seconds" splits into "Poll every " and " seconds". The template needs non-empty
        // text after the placeholder, because String.split drops trailing empty strings and
        // frags[1] would then be out of range.
        String[] frags = split(i18n.x("pref-label-" + key.name()));

        panel.add(createLabel(frags[0]), "split 3");
        // Field width is fixed at 50 px, regardless of content.
        panel.add(createField(key, min, def, max), "gap 5!, w 50!");
        panel.add(createLabel(frags[1]), "gap 5!, wrap");
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(i18n.getColor("pref-fg-color"));
        return label;
    }

    private String[] split(String label) {
        // The braces are escaped because split takes a regular expression.
        return label.split("\\{\\}");
    }

    private JTextField createField(PreferenceKey key, Integer min, Integer def, Integer max) {
        JTextField field = new JTextField();
        field.setHorizontalAlignment(SwingConstants.CENTER);
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setForeground(i18n.getColor("pref-input-fg-color"));
        field.setBackground(i18n.getColor("pref-input-bg-color"));
        field.setName(key.toString());
        field.setText(String.valueOf(def));

        PlainDocument doc = new PlainDocument();
        // The controller attaches checks against min and max to this document, so they govern
        // every edit made through the field once it is installed.
        controller.attachDocumentValidations(key, doc, min, max);
        field.setDocument(doc);
        // Registered so updateText can locate the field by key.
        map.put(key, field);

        return field;
    }

    protected void updateText(Preference preference) {
        Object value = preference.getValue();
        // A null preference value shows as an empty field instead of the text "null".
        if (value == null) {
            value = "";
        }
        // The key must be one registered by createField. Only PollingInterval and AveragePeriod
        // are registered here, and any other key would make get return null.
        map.get(preference.getKey()).setText(value.toString());
    }

    public void updateStatusBar(PreferencesController.StatusBarState state) {
        // Switches to the text registered under the state's enum name in createStatusBar.
        statusBar.changeText(state.name());
    }

    @Override
    public void shutdown() {
    }

    /**
     * setSelected fires no ActionEvent, so the controller can set the checkbox state without its
     * listener calling back into setShowAdvancedDashboard.
     */
    public void setAdvancedDashboardSelection(boolean selected) {
        advancedDashboard.setSelected(selected);
    }

    public void setAdvancedSheetSelection(boolean selected) {
        advancedSheet.setSelected(selected);
    }

    public void setBackendAdvancedPresetsSelection(boolean selected) {
        backendAdvancedPresets.setSelected(selected);
    }

    public void setShowClockSelection(boolean selected) {
        showClock.setSelected(selected);
    }

    /**
     * The new model replaces all previous entries. selected indexes into levels: -1 clears the
     * selection, and JComboBox throws IllegalArgumentException for any value below -1 or not less
     * than levels.length.
     */
    public void setLogLevelsList(String[] levels, int selected) {
        logLevels.setModel(new DefaultComboBoxModel(levels));
        logLevels.setSelectedIndex(selected);
    }
    
    @Override
    public void exit(){
        // Closing the dialog runs the same action as the Close button, passing a null event, so
        // that action must not depend on its event argument.
        controller.getExitAction().actionPerformed(null);
    }

}
