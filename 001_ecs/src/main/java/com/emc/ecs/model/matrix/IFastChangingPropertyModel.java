package com.emc.ecs.model.matrix;

/**
 * The counters (the "matrix") polled for the objects that listeners subscribe to.
 */
public interface IFastChangingPropertyModel {

	/** Adds the subscription to the listener's; its rows are published on the @Core bus. */
	void addSubscription(Object listener, Subscription subscription);

	void removeAllSubscriptions(Object listener);

	/** Polls the subscribed counters now rather than at the next interval. */
	void pollNow();
}
