package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;

/**
 * What a filtered inter-set lets through changed, because its set or the filter selection changed.
 */
public class InterSetFilterChangeEvent {

	private final Handle handle;
	private final Class<? extends Handled> elementType;
	private final String key;

	public InterSetFilterChangeEvent(Handle handle, Class<? extends Handled> elementType, String key) {
		this.handle = handle;
		this.elementType = elementType;
		this.key = key;
	}

	public Handle getHandle() {
		return handle;
	}

	public Class<? extends Handled> getElementType() {
		return elementType;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return "InterSetFilterChangeEvent[" + key + "]";
	}
}
