package com.emc.ecs.api.model;

/**
 * An object of the cluster that a {@link Handle} names.
 */
public interface Handled {

	Handle getHandle();

	Long getId();
}
