/*
 * Builds the alerts screen: a toolbar with severity and element-type filter combo boxes and
 * property-sheet toggle buttons, a five-column alerts table, and a docked property sheet on the
 * right. The injected AlertsController supplies the table model, selection model, toolbar actions,
 * element names and license days, and it receives the filter choices made in the combo boxes. Each
 * table cell gets the whole IAlert, or null, as its value. A renderer per column pulls the
 * severity, element type, element name or alert type out of that alert. Two static maps from
 * element class to display name and icon are filled during construction and read by both the table
 * and combo-box renderers, so they must be filled before anything is painted.
 */
package com.emc.ecs.ui.alerts;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.components.ECSComboBox;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSMainPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.propsheet.PropSheetPanel;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class AlertsPanel extends JPanel implements ECSMainPanel {

    /**
     * Set only in setTitleCustomizer, which also sets the title once.
     */
    private ECSWindowManager.ITitleCustomizer titleCustomizer;
    private final AlertsController controller;
    private final I18Ner i18n;
    /**
     * Created here so that addTable can configure it; its model comes from the controller.
     */
    private final JTable alertsTable = new JTable();
    private final PropSheetPanel propertySheetPanel;

    /**
     * Per-column renderers built by initRenderers; they must exist before addTable assigns them,
     * and the constructor order ensures this.
     */
    private AlertCellRenderer typeRenderer;
    private AlertCellRenderer severityRenderer;
    private AlertCellRenderer elementNameRenderer;
    private AlertCellRenderer elementTypeRenderer;
    private AlertCellRenderer rowNumRenderer;
    private DefaultTableCellRenderer headerRenderer;

    /**
     * Static, so shared by all instances and by the static nested combo-box renderers; each
     * construction puts the same six keys again with freshly localized names and icons. A missing
     * key yields null, which leaves the label's text or icon empty.
     */
    private static final Map<Class<? extends Handled>, String> classTypeToHumanName = Maps.newHashMap();
    private static final Map<Class<? extends Handled>, Icon> classTypeToIcons = Maps.newHashMap();

    /**
     * ItemType is the first entry of the type combo box and acts as a header meaning no type
     * filter.
     */
    private static enum CheckBoxTitle {
        ItemType, Severity
    }

    @Inject
    public AlertsPanel(AlertsController controller, I18Ner i18n, PropSheetPanel propertySheetPanel) {
        // Two columns: the table grows to fill the first, and the fixed-width property sheet takes
        // the second. The rows are a 10-pixel top gap, the toolbar row, then a growing row for the
        // table.
        super(new MigLayout("insets 0",
                "[l, grow, fill][]",
                "10![][grow, fill]"));
        this.controller = controller;
        this.i18n = i18n;
        this.propertySheetPanel = propertySheetPanel;
        setBackground(i18n.getColor("ecs-bg-color"));
        // Order matters: the maps must be filled before any renderer reads them, and the renderers
        // must exist before addTable installs them. The controller is given the panel only after
        // every component is built.
        populateHumanNames();
        initRenderers();
        initPanel();
        controller.setPanel(this);
    }

    private void initRenderers() {
        headerRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                // Column 0's header gets two leading spaces, matching the two-space prefix the
                // row-number renderer puts before each number, so the header lines up with them.
                // The 3-pixel bottom border in the page background color separates the header from
                // the first row.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (column == 0)
                    label.setText("  " + value);
                label.setForeground(i18n.getColor("alerts-header-font-bg-color"));
                label.setBackground(i18n.getColor("ecs-bg-color"));
                label.setFont(i18n.getFont("ecs-bold-font"));
                label.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, i18n.getColor("ecs-bg-color")));
                return label;
            }
        };
        typeRenderer = new AlertCellRenderer(i18n) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // For a null value the base renderer already blanks the text, so only the tooltip
                // is cleared. Otherwise the alert type's enum name is the localization key.
                if (value != null) {
                    IAlert alert = (IAlert) value;
                    // The license-expiry message takes the controller's current day count as a
                    // format argument, read each time the cell is painted.
                    if (alert.getAlertType() == IAlert.AlertType.LICENSE_ABOUT_TO_EXPIRE) {
                        long expireDays = controller.getLicenseExpireDays();
                        label.setText(i18n.x(alert.getAlertType().name(), expireDays));
                        label.setToolTipText(i18n.x(alert.getAlertType().name(), expireDays));
                    } else {
                        label.setText(i18n.x(alert.getAlertType().name()));
                        label.setToolTipText(i18n.x(alert.getAlertType().name()));
                    }
                } else {
                    label.setToolTipText(null);
                }
                return label;
            }
        };
        rowNumRenderer = new AlertCellRenderer(i18n) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // A null value gets the ok icon and empty text from the base renderer. Otherwise
                // the view row index is shown 1-based, so row 0 shows "  1", and the icon is
                // cleared because the same label is reused for every cell.
                if (value == null) {
                    label.setIcon(i18n.getIcon("ok-icon"));
                } else {
                    label.setText("  " + String.valueOf(row + 1));
                    label.setIcon(null);
                }
                return label;
            }
        };
        severityRenderer = new AlertCellRenderer(i18n) {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    IAlert alert = (IAlert) value;
                    String alertName = i18n.x(alert.getSeverity());
                    label.setText(alertName);
                    // MEDIUM and LOW get their own icon and color; every other severity, including
                    // ALERT_HIGH, falls to the else branch with the high icon and the error color.
                    if (alert.getSeverity() == IAlert.Severity.ALERT_MEDIUM) {
                        label.setIcon(i18n.getIcon("alert_medium-mini"));
                        label.setForeground(i18n.getColor("alert-warning-fg-color"));
                    } else if (alert.getSeverity() == IAlert.Severity.ALERT_LOW) {
                        label.setIcon(i18n.getIcon("alert_low-mini"));
                        label.setForeground(i18n.getColor("alert-info-fg-color"));
                    } else {
                        label.setIcon(i18n.getIcon("alert_high-mini"));
                        label.setForeground(i18n.getColor("alert-error-fg-color"));
                    }
                } else {
                    // The placeholder key depends on whether the controller reports an active
                    // filter, which tells "nothing matches the filter" apart from "no alerts at
                    // all".
                    label.setIcon(null);
                    label.setText(i18n.x(controller.isFilterOn() ? "alerts-table-no-alerts-for-filter" : "alerts-table-no-alerts"));
                }
                return label;
            }

        };
        elementTypeRenderer = new AlertCellRenderer(i18n) {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Both icon and text are cleared explicitly because one label instance is reused
                // for every cell in the column.
                if (value == null) {
                    label.setIcon(null);
                    label.setText("");
                } else {
                    IAlert alert = (IAlert) value;
                    // The affected object's type is the key into the static maps; a type not
                    // registered in populateHumanNames gives null text and no icon.
                    Class<? extends Handled> type = alert.getAffectedObject().getType();
                    label.setText(classTypeToHumanName.get(type));
                    label.setIcon(classTypeToIcons.get(type));
                }
                return label;
            }
        };
        elementNameRenderer = new AlertCellRenderer(i18n) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value == null) {
                    label.setText(null);
                    label.setToolTipText(null);
                } else {
                    IAlert alert = (IAlert) value;
                    // The controller supplies the name, and the same string becomes the tooltip,
                    // so a name cut short by the 350-pixel column cap can still be read in full.
                    label.setText(controller.getName(alert.getAffectedObject()));
                    label.setToolTipText(controller.getName(alert.getAffectedObject()));
                }
                return label;
            }
        };
    }

    private void populateHumanNames() {
        // Six element types are registered, each with a localized name and an icon. The type combo
        // box lists the same six classes, and TypeComboBoxRenderer reads both maps for them.
        classTypeToHumanName.put(com.emc.ecs.api.model.gen.System.class, i18n.x("system"));
        registerIcon(com.emc.ecs.api.model.gen.System.class);
        classTypeToHumanName.put(ProtectionDomain.class, i18n.x("protection-domain"));
        registerIcon(ProtectionDomain.class);
        classTypeToHumanName.put(Sds.class, i18n.x("sds"));
        registerIcon(Sds.class);
        classTypeToHumanName.put(StoragePool.class, i18n.x("storage-pool"));
        registerIcon(StoragePool.class);
        classTypeToHumanName.put(Device.class, i18n.x("device"));
        registerIcon(Device.class);
        classTypeToHumanName.put(Sdc.class, i18n.x("sdc"));
        registerIcon(Sdc.class);
    }

    private void registerIcon(Class<? extends Handled> type) {
        // The icon key is the class's simple name plus "-icon": Sds.class gives "Sds-icon", and
        // the gen System class gives "System-icon".
        classTypeToIcons.put(type, i18n.getIcon(String.format("%s-icon", type.getSimpleName())));
    }

    private static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private void initPanel() {
        // Add order fixes the layout order: the toolbar spans both columns and wraps, then the
        // table goes in the first column and the property sheet beside it.
        addToolbar();
        addTable();
        addPropertySheetPanel();
    }

    public void addToolbar() {
        JPanel toolbar = new JPanel();
        // No outer gaps at either end; the last column grows and aligns right, pushing later
        // content to the right edge.
        toolbar.setLayout(new MigLayout("insets 0"
                , "0![left][][grow, right]0!"
                , ""));
        toolbar.setOpaque(false);
        addSeverityComboBox(toolbar);
        addTypeComboBox(toolbar);
        addPropertySheetButtons(toolbar);
        // "span, wrap" makes the toolbar cover both panel columns and ends the row, so the table
        // starts in the next, growing row.
        add(toolbar, "span, wrap");
    }

    private void addSeverityComboBox(JPanel toolbar) {
        JLabel severityLabel = new JLabel(i18n.x("alerts-panel-severity-combobox-label"));
        GuiConfigurator.configLabels(i18n, severityLabel);
        final ECSComboBox<IAlert.Severity> severityComboBox = new ECSComboBox<IAlert.Severity>(i18n);
        severityComboBox.setMinimumSize(new Dimension(100, 25));
        severityComboBox.setRenderer(new SeverityComboBoxRenderer(i18n));
        // Each selection passes the chosen severity to the controller; the view does no filtering
        // itself.
        severityComboBox.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                IAlert.Severity selectedItem = severityComboBox.getSelectedItemGeneric();
                controller.setSeverityFilter(selectedItem);
            }
        });

        // ALERT_INFO is left out of the choices; the other severities are added in enum
        // declaration order.
        for (IAlert.Severity severity : IAlert.Severity.values()) {
            if (!(severity == IAlert.Severity.ALERT_INFO))
                severityComboBox.addItemGeneric(severity);
        }
        toolbar.add(severityLabel);
        toolbar.add(severityComboBox);
    }

    /**
     * Draws a severity choice as a row of up to three mini icons; one instance is reused for every
     * list entry and for the selected value.
     */
    static class SeverityComboBoxRenderer extends JPanel implements ListCellRenderer {
        private final I18Ner i18n;
        private final JLabel[] labels;

        SeverityComboBoxRenderer(I18Ner i18n) {
            this.i18n = i18n;
            setLayout(new MigLayout("insets 0",
                    "4[l, pref!]4[l, pref!]4[l, pref!]4",
                    "0[c, grow, fill]0"));

            // There is one label per severity value, but the layout defines three cells and
            // addSeverity uses only indices 0 to 2.
            labels = new JLabel[IAlert.Severity.values().length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new JLabel();
                labels[i].setOpaque(false);
                labels[i].setFont(i18n.getFont("ecs-normal-font"));
                labels[i].setForeground(i18n.getColor("ecs-combobox-fg-color"));
                add(labels[i]);
            }
        }


        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The component is reused, so icons left from the previous entry must be cleared
            // before this one is drawn.
            for (JLabel label : labels) {
                label.setIcon(null);
            }
            if (value != null) {
                IAlert.Severity severity = (IAlert.Severity) value;
                // The cases have no break, so they accumulate. ALERT_LOW sets labels 2, 1 and 0
                // (low, medium and high icons), ALERT_MEDIUM sets labels 1 and 0, and any other
                // value sets only label 0 with the high icon.
                switch (severity) {
                    case ALERT_LOW:
                        addSeverity(2, IAlert.Severity.ALERT_LOW);
                    case ALERT_MEDIUM:
                        addSeverity(1, IAlert.Severity.ALERT_MEDIUM);
                    default:
                        addSeverity(0, IAlert.Severity.ALERT_HIGH);
                }
            }
            // The labels are not opaque, so this background, chosen by selection state, shows
            // behind the icons.
            if (!isSelected) {
                setBackground(i18n.getColor("ecs-combobox-bg-color"));
            } else {
                setBackground(i18n.getColor("alerts-panel-hovered-combobox-bg-color"));
            }
            return this;
        }

        private void addSeverity(int index, IAlert.Severity severity) {
            // The icon key is the lowercase enum name plus "-mini": ALERT_MEDIUM gives
            // "alert_medium-mini", the same key the table's severity renderer uses.
            labels[index].setIcon(i18n.getIcon(String.format("%s-mini", severity.name().toLowerCase())));
        }
    }

    /**
     * Renders a type choice as an icon label followed by a text label.
     */
    static class TypeComboBoxRenderer extends JPanel implements ListCellRenderer {
        private final I18Ner i18n;
        private final JLabel[] labels;

        TypeComboBoxRenderer(I18Ner i18n) {
            this.i18n = i18n;
            setLayout(new MigLayout("insets 0"
                    , "4[l, pref!]4[grow, fill, l]4"
                    , "2[c, 24]2"));
            labels = new JLabel[2];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new JLabel();
                labels[i].setOpaque(false);
                labels[i].setFont(i18n.getFont("ecs-normal-font"));
                labels[i].setForeground(i18n.getColor("ecs-combobox-fg-color"));
                add(labels[i]);
            }
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // The ItemType header shows a bold title and no icon. A Class value shows the name and
            // icon from the static maps and resets the font to normal, because the shared label
            // may last have drawn the bold header. Any other value leaves the labels as they were.
            if (AlertsPanel.CheckBoxTitle.ItemType.equals(value)) {
                labels[1].setText(i18n.x("alerts-panel-item-type"));
                labels[1].setFont(i18n.getFont("ecs-bold-font"));
                labels[0].setIcon(null);
            } else if (value instanceof Class) {
                labels[1].setText(AlertsPanel.classTypeToHumanName.get(value));
                labels[1].setFont(i18n.getFont("ecs-normal-font"));
                labels[0].setIcon(AlertsPanel.classTypeToIcons.get(value));
            }
            if (!isSelected) {
                setBackground(i18n.getColor("ecs-combobox-bg-color"));
            } else {
                setBackground(i18n.getColor("alerts-panel-hovered-combobox-bg-color"));
            }
            return this;
        }
    }

    private void addTypeComboBox(JPanel toolbar) {
        final ECSComboBox<Object> typeComboBox = new ECSComboBox<Object>(i18n);
        typeComboBox.setMinimumSize(new Dimension(140, 25));
        typeComboBox.setRenderer(new TypeComboBoxRenderer(i18n));
        // Choosing a Class entry sets the controller's type filter; choosing the ItemType header,
        // or any other non-Class entry, clears it, so the header also means all types.
        typeComboBox.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object selectedItem = typeComboBox.getSelectedItemGeneric();
                if (selectedItem instanceof Class) {
                    controller.setTypeFilter((Class) selectedItem);
                } else {
                    controller.clearTypeFilter();
                }
            }
        });

        // Each of the six classes added after the header needs a key in both static maps, or it
        // renders with no name and no icon.
        typeComboBox.addItemGeneric(AlertsPanel.CheckBoxTitle.ItemType);
        typeComboBox.addItemGeneric(com.emc.ecs.api.model.gen.System.class);
        typeComboBox.addItemGeneric(ProtectionDomain.class);
        typeComboBox.addItemGeneric(StoragePool.class);
        typeComboBox.addItemGeneric(Sds.class);
        typeComboBox.addItemGeneric(Device.class);
        typeComboBox.addItemGeneric(Sdc.class);

        toolbar.add(typeComboBox, "gapbefore 10, l");
    }

    private void addPropertySheetButtons(JPanel toolbar) {
        // The buttons are built from the controller's toggle actions, so their text, icon and
        // enabled state follow those actions.
        List<ToggleAction> propertySheetActions = controller.getPropertySheetActions();
        boolean first = true;
        for (ToggleAction action : propertySheetActions) {
            JButton button = new JButton(action);
            GuiConfigurator.configIconButton(i18n, button, action);
            // The first button carries "split N", where N is the number of actions, so all the
            // buttons share one right-aligned cell with 10-pixel gaps and later buttons fill the
            // split.
            if (first) {
                toolbar.add(button, "split " + propertySheetActions.size() + ", right, gap 10");
            } else {
                toolbar.add(button, "right, gap 10");
            }
            first = false;
        }
    }


    private void addTable() {
        JScrollPane scrollPane = new JScrollPane(alertsTable);
        GuiConfigurator.configScrollPane(scrollPane, i18n.getColor("ecs-bg-color"));
        scrollPane.setBackground(i18n.getColor("ecs-bg-color"));
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        alertsTable.setFillsViewportHeight(true);
        // The columns 0 to 4 fetched below come from the column model JTable builds from this
        // model, so the model must be set first and must have at least five columns.
        alertsTable.setModel(controller.getAlertsTableModel());
        alertsTable.getTableHeader().setDefaultRenderer(headerRenderer);
        alertsTable.getTableHeader().setReorderingAllowed(false);
        TableColumn column0 = alertsTable.getColumnModel().getColumn(0);
        TableColumn column1 = alertsTable.getColumnModel().getColumn(1);
        TableColumn column2 = alertsTable.getColumnModel().getColumn(2);
        TableColumn column3 = alertsTable.getColumnModel().getColumn(3);
        TableColumn column4 = alertsTable.getColumnModel().getColumn(4);
        column0.setCellRenderer(rowNumRenderer);
        column1.setCellRenderer(severityRenderer);
        column2.setCellRenderer(elementTypeRenderer);
        column3.setCellRenderer(elementNameRenderer);
        column4.setCellRenderer(typeRenderer);
        // Column 4, the alert type, has no width caps, so it takes whatever width is left.
        column0.setMaxWidth(50);
        column1.setMaxWidth(90);
        column1.setPreferredWidth(90);
        column2.setMaxWidth(130);
        column2.setPreferredWidth(130);
        column3.setMaxWidth(350);
        column3.setPreferredWidth(350);
        // Row selection is kept in the controller's selection model; cell and column selection are
        // off, so a click selects a whole alert row.
        alertsTable.setSelectionModel(controller.getAlertsSelectionModel());
        alertsTable.setColumnSelectionAllowed(false);
        alertsTable.setCellSelectionEnabled(false);
        alertsTable.setRowSelectionAllowed(true);
        alertsTable.setDragEnabled(false);
        alertsTable.setShowGrid(false);
        // With no grid and zero margins, the only separation between rows is the 3-pixel bottom
        // border in the background color that each cell renderer draws inside the 36-pixel row.
        alertsTable.setRowMargin(0);
        alertsTable.getColumnModel().setColumnMargin(0);
        alertsTable.setRowHeight(36);
        alertsTable.setBackground(i18n.getColor("ecs-bg-color"));
        add(scrollPane);
    }

    private void addPropertySheetPanel() {
        // The panel can be built without a property sheet. The sheet starts hidden, "hidemode 2"
        // gives it no space while hidden, and the trailing "!" fixes its width to
        // PropSheetPanel.dimension.width once shown.
        if (propertySheetPanel != null) {
            propertySheetPanel.setVisible(false);
            propertySheetPanel.setDocked(true);
            add(propertySheetPanel, "hidemode 2, width " + PropSheetPanel.dimension.width + "!");
        }
    }

    @Override
    public JComponent getFooterInjection() {
        // Returns a new, transparent, empty panel on each call, so this screen adds nothing to the
        // footer.
        JPanel jPanel = new JPanel();
        jPanel.setOpaque(false);
        return jPanel;
    }

    @Override
    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        this.titleCustomizer = titleCustomizer;
        // The title is set only when a customizer is given; passing null just clears the stored
        // reference.
        if (titleCustomizer != null) {
            titleCustomizer.setTitle(i18n.x("alerts"));
        }
    }

    @Override
    public void customize(NavActionCustomizer customizer) {
        // Passes the controller's navigation action to the customizer.
        customizer.set(controller.getNavAction());
    }

    @Override
    public void shutdown() {
        // Removes the controller from its bus, so it gets no further events once shutdown is
        // called.
        controller.bus.unsubscribe(controller);
    }


    /**
     * Base for the five table renderers. It sets a background that depends on selection, the
     * common foreground and the bottom border that separates rows, and it blanks text for null
     * cells. Subclasses call it first and then set text, icon or color, so a subclass color such
     * as the severity color overrides the common foreground.
     */
    static class AlertCellRenderer extends DefaultTableCellRenderer {
        private final I18Ner i18n;

        public AlertCellRenderer(I18Ner i18n) {
            this.i18n = i18n;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setBackground(i18n.getColor(isSelected? "alerts-table-selected-bg-color" : "alerts-table-bg-color"));
            label.setForeground(i18n.getColor("alerts-table-fg-color"));
            label.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, i18n.getColor("ecs-bg-color")));
            if (value == null) {
                label.setText("");
            }
            return label;
        }
    }

    /**
     * Returns the injected property sheet, which may be null.
     */
    public PropSheetPanel getPropertySheetPanel() {
        return propertySheetPanel;
    }
}
