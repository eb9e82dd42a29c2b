package com.emc.ecs.ui.frames;

import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.alerts.AlertsHelper;
import com.emc.ecs.ui.components.AlertsBar;
import com.emc.ecs.ui.components.ComponentBox;
import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.ToggleIconButton;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel;
import com.emc.ecs.ui.taskbar.TaskbarPanel;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ECSFooterPanel displays the alerts, the taskbar, the clock
 * and the copyright.
 */
public class ECSFooterPanel extends JPanel {

    private final I18Ner i18n;
    private final ECSFooterController controller;
    private final ComponentBox<ECSPanelProperty> componentBox;
    private static final Logger log = LoggerFactory.getLogger(ECSFooterPanel.class);
    private final TaskbarPanel taskbarPanel;
    private AlertsBar alertsPanel;
    private final ToggleAction minimizeAction;
    private JPanel footerInjection;
    private JPanel clockPanel;

    /**
     * Constructor. Creates the ECSFooterPanel.
     * Create panels, register them, and add components to panels.
     *
     * @param i18n
     * @param controller
     * @param taskbarPanel
     */
    @Inject
    public ECSFooterPanel(I18Ner i18n, ECSFooterController controller, TaskbarPanel taskbarPanel) {
        super(new MigLayout("insets 0, h 68!",
                            // col constraints
                            "0[]6[]push[]0[]0[]0",
                            // row constraints : insets, height of copyright row.
                            "push[bottom]0![19!]0!"));
        this.i18n = i18n;
        this.controller = controller;
        this.taskbarPanel = taskbarPanel;
        this.componentBox = new ComponentBox<ECSPanelProperty>(
                i18n.getColor("ecs-fg-color"),
                i18n,
                (MigLayout) getLayout());
        this.minimizeAction = controller.getMinimizeAction();
        createPanels();
        setBackground(i18n.getColor("ecs-bg-color"));
        controller.setPanel(this);
    }

    /**
     * Create panels for the footer panel.
     */
    private void createPanels() {
        final ToggleIconButton minimizeDashboard = new ToggleIconButton(i18n, this.minimizeAction);
        final JLabel copyright = new JLabel(i18n.x("main-copyright"));

        copyright.setForeground(i18n.getColor("dashboard-copyright-color"));
        copyright.setHorizontalAlignment(SwingConstants.RIGHT);
        copyright.setHorizontalTextPosition(SwingConstants.RIGHT);
        copyright.setFont(i18n.getFont("dashboard-copyright-font"));

        alertsPanel = new AlertsBar(i18n, AlertsBar.IconSize.Big);

        ((MigLayout) alertsPanel.getLayout()).setRowConstraints("0[bottom, fill, grow]0");
        alertsPanel.setForeground(i18n.getColor("ecs-fg-color"));
        alertsPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));

        alertsPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                // A client property change fires only when the value differs, so it is set true
                // for listeners and reset to false at once. That lets the next click fire again.
                putClientProperty("NAVIGATE_TO_ALERTS", true);
                putClientProperty("NAVIGATE_TO_ALERTS", false);
            }
        });
        add(alertsPanel);

        // Taskbar panel

        add(taskbarPanel);

        // Registered under the Alerts key so that bindings passed to set(...) for that key reach
        // this bar.
        componentBox.registerPanel(ECSPanelProperty.Alerts, alertsPanel);

        // Starts empty and stays so until setMainPanel supplies a component. The "gapbefore push"
        // on the clock below carries the clock, this panel and the minimize button to the right
        // edge.
        footerInjection = new JPanel();
        footerInjection.setOpaque(false);
        footerInjection.setLayout(new MigLayout("insets 0 0 0 0", "0[]0", "0[]0"));

        // side and bottom panels.
        add(createClock(), "gapafter 25, gapbefore push, h 28!, w 100!, bottom, gaptop 2");
        add(footerInjection);
        add(minimizeDashboard, "wrap");
        add(copyright, "span, c");

        // Not opaque, so the background colour set in the constructor is not painted by this panel
        // itself.
        setOpaque(false);
    }

    /**
     * Sets the footer clock visibility.
     *
     * @param show show or hide the clock.
     */
    public void setClockVisible(final boolean show) {
        // Posted to the event thread so callers on any thread can toggle visibility. The clock
        // panel always exists by then, because the constructor creates it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                clockPanel.setVisible(show);
            }
        });
    }

    /**
     * Creates the footer clock component.
     *
     * @return the clock panel.
     */
    private JPanel createClock() {
        this.clockPanel = new JPanel(new MigLayout("", "push[]push", "0![]10!"));
        this.clockPanel.setBorder(new RoundedBorder(
                i18n.getColor("clock-border-color"), 1, 10, 0));
        this.clockPanel.setBackground(i18n.getColor("clock-bg-color"));

        final JLabel clock = new JLabel();

        clock.setForeground(i18n.getColor("dashboard-clock-color"));
        clock.setHorizontalAlignment(SwingConstants.CENTER);
        clock.setVerticalAlignment(SwingConstants.CENTER);
        clock.setHorizontalTextPosition(SwingConstants.CENTER);
        clock.setFont(i18n.getFont("dashboard-clock-font"));

        // A daemon thread, so it never keeps the JVM alive. No reference is kept and it is never
        // cancelled, so it ticks until the JVM exits.
        final Timer timer = new Timer("Clock", true);

        // First tick at once, then every 1000 ms. Each tick only posts the label update to the
        // event thread.
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        SwingUtilities.invokeLater(
                                new Runnable() {
                                    // Built per tick inside the posted task, so each
                                    // SimpleDateFormat, which is not thread-safe, is used by one
                                    // task only. The pattern is re-read from i18n every second.
                                    final SimpleDateFormat format =
                                            new SimpleDateFormat(i18n.x("dashboard-clock-format"));

                                    @Override
                                    public void run() {
                                        clock.setText(format.format(new Date()));
                                    }
                                });
                    }
                }, 0, 1000);

        this.clockPanel.add(clock);

        return this.clockPanel;
    }

    /**
     * Set the main panel to footer panel.
     *
     * @param mainPanel
     */
    public void setMainPanel(ECSMainPanel mainPanel) {
        controller.setMainPanel(mainPanel);

        if (mainPanel instanceof ActivityCentersPanel) {
            ((ActivityCentersPanel) mainPanel).setFooterPanel(this);
        }

        // The old injection is replaced only when the new main panel supplies one; otherwise the
        // previous one stays.
        if (mainPanel.getFooterInjection() != null) {
            footerInjection.removeAll();
            footerInjection.add(mainPanel.getFooterInjection(), "gapafter 10");
        }
    }

    /**
     * Get the task bar that is shown in the footer.
     */
    public TaskbarPanel getTaskbarPanel() {
        return taskbarPanel;
    }

    /**
     * Set the text binding components.
     *
     * @param textBindings to set.
     */
    public void set(IBound.TextBinding... textBindings) {
        componentBox.set(textBindings);
    }

    /**
     * Set the visible binding components.
     *
     * @param visibleBindings to set.
     */
    public void set(IBound.VisibleBinding... visibleBindings) {
        componentBox.set(visibleBindings);
    }

    /**
     * Pass the alert list to the footerPanel. it will add it to the footer and it would show the alerts.
     * @param alerts
     */
    public void setAlerts(AlertReport alerts) {
        // alerts must be non-null; the bar is given the whole count array, replacing earlier
        // counts.
        final short[] alertNumByColors = getAlertsByColor(alerts.getAllAlerts());
        alertsPanel.set(alertNumByColors);
    }

    /**
     * This method adds an alert by the color of the alert.
     * @param alert
     */
    public void addAlert(IAlert alert) {
        // Red maps to 0, orange to 1, yellow to 2 and any other colour to 3.
        final int index = getIndexByAlert(alert);
        log.debug("Alert added - color number: {}", index);
        alertsPanel.addAlert(index);
    }

    /**
     * This method removes an alert by his color.
     * @param alert
     */
    public void removeAlert(IAlert alert) {
        final int index = getIndexByAlert(alert);
        log.debug("Alert removed - color number: {}", index);
        alertsPanel.removeAlert(index);
    }

    /**
     * This method return the index of the alert in the alerts component.
     * @param alert to get the index.
     * @return index of alert.
     */
    private int getIndexByAlert(IAlert alert) {
        int index;
        Enum alertColor;
        alertColor = AlertsHelper.getAlertColor(alert);

        if (alertColor == MiniDashboardPanel.DashboardPanelProperty.AlertsYellow) {
            index = 2;
        } else if (alertColor == MiniDashboardPanel.DashboardPanelProperty.AlertsOrange) {
            index = 1;
        } else if (alertColor == MiniDashboardPanel.DashboardPanelProperty.AlertsRed) {
            index = 0;
        } else {
            index = 3;
        }

        return index;
    }

    /**
     * This method classifies the alerts by their color and return
     * the total number of alerts by their color in packed short[].
     * @param alertSet to pack by color.
     * @return packed alerts by color.
     */
    private short[] getAlertsByColor(Set<IAlert> alertSet) {
        // Counts indexed red 0, orange 1, yellow 2; alerts of other colours are not counted. For
        // example, two red and one yellow give {2, 0, 1}. A short count wraps past 32767.
        short[] alertArray = {0, 0, 0};
        log.info("Getting alerts by color");

        for (IAlert alert : alertSet) {

            if (AlertsHelper.getAlertColor(alert) == MiniDashboardPanel.DashboardPanelProperty.AlertsYellow) {
                alertArray[2] = (short) (alertArray[2] + 1);
            } else if (AlertsHelper.getAlertColor(alert) == MiniDashboardPanel.DashboardPanelProperty.AlertsOrange) {
                alertArray[1] = (short) (alertArray[1] + 1);
            } else if (AlertsHelper.getAlertColor(alert) == MiniDashboardPanel.DashboardPanelProperty.AlertsRed) {
                alertArray[0] = (short) (alertArray[0] + 1);
            }
        }

        log.info("alerts by color: [" + alertArray[0] + "," + alertArray[1] + "," + alertArray[2] + "]");

        return alertArray;
    }
}
