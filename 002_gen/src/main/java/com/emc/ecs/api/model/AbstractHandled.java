package com.emc.ecs.api.model;

/**
 * Base of the model objects: the handle is the object's class and id.
 */
public abstract class AbstractHandled implements Handled {

	@Override
	public Handle getHandle() {
		return new Handle(getClass(), getId());
	}
}
