package com.emc.ecs.app.module;

/**
 * Publish/subscribe bus. Subscribers receive events through their @Handler methods and stay
 * referenced by the bus until they unsubscribe.
 */
public interface IEventBus {

	/** Delivers the event to every matching handler before returning. */
	void publish(Object event);

	/** Queues the event and returns; handlers run on the bus's own threads. */
	void asyncPublish(Object event);

	void subscribe(Object listener);

	void unsubscribe(Object listener);
}
