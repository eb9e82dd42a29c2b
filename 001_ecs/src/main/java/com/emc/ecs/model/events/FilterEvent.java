package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;

/**
 * An object was added to or removed from the selection of the backend filter.
 */
public class FilterEvent {

	public enum Operation {
		Add, Remove
	}

	private final Operation operation;
	private final int level;
	private final Handle handle;

	public FilterEvent(Operation operation, int level, Handle handle) {
		this.operation = operation;
		this.level = level;
		this.handle = handle;
	}

	public Operation getOperation() {
		return operation;
	}

	public Handle getHandle() {
		return handle;
	}

	@Override
	public String toString() {
		return "FilterEvent[" + operation + " " + handle + " @" + level + "]";
	}
}
