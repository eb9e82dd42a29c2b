/*
 * Supplies event buses backed by MBassador, building a new bus on each call to get. Each bus
 * forwards publish, asyncPublish, subscribe and unsubscribe to its MBassador and mirrors its
 * subscriptions in an identity set, so a listener stays reachable from subscribe until
 * unsubscribe. Handler failures go to an error handler that logs them with their cause.
 */
package com.emc.ecs.app.module;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.inject.Provider;

/**
 * Creates an event bus over MBassador. Bound once per binding annotation as a singleton.
 */
public class EventBusProvider implements Provider<IEventBus> {

	private final static Logger log = LoggerFactory.getLogger(EventBusProvider.class);

	@Override
	public IEventBus get() {
		return new MBassadorBus();
	}

	private static class MBassadorBus implements IEventBus {

		private final MBassador<Object> bus = new MBassador<Object>(new IPublicationErrorHandler() {
			@Override
			public void handleError(PublicationError error) {
				log.error("Event handler failed: " + error, error.getCause());
			}
		});

		// MBassador keeps its listeners weakly; this set keeps them alive until unsubscribed.
		private final Set<Object> listeners = Collections.synchronizedSet(
				Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

		@Override
		public void publish(Object event) {
			bus.publish(event);
		}

		@Override
		public void asyncPublish(Object event) {
			bus.publishAsync(event);
		}

		@Override
		public void subscribe(Object listener) {
			// The listener is held in the set before the bus sees it, and unsubscribe releases it
			// only after the bus has dropped it.
			listeners.add(listener);
			bus.subscribe(listener);
		}

		@Override
		public void unsubscribe(Object listener) {
			bus.unsubscribe(listener);
			listeners.remove(listener);
		}
	}
}
