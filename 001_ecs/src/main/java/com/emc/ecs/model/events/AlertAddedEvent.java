/*
 * Carries an alert that AlertServer found newly holding after a model or counter update; the
 * handle is read through from that alert.
 */
package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.alerts.IAlert;

/**
 * An alert rule started to hold for an object.
 */
public class AlertAddedEvent {

	private final IAlert alert;

	public AlertAddedEvent(IAlert alert) {
		this.alert = alert;
	}

	public IAlert getAddedAlert() {
		return alert;
	}

	public Handle getHandle() {
		return alert.getAffectedObject();
	}

	@Override
	public String toString() {
		return "AlertAddedEvent[" + alert + "]";
	}
}
