package com.emc.ecs.model.alerts;

import com.emc.ecs.api.model.Handle;

/**
 * A condition of an object that needs attention. Alerts sort by severity, highest first.
 */
public interface IAlert extends Comparable<IAlert> {

	/** Highest first; the order is the one alerts sort and filter by. */
	enum Severity {
		ALERT_HIGH, ALERT_MEDIUM, ALERT_LOW, ALERT_INFO
	}

	/** The conditions; the name is the key of the alert's text. */
	enum AlertType {
		LICENSE_EXPIRED, LICENSE_ABOUT_TO_EXPIRE, MDM_CLUSTER_DEGRADED, SDC_MAX_COUNT, PROTECTION_DOMAIN_INACTIVE,
		SDS_DISCONNECTED, DEVICE_ERROR, SDC_DISCONNECTED, FAILED_CAPACITY, DEGRADED_FAILED_CAPACITY,
		CAPACITY_ABOVE_CRITICAL_THRESHOLD, CAPACITY_ABOVE_HIGH_THRESHOLD
	}

	Severity getSeverity();

	AlertType getAlertType();

	Handle getAffectedObject();
}
