/*
 * Maps alert severities to dashboard color keys and counts an alert report's alerts per color. The
 * counting method seeds all three color keys with zero, so the result always contains them even
 * for an empty report. An alert whose severity maps to None is not counted, because that key is
 * never seeded.
 */
package com.emc.ecs.ui.alerts;

import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class AlertsHelper {

    /**
     * For example, two LOW alerts and one HIGH alert give yellow 2, orange 0 and red 1.
     */
    public static Map<Enum, Integer> getAlertsByColor(AlertReport alerts) {
        Map<Enum, Integer> outputMap = Maps.newHashMap();
        outputMap.put(DashboardPanelProperty.AlertsYellow, 0);
        outputMap.put(DashboardPanelProperty.AlertsRed, 0);
        outputMap.put(DashboardPanelProperty.AlertsOrange, 0);
        Set<IAlert> allAlerts = alerts.getAllAlerts();

        for (IAlert alert : allAlerts) {
            Enum alertColor = AlertsHelper.getAlertColor(alert);
            Integer count = outputMap.get(alertColor);
            if (count != null) {
                outputMap.put(alertColor, count + 1);
            }
        }
        return outputMap;
    }


    /**
     * LOW is yellow, MEDIUM orange and HIGH red; any other severity, including null, gives None.
     */
    public static Enum getAlertColor(IAlert alert) {
        IAlert.Severity severity = alert.getSeverity();
        if (severity == IAlert.Severity.ALERT_LOW) {
            return DashboardPanelProperty.AlertsYellow;
        } else if (severity == IAlert.Severity.ALERT_MEDIUM) {
            return DashboardPanelProperty.AlertsOrange;
        } else if (severity == IAlert.Severity.ALERT_HIGH) {
            return DashboardPanelProperty.AlertsRed;
        } else {
            return DashboardPanelProperty.None;
        }
    }
}
