package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;

/**
 * The members of an inter-set (the objects of one type related to one object) changed in the last
 * structure poll. The handle and the source are the object the set belongs to.
 */
public class InterSetChangeEvent {

	private final Handle handle;
	private final Class<? extends Handled> elementType;
	private final String key;
	private final Integer setSize;

	public InterSetChangeEvent(Handle handle, Class<? extends Handled> elementType, String key, Integer setSize) {
		this.handle = handle;
		this.elementType = elementType;
		this.key = key;
		this.setSize = setSize;
	}

	public Handle getHandle() {
		return handle;
	}

	public Long getSourceId() {
		return handle.getId();
	}

	public Class<? extends Handled> getSourceType() {
		return handle.getType();
	}

	public Class<? extends Handled> getElementType() {
		return elementType;
	}

	public String getKey() {
		return key;
	}

	public Integer getSetSize() {
		return setSize;
	}

	@Override
	public String toString() {
		return "InterSetChangeEvent[" + key + " size " + setSize + "]";
	}
}
