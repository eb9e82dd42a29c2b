/*
 * Builds the small fixed-size dashboard window: a header with window buttons, the capacity donut
 * with a legend popup, and the workload, rebuild, rebalance and alerts sections, all stacked in
 * one MigLayout column. The constructor creates a ComponentBox over this panel's own layout,
 * builds every section through it, and only then registers the panel with the controller via
 * setPanel. Each section registers a dim group and keyed labels in the box, keyed by
 * DashboardPanelProperty. Later IBound set calls are passed straight to the box, which updates
 * widgets by those keys. The title is the one exception: it is re-read from the controller and
 * pushed to an optional title customizer. Alert changes go directly to the HorizontalAlertsBar
 * built in the alerts section.
 */
package com.emc.ecs.ui.dashboard;

import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.TitleBinding;
import com.emc.ecs.ui.components.CapacityLegendPopup;
import com.emc.ecs.ui.components.ComponentBox;
import com.emc.ecs.ui.components.HorizontalAlertsBar;
import com.emc.ecs.ui.components.PopupDialog;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.components.donut.Donut;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * This is the ECS Mini Dashboard Panel.
 * This panel contains the capacity donut, and various bits of small text.
 */
public class MiniDashboardPanel extends JPanel implements IBound, ECSPanel {
    /**
     * Supplies every colour, font, icon and localized string used here, looked up by string keys
     * such as "ecs-fg-color".
     */
    private final I18Ner i18n;
    /**
     * Holds the keyed labels, dim groups, donut and legend panel; every binding setter delegates
     * to it.
     */
    private final ComponentBox<DashboardPanelProperty> componentBox;

    private final MiniDashboardController controller;

    /**
     * The donut that presents the capacity model.
     */
    private Donut donut;

    /**
     * The font to use for the section titles
     */
    private Font titleFont;
    /**
     * Assigned in createAlerts during construction; the three alert methods below dereference it.
     */
    private HorizontalAlertsBar<DashboardPanelProperty> alertsPanel;
    private Color fgColor;
    /**
     * Popup that opens the capacity legend from its button; kept in a field so the panel holds a
     * reference to it.
     */
    private PopupDialog dialog;

    /**
     * Optional; stays null until setTitleCustomizer is called, and set(TitleBinding) does nothing
     * while it is null.
     */
    private ECSWindowManager.ITitleCustomizer titleCustomizer;

    /**
     * Creates a Mini Dashboard Panel
     *
     * @param i18n                 The extended I18n
     * @param controller           The Mini Dashboard Controller
     */
    @Inject
    public MiniDashboardPanel(I18Ner i18n, MiniDashboardController controller) {
        // One column with fixed 3-pixel gaps on both sides, and five rows separated by fixed gaps.
        // The rows hold the header, capacity, workload, rebuild plus rebalance sharing a row, and
        // alerts. "0!" and "2!" are fixed gap sizes that do not stretch.
        super(new MigLayout("insets 0",
                "3![]3!",
                "0![]0![]2![]2![]2![]2!"));

        this.i18n = i18n;

        // The box is created before initializeComponents, because every create method adds its
        // labels through it. It receives this panel's MigLayout instance.
        componentBox = new ComponentBox<DashboardPanelProperty>(i18n.getColor("ecs-fg-color"), i18n, (MigLayout) this.getLayout());

        this.controller = controller;

        initializeComponents();

        // Called last, so the controller only sees the panel once all keyed components exist.
        controller.setPanel(this);
    }

    /**
     * Sets the title customizer for this panel.
     *
     * @param titleCustomizer The title customizer
     */
    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        this.titleCustomizer = titleCustomizer;

        // Pushes the current title immediately rather than waiting for the next TitleBinding; the
        // argument must not be null, or this call throws.
        this.titleCustomizer.setTitle(controller.getTitle());
    }

    /**
     * Creates necessary components.
     */
    private void initializeComponents() {
        setBackground(i18n.getColor("ecs-bg-color"));

        titleFont = i18n.getFont("dashboard-mini-font");
        fgColor = i18n.getColor("ecs-fg-color");

        // Order of these add calls sets the row order. Rebuild has no "wrap", so rebalance joins
        // its row, and rebalance's "wrap" ends that row.
        add(createHeader(), "gaptop 4, gapbottom 2, span, wrap");
        add(createCapacity(), " span, split 2, wrap, w 124, h 142!");
        add(createWorkload(), "  span, split 2, wrap, w 124, h 43!");
        add(createRebuild(), " w 60, h 60");
        add(createRebalance(), " wrap, w 60, h 60");
        add(createAlerts(), "span, split 2, wrap, w 124");
    }

    private JPanel createHeader() {
        JPanel panel = new JPanel(new MigLayout("insets 0, w 124", "3![]push[]2![]", ""));
        panel.setOpaque(false);
        panel.add(new JLabel(i18n.getIcon("mini-dashboard-logo")));

        final ToggleIconButton maximizeButton = new ToggleIconButton(i18n, controller.getMaximizeAction());
        // The maximize button's visibility follows its enabled state. It becomes visible only when
        // the new value is Boolean.TRUE, so a null value also hides it. It reacts only to changes
        // made after the listener is added.
        maximizeButton.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                maximizeButton.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
            }
        });
        panel.add(maximizeButton);
        panel.add(new ToggleIconButton(i18n, controller.getExitAction()));

        return panel;
    }

    /**
     * Builds the capacity section: title label, donut, and a legend button placed over the donut's
     * corner that opens the legend popup.
     */
    private JPanel createCapacity() {
        final Donut donut = new Donut(i18n);
        donut.setBackground(i18n.getColor("ecs-panel-bg-color"));
        donut.setOpaque(false);

        // The same donut is kept in the field and handed to the box, so DonutBinding updates sent
        // through the box reach this widget.
        this.donut = donut;
        componentBox.setDonut(donut);

        // it is possible to show or hide components in this panel
        componentBox.createDimGroup(DashboardPanelProperty.Capacity);

        // Starts hidden; the popup is sized from the legend's preferred size and opens offset by
        // (-50, 20) from the button.
        CapacityLegendPopup legend = new CapacityLegendPopup(i18n, false);
        legend.setVisible(false);

        JButton legendButton = legend.createLegendButton(controller.getDonutLegendAction(), componentBox);
        dialog = new PopupDialog(legend, legendButton, this, true, legend.getPreferredSize(), new Point(-50, 20));

        final JPanel panel = new JPanel(new MigLayout("insets 5 5 0 0, h 137!, c", "0![]0!", "[]0[]0!"));
        // Absolute position inside a 124x124 donut area, so the button sits over the donut's
        // lower-right region instead of taking a layout cell.
        panel.add(legendButton, "pos  101px 120px");
        panel.add(componentBox.createLabel(i18n.x(DashboardPanelProperty.Capacity), null, true, DashboardPanelProperty.CapacityTitle, DashboardPanelProperty.Capacity, i18n.getColor("ecs-fg-color"), titleFont), "gapbefore 4px, wrap");
        panel.add(donut, "w 124, h 124, gap 0");

        // Registered under CapacityLegend so VisibleBinding and similar updates can target the
        // legend by that key.
        componentBox.registerPanel(DashboardPanelProperty.CapacityLegend, legend);

        setDefaultBorderAndBackground(panel);

        return panel;
    }

    private JPanel createWorkload() {
        componentBox.createDimGroup(DashboardPanelProperty.Workload);
        final JPanel panel = new JPanel(new MigLayout("", "[]2[]", "[]3[]"));
        panel.add(componentBox.createLabel(i18n.x(DashboardPanelProperty.WorkloadTitle), null, true, DashboardPanelProperty.WorkloadTitle, DashboardPanelProperty.Workload, i18n.getColor("ecs-fg-color"), titleFont), "span, split 2, wrap");

        // "870.2" and "MB/s" are only the text shown before the first TextBinding. The icon key is
        // built from the enum name, so Workload gives "Workload-mini-icon".
        JLabel bodyLabel = componentBox.createLabel("870.2", i18n.getIcon(DashboardPanelProperty.Workload + "-mini-icon"), true, DashboardPanelProperty.Workload, DashboardPanelProperty.Workload, fgColor, i18n.getFont("dashboard-mini-workload-font"));
        // The normalization icon is chosen once, from the controller's advanced flag at
        // construction time. Text is placed left of the icon so the unit comes before it.
        JLabel scaleLabel = componentBox.createLabel("MB/s", controller.isAdvancedShown() ? i18n.getIcon("normIconLabel") : null, true, DashboardPanelProperty.WorkloadScale, DashboardPanelProperty.Workload, fgColor, i18n.getFont("dashboard-mini-workload-scale-font"));
        scaleLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        scaleLabel.setToolTipText(i18n.x("normTooltip"));

        panel.add(bodyLabel);
        panel.add(scaleLabel, "wrap");

        setDefaultBorderAndBackground(panel);

        return panel;
    }

    /**
     * Each small section first creates its dim group, then creates labels that pass the same
     * property as their group argument, so they belong to that group.
     */
    private JPanel createRebuild() {
        componentBox.createDimGroup(DashboardPanelProperty.Rebuild);
        final JPanel panel = new JPanel(new MigLayout("w 60, h 59"));
        panel.add(componentBox.createLabel(i18n.x(DashboardPanelProperty.Rebuild), null, true, DashboardPanelProperty.RebuildTitle, DashboardPanelProperty.Rebuild, i18n.getColor("ecs-fg-color"), titleFont), "wrap");
        // Icon-only label with no text; its key equals the group key Rebuild, while the title uses
        // RebuildTitle.
        panel.add(componentBox.createLabel(null, i18n.getIcon(DashboardPanelProperty.Rebuild + "-mini-icon"), true, DashboardPanelProperty.Rebuild, DashboardPanelProperty.Rebuild), "wrap, c, push");

        setDefaultBorderAndBackground(panel);

        return panel;
    }

    private JPanel createRebalance() {
        componentBox.createDimGroup(DashboardPanelProperty.Rebalance);
        final JPanel panel = new JPanel(new MigLayout("w 60, h 59"));
        panel.add(componentBox.createLabel(i18n.x(DashboardPanelProperty.Rebalance), null, true, DashboardPanelProperty.RebalanceTitle, DashboardPanelProperty.Rebalance, i18n.getColor("ecs-fg-color"), titleFont), "wrap");
        panel.add(componentBox.createLabel(null, i18n.getIcon(DashboardPanelProperty.Rebalance + "-mini-icon"), true, DashboardPanelProperty.Rebalance, DashboardPanelProperty.Rebalance), "wrap, c, push");

        setDefaultBorderAndBackground(panel);

        return panel;
    }

    /**
     * Title plus the alerts bar. The bar shares the component box, so its widgets can be reached
     * by DashboardPanelProperty keys as well.
     */
    private JPanel createAlerts() {
        componentBox.createDimGroup(DashboardPanelProperty.Alerts);
        JPanel panel = new JPanel(new MigLayout("", "[]push[]0[]0[]", "5![]5!"));
        panel.add(componentBox.createLabel(i18n.x("alerts"), null, true,
                DashboardPanelProperty.AlertsTitle,
                DashboardPanelProperty.Alerts, i18n.getColor("ecs-fg-color"), titleFont));

        this.alertsPanel = new HorizontalAlertsBar<DashboardPanelProperty>(i18n, componentBox);

        panel.add(alertsPanel);

        setDefaultBorderAndBackground(panel);

        return panel;
    }

    /**
     * Shared look for every section panel: panel background colour and a rounded border in the
     * dashboard border colour.
     */
    private void setDefaultBorderAndBackground(JComponent component) {
        component.setBackground(i18n.getColor("ecs-panel-bg-color"));
        component.setBorder(new RoundedBorder(i18n.getColor("dashboard-border-color"), 2, 2, 0));
    }

    @Override
    public void shutdown() {
        // Unsubscribes the controller from its own bus; the panel does no other cleanup here.
        controller.bus.unsubscribe(controller);
    }

    public void addAlert(IAlert alert) { alertsPanel.addAlert(alert); }
    public void removeAlert(IAlert alert) { alertsPanel.removeAlert(alert); }
    /**
     * Replaces the bar's contents with every alert in the report, rather than adding to what is
     * shown.
     */
    public void setAlerts(AlertReport report) { alertsPanel.setAlerts(report.getAllAlerts()); }

    /**
     * This is a list of bound properties.
     */
    public enum DashboardPanelProperty {
        Alerts,
        AlertsTitle,
        AlertsRed,
        AlertsOrange,
        AlertsYellow,

        NavPanel,

        Capacity,
        CapacityLegendButton,
        CapacityLegend,
        CapacityWarning,
        CapacityError,
        CapacityTitle,
        Donut,

        Workload,
        WorkloadError,
        WorkloadWarning,
        WorkloadTitle,
        WorkloadScale,
        WorkloadRightIcon,
        WorkloadLegend,
        WorkloadLegendButton0,
        WorkloadLegend2,
        WorkloadLegend2Button0,

        WorkloadBandwidth,
        WorkloadIOPS,
        WorkloadIOSize,

        WorkloadRead,
        WorkloadWrite,
        WorkloadTotal,

        ReadWorkloadBandwidth,
        ReadWorkloadIOPS,
        ReadWorkloadIOSize,

        WriteWorkloadBandwidth,
        WriteWorkloadIOPS,
        WriteWorkloadIOSize,

        TotalWorkloadBandwidth,
        TotalWorkloadIOPS,
        TotalWorkloadIOSize,

        Rebalance,
        RebalanceError,
        RebalanceWarning,
        RebalanceTitle,
        RebalanceScale,
        RebalanceLegend,

        Rebuild,
        RebuildWarning,
        RebuildError,

        RebuildIn,
        RebuildInArrow,
        RebuildInPanel,
        RebuildOut,
        RebuildOutArrow,
        RebuildOutPanel,
        RebuildTitle,
        RebuildScale,
        RebuildLegend,

        Clients,
        ClientsError,
        ClientsWarning,
        ClientsTitle,
        ClientsLegend,
        ClientsInfoLegend1,
        ClientsInfoLegend2,

        Volumes,
        VolumesError,
        VolumesWarning,
        VolumesTitle,
        VolumesScale,
        VolumesLegend,
        VolumesLegend2,

        Devices,
        DevicesTitle,
        DevicesWarning,
        DevicesError,
        DevicesLegend,

        Pools,
        PoolsTitle,
        PoolsWarning,
        PoolsError,
        PoolsLegend,

        Domains,
        DomainsError,
        DomainsWarning,
        DomainsScale,
        DomainsTitle,
        DomainsLegend,
        DomainsInfoLegend1,
        DomainsInfoLegend2,
        DomainsInfoLegend3,

        Servers,
        ServersWarning,
        ServersError,
        ServersTitle,
        ServersLegend,
        ServersInfoLegend1,
        ServersInfoLegend2,
        ServersInfoLegend3,
        ServersInfoLegend4,

        Mgmt,
        MgmtError,
        MgmtWarning,
        MgmtTitle,
        MgmtLegend,

        None
    }

    @Override
    public void set(TextBinding... bindings) {
        componentBox.set(bindings);
    }

    @Override
    public void set(TitleBinding title) {
        if (titleCustomizer != null) {
            titleCustomizer.setTitle(controller.getTitle());
        }
    }

    @Override
    public void set(IconBinding... bindings) {
        componentBox.set(bindings);
    }

    @Override
    public void set(TooltipBinding... bindings) {
        componentBox.set(bindings);
    }

    @Override
    public void set(DonutBinding... bindings) {
        componentBox.set(bindings);
    }

    @Override
    public void set(VisibleBinding... bindings) {
        componentBox.set(bindings);
    }

    @Override
    public void set(NotApplicableBinding... bindings) {
        componentBox.set(bindings);
    }

    /**
     * Fixed window size. The width is 3 + 124 + 3 = 130, matching the 124-pixel sections and the
     * 3-pixel column gaps.
     */
    public static final Dimension dimension = new Dimension(130, 308);
}
