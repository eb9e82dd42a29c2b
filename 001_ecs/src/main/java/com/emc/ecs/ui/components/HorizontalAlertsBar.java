/*
 * Shows counts of red, orange and yellow alerts as three icon labels. The labels are created
 * through the shared ComponentBox keyed by alert color, and setAlert later looks them up by that
 * key. A set of alerts and a per-color counter map are kept together. addAlert and removeAlert
 * change a count only when the set actually changes, so duplicates are not counted twice, and
 * setAlerts rebuilds both from scratch. Alerts whose color is None are kept in the set but never
 * shown.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.alerts.AlertsHelper;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("rawtypes")
public class HorizontalAlertsBar<T extends Enum> extends JPanel {

    private final I18Ner i18n;
    private final ComponentBox<T> componentBox;
    private final Icon noAlertsIcon;
    /**
     * Alerts currently counted; membership in this set decides whether add or remove touches the
     * counts.
     */
    private Set<IAlert> alerts = Sets.newHashSet();
    /**
     * Count per color key. All four keys, including None, start at zero via clearAlertColors.
     */
    Map<Enum, Integer> alertsByColor = Maps.newHashMap();

    public HorizontalAlertsBar(I18Ner i18n, ComponentBox<T> componentBox) {
        super(new MigLayout("insets 0"));
        this.i18n = i18n;
        this.componentBox = componentBox;
        setOpaque(false);
        this.noAlertsIcon = i18n.getIcon("alert-none");
        clearAlertColors();
        // The order of these calls sets the left-to-right order: red, orange, yellow. The casts
        // assume T is the DashboardPanelProperty enum.
        add(createLabel((T)DashboardPanelProperty.AlertsRed, i18n.getIcon("alert-red-1"), ""));
        add(createLabel((T)DashboardPanelProperty.AlertsOrange, i18n.getIcon("alert-orange-1"), ""));
        add(createLabel((T)DashboardPanelProperty.AlertsYellow, i18n.getIcon("alert-yellow-1"), ""));
    }

    private void clearAlertColors() {
        alertsByColor.put(DashboardPanelProperty.AlertsOrange, 0);
        alertsByColor.put(DashboardPanelProperty.AlertsYellow, 0);
        alertsByColor.put(DashboardPanelProperty.AlertsRed, 0);
        alertsByColor.put(DashboardPanelProperty.None, 0);
    }

    private JLabel createLabel(T alertKey, Icon icon, String text) {
        final JLabel label = ((ComponentBox) componentBox).createLabel((String)null, icon, false, alertKey, DashboardPanelProperty.Alerts);
        label.setText(text);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setForeground(i18n.getColor("ecs-fg-color"));
        label.setFont(i18n.getFont("dashboard-alerts-font"));
        // The colored icon is stored on the label so setAlert can restore it after a zero count
        // has swapped it for the no-alerts icon.
        label.putClientProperty("icon", icon);
        // This runs after componentBox.createLabel because setAlert finds the label through
        // componentBox by this key.
        setAlert(alertKey, 0);
        return label;
    }

    /**
     * A count of zero or less shows empty text and the no-alerts icon. For example, 3 shows "3"
     * over the stored colored icon.
     */
    public void setAlert(T alertKey, int numOfAlerts) {
        componentBox.getLabel(alertKey).setText(numOfAlerts > 0 ? String.valueOf(numOfAlerts) : "");
        componentBox.getLabel(alertKey).setIcon(numOfAlerts > 0 ? (Icon) componentBox.getLabel(alertKey).getClientProperty("icon") : i18n.getIcon("alert-none"));
    }

    /**
     * Resets the set, the counts and all three labels to zero before adding each alert, so the
     * result reflects only allAlerts.
     */
    public synchronized void setAlerts(Set<IAlert> allAlerts) {
        alerts.clear();
        clearAlertColors();
        setAlert((T)DashboardPanelProperty.AlertsRed, 0);
        setAlert((T)DashboardPanelProperty.AlertsOrange, 0);
        setAlert((T)DashboardPanelProperty.AlertsYellow, 0);
        for (IAlert alert : allAlerts) {
            addAlert(alert);
        }
    }

    public void removeAlert(IAlert alert) {
        if (alerts.remove(alert)) {
            T alertColor = (T)AlertsHelper.getAlertColor(alert);
            if (alertColor != DashboardPanelProperty.None) {
                alertsByColor.put(alertColor, alertsByColor.get(alertColor) - 1);
                setAlert(alertColor, alertsByColor.get(alertColor));
            }
        }
    }

    public void addAlert(IAlert alert) {
        if (!alerts.contains(alert)) {
            alerts.add(alert);
            T alertColor = (T) AlertsHelper.getAlertColor(alert);
            if (alertColor != DashboardPanelProperty.None) {
                alertsByColor.put(alertColor, alertsByColor.get(alertColor) + 1);
                setAlert(alertColor, alertsByColor.get(alertColor));
            }
        }
    }

}
