package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;

/**
 * A model object was gone from the last structure poll.
 */
public class DeleteEvent {

	private final Handle handle;

	public DeleteEvent(Handle handle) {
		this.handle = handle;
	}

	public Handle getHandle() {
		return handle;
	}

	@Override
	public String toString() {
		return "DeleteEvent[" + handle + "]";
	}
}
