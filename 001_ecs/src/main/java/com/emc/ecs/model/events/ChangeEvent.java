package com.emc.ecs.model.events;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;

/**
 * One field of a model object changed in the last structure poll. The property is the field's number
 * in the object's protostuff schema.
 */
public class ChangeEvent {

	private final Handle handle;
	private final Integer property;
	private final Object newValue;

	public ChangeEvent(Handle handle, Integer property, Object newValue) {
		this.handle = handle;
		this.property = property;
		this.newValue = newValue;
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

	public Integer getProperty() {
		return property;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return "ChangeEvent[" + handle + " #" + property + " = " + newValue + "]";
	}
}
