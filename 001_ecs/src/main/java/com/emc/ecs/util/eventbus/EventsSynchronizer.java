package com.emc.ecs.util.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.engio.mbassy.bus.SyncMessageBus;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;
import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.emc.ecs.app.module.IEventBus;

/**
 * Subscribes to the bus on behalf of a listener that is still being set up. Events are kept
 * from the moment it is created; playEvents hands them, and every later event, in order to the
 * listener's @Handler methods on the executor.
 */
public class EventsSynchronizer {

	private final static Logger log = LoggerFactory.getLogger(EventsSynchronizer.class);

	private final IEventBus bus;
	private final Object listener;
	private final ExecutorService executor;
	private final SyncMessageBus<Object> handlers = new SyncMessageBus<Object>(new IPublicationErrorHandler() {
		@Override
		public void handleError(PublicationError error) {
			log.error("Event handler failed: " + error, error.getCause());
		}
	});
	/** Events waiting for playEvents; null once they are played. */
	private List<Object> pending = new ArrayList<Object>();

	public EventsSynchronizer(IEventBus bus, Object listener, ExecutorService executor) {
		this.bus = bus;
		this.listener = listener;
		this.executor = executor;
		handlers.subscribe(listener);
		bus.subscribe(this);
	}

	@Handler
	public synchronized void handle(Object event) {
		if (pending != null) {
			pending.add(event);
		} else {
			deliver(event);
		}
	}

	public synchronized void playEvents() {
		if (pending != null) {
			for (Object event : pending) {
				deliver(event);
			}
			pending = null;
		}
	}

	public synchronized void dispose() {
		bus.unsubscribe(this);
		handlers.unsubscribe(listener);
		pending = null;
	}

	private void deliver(final Object event) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handlers.publish(event);
			}
		});
	}
}
