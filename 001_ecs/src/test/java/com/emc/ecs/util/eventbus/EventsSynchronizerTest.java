/*
 * Checks that EventsSynchronizer holds events published to the bus until playEvents, then hands
 * them and later ones to the controller on the given executor, and that dispose stops delivery.
 * The controller records each String event with the name of the thread that handled it, so the
 * assertions check both order and thread.
 */
package com.emc.ecs.util.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.emc.ecs.app.module.EventBusProvider;
import com.emc.ecs.app.module.IEventBus;

public class EventsSynchronizerTest {

	private final IEventBus bus = new EventBusProvider().get();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final List<String> handled = new CopyOnWriteArrayList<String>();

	private final Object controller = new Object() {
		@Handler
		private void handle(String event) {
			handled.add(event + "@" + Thread.currentThread().getName());
		}
	};

	@AfterEach
	public void stop() {
		executor.shutdownNow();
	}

	/**
	 * Waits up to five seconds for an empty task. The executor has one thread, so every task
	 * queued before it has run by then.
	 */
	private void drain() throws Exception {
		executor.submit(new Runnable() {
			public void run() {
			}
		}).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void eventsBeforePlayAreReplayedInOrderThenLiveOnesFollow() throws Exception {
		// Name of the single worker thread, taken before any event so the expected entries can
		// include it.
		String worker = executor.submit(() -> Thread.currentThread().getName()).get();
		EventsSynchronizer synchronizer = new EventsSynchronizer(bus, controller, executor);
		bus.publish("first");
		// The controller's handler takes only String, so this Integer is expected to add no entry
		// to handled.
		bus.publish(42);
		bus.publish("second");
		drain();
		assertTrue(handled.isEmpty());

		synchronizer.playEvents();
		bus.publish("third");
		drain();
		assertEquals(Arrays.asList("first@" + worker, "second@" + worker, "third@" + worker), handled);
	}

	@Test
	public void disposeStopsDeliveryAndDropsKeptEvents() throws Exception {
		EventsSynchronizer synchronizer = new EventsSynchronizer(bus, controller, executor);
		bus.publish("kept");
		synchronizer.dispose();
		synchronizer.playEvents();
		bus.publish("late");
		drain();
		assertTrue(handled.isEmpty());
	}
}
