package com.emc.ecs.model.alerts;

import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * The alerts that hold at one time.
 */
public class AlertReport {

	private final Set<IAlert> alerts;

	public AlertReport(Set<IAlert> alerts) {
		this.alerts = ImmutableSet.copyOf(alerts);
	}

	public Set<IAlert> getAllAlerts() {
		return alerts;
	}

	/** @return the alerts of objects of the type (or of its subtypes) */
	public Set<IAlert> getAlertsForObjectType(Class<?> type) {
		return Sets.filter(alerts, alert -> type.isAssignableFrom(alert.getAffectedObject().getType()));
	}

	public Set<IAlert> getAlertsForSingleObject(Handle handle) {
		return Sets.filter(alerts, alert -> alert.getAffectedObject().equals(handle));
	}

	/** @return the alerts from the severity {@code from} down to {@code to}, both included */
	public static Set<IAlert> filterAlerts(IAlert.Severity from, IAlert.Severity to, Set<IAlert> alerts) {
		return Sets.filter(alerts, alert -> alert.getSeverity().compareTo(from) >= 0
				&& alert.getSeverity().compareTo(to) <= 0);
	}
}
