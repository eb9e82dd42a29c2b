/*
 * Carries an alert that AlertServer found no longer holding after a model or counter update; the
 * handle is read through from that alert.
 */
package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.alerts.IAlert;

/**
 * An alert rule stopped holding for an object.
 */
public class AlertRemovedEvent {

	private final IAlert alert;

	public AlertRemovedEvent(IAlert alert) {
		this.alert = alert;
	}

	public IAlert getRemovedAlert() {
		return alert;
	}

	public Handle getHandle() {
		return alert.getAffectedObject();
	}

	@Override
	public String toString() {
		return "AlertRemovedEvent[" + alert + "]";
	}
}
