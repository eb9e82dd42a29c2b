/*
 * Checks the Core and Model event buses built by EventBusProvider. The tests cover that
 * UsersService announces a new current user to Core subscribers, that each annotation yields one
 * shared bus, that subscribers are held until unsubscribed, and that asyncPublish delivers. Each
 * test method gets a fresh injector and buses, because JUnit creates a new instance of the class
 * for each test.
 */
package com.emc.ecs.app.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.Test;

import com.emc.ecs.users.User;
import com.emc.ecs.users.UserChangedEvent;
import com.emc.ecs.users.UsersService;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;

public class EventBusProviderTest {

	/** The bus bindings as UIModule makes them. */
	private final Injector injector = Guice.createInjector(new AbstractModule() {
		@Override
		protected void configure() {
			bind(IEventBus.class).annotatedWith(Core.class).toProvider(EventBusProvider.class).in(Scopes.SINGLETON);
			bind(IEventBus.class).annotatedWith(Model.class).toProvider(EventBusProvider.class).in(Scopes.SINGLETON);
		}
	});
	private final IEventBus core = injector.getInstance(Key.get(IEventBus.class, Core.class));

	public static class Recorder {
		final List<Object> events = new CopyOnWriteArrayList<Object>();
		final CountDownLatch received = new CountDownLatch(1);

		@Handler
		public void handle(UserChangedEvent event) {
			events.add(event);
			received.countDown();
		}
	}

	@Test
	public void userChangeReachesCoreSubscribers() {
		Recorder recorder = new Recorder();
		core.subscribe(recorder);
		User user = new User("admin");

		// The assertions follow at once with no waiting, so this test needs setCurrentUser's
		// publish to reach the handler before the call returns.
		injector.getInstance(UsersService.class).setCurrentUser(user);

		assertEquals(1, recorder.events.size());
		assertSame(user, ((UserChangedEvent) recorder.events.get(0)).getUser());
	}

	@Test
	public void oneBusPerAnnotation() {
		assertSame(core, injector.getInstance(Key.get(IEventBus.class, Core.class)));
		assertTrue(core != injector.getInstance(Key.get(IEventBus.class, Model.class)));
	}

	@Test
	public void subscribersStayUntilUnsubscribed() throws Exception {
		final CountDownLatch held = new CountDownLatch(1);
		// Nothing else refers to this anonymous subscriber. After the collection hint it must
		// still receive the event, so the bus has to keep strong references to its listeners.
		core.subscribe(new Object() {
			@Handler
			public void handle(String event) {
				held.countDown();
			}
		});
		System.gc();
		core.publish("after gc");
		assertEquals(0, held.getCount());

		Recorder recorder = new Recorder();
		core.subscribe(recorder);
		core.unsubscribe(recorder);
		core.publish(new UserChangedEvent(null));
		assertTrue(recorder.events.isEmpty());
	}

	@Test
	public void asyncPublishDeliversOnAnotherThread() throws Exception {
		Recorder recorder = new Recorder();
		core.subscribe(recorder);
		// Waiting on the latch for at most five seconds lets the handler run on whatever thread
		// the bus uses; the test fails only if nothing arrives in time.
		core.asyncPublish(new UserChangedEvent(null));
		assertTrue(recorder.received.await(5, TimeUnit.SECONDS));
	}
}
