/*
 * Carries one object and the counters wanted of it into addSubscription, which merges them into
 * the listener's earlier ones.
 */
package com.emc.ecs.model.matrix;

import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.gen.Property;
import com.google.common.collect.ImmutableSet;

/**
 * The counters a listener wants polled for one object.
 */
public class Subscription {

	private final Handle handle;
	private final Set<Property> properties;

	public Subscription(Handle handle, Set<Property> properties) {
		this.handle = handle;
		// Copied, so later changes to the caller's set don't reach the subscription.
		this.properties = ImmutableSet.copyOf(properties);
	}

	public Handle getHandle() {
		return handle;
	}

	public Set<Property> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "Subscription[" + handle + " " + properties + "]";
	}
}
