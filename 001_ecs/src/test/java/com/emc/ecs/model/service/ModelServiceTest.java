/*
 * Runs ModelService against an MdmStandIn with the connection, models and alert server wired by
 * hand on one EventBusProvider bus, with no injector involved. login() starts the service,
 * connects CommandService and publishes AuthenticationEvent.Authenticated itself; the service's
 * polls then fill StructuralDataModel, FastChangingPropertyModel and AlertServer. The test
 * subscribes to every bus event, and pollUntil forces polls with pollNow until a matching event
 * arrives, so the long polling interval never slows a test. Commands change the MdmStandIn, and
 * the tests check the events and model reads that the next polls produce.
 */
package com.emc.ecs.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.api.net.gen.PropertyValType;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.app.module.EventBusProvider;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.ProtoDataPersist;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.FilterEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.InterSetFilterChangeEvent;
import com.emc.ecs.model.events.SystemMismatchEvent;
import com.emc.ecs.model.filter.FilteredModel;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.ImmutableMatrixRow;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.net.LayeredProtocolConnection;
import com.emc.ecs.net.events.AppLoadingEvent;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.stubs.mdm.MdmStandIn;

/**
 * Logs in to the MDM stand-in and lets the ModelService poll it into the model, as the program does
 * after login; checks the events and values the screens read.
 */
public class ModelServiceTest {

	/**
	 * Gets every event published on the bus, whatever its type, because handle takes Object.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	/**
	 * One bus per test instance, shared by the connection, models, alerts and service so each sees
	 * the others' events.
	 */
	private final IEventBus bus = new EventBusProvider().get();
	private MdmStandIn mdm;
	private CommandService commands;
	private StructuralDataModel model;
	private FastChangingPropertyModel matrix;
	private AlertServer alerts;
	private ModelService service;

	@BeforeEach
	public void start() throws Exception {
		mdm = new MdmStandIn(0, Paths.get("../stubs/mdm/mdm.conf"), 100);
		bus.subscribe(this);
		commands = new CommandService(new LayeredProtocolConnection(bus));
		model = new StructuralDataModel(bus, new ProtoDataPersist());
		matrix = new FastChangingPropertyModel(bus);
		// AlertServer reads both models, so it is built after them.
		alerts = new AlertServer(bus, model, matrix);
	}

	@AfterEach
	public void stop() throws Exception {
		// The service is stopped before logout and close; every test here calls login(), so
		// service is always set by this point.
		service.stopAsync().awaitTerminated();
		commands.logout();
		mdm.close();
	}

	@Handler
	public void handle(Object event) {
		events.add(event);
	}

	/**
	 * Builds the service per test so that systemId can vary: the mismatch test passes -1, the
	 * others null. The 60 s interval keeps timer polls out of the way so that pollNow drives them;
	 * the service is running before connect, and the AuthenticationEvent is published only after
	 * connect has returned.
	 */
	private void login(Long systemId) throws Exception {
		service = new ModelService(bus, commands, model, matrix, alerts, systemId);
		service.setPollingInterval(60000);
		service.startAsync().awaitRunning();
		commands.connect("127.0.0.1", mdm.getPort(), "admin", "Admin123".toCharArray()).get();
		bus.publish(AuthenticationEvent.Authenticated);
	}

	/** Polls until an event of the type passes the test. */
	private <T> T pollUntil(Class<T> type, Predicate<T> test) throws InterruptedException {
		// Ten-second deadline. Each round calls pollNow and then drains events with 200 ms waits,
		// so a round ends only once no event arrives for 200 ms. Events that don't match are
		// discarded, so one consumed while waiting for another type is gone for later calls.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			service.pollNow();
			for (Object event; (event = events.poll(200, TimeUnit.MILLISECONDS)) != null;) {
				if (type.isInstance(event) && test.test(type.cast(event))) {
					return type.cast(event);
				}
			}
		}
		// fail never returns normally; its generic return type only lets this line type-check as
		// T.
		return fail("no " + type.getSimpleName());
	}

	/**
	 * Scans every object in the model; the first with the right class and name wins, and the test
	 * fails when there is none.
	 */
	private <T extends Handled> T named(Class<T> type, Function<T, String> name, String wanted) {
		for (Handled object : model.getObjects()) {
			if (type.isInstance(object) && wanted.equals(name.apply(type.cast(object)))) {
				return type.cast(object);
			}
		}
		return fail("no " + wanted);
	}

	@Test
	public void structurePollsShowAddedRenamedAndRemovedObjects() throws Exception {
		login(null);
		// Waits for AppLoadingEvent before any named() lookup reads the model.
		pollUntil(AppLoadingEvent.class, e -> true);
		Handle pd1 = named(ProtectionDomain.class, ProtectionDomain::getName, "pd1").getHandle();
		// From the MdmStandIn's state: pd1 holds three SDSs and sds1 is linked to two pools.
		assertEquals(3, model.getSetSize(pd1, Sds.class));
		assertEquals(2, model.getObjectSet(named(Sds.class, Sds::getName, "sds1"), StoragePool.class).size());

		assertEquals(ResultCode.SUCCESS, commands.addSds(new AddTgtRequest(new FDKey().setId(pd1.getId())).setName("sds5")
				.addTgtHostNames(new TgtHostName("10.0.0.15", SdsIpRole.SDS_AND_SDC_COMMUNICATION))).get().getResultCode());
		// stringKey names the pd1-to-Sds set, which is the key InterSetChangeEvent carries; adding
		// sds5 takes its size from 3 to 4.
		String key = StructuralDataModel.stringKey(pd1, Sds.class);
		assertEquals(4, pollUntil(InterSetChangeEvent.class, e -> e.getKey().equals(key)).getSetSize());
		Handle sds5 = named(Sds.class, Sds::getName, "sds5").getHandle();
		assertTrue(model.getIdSet(pd1, Sds.class).contains(sds5.getId()));

		commands.rename(sds5, "sds5b").get();
		ChangeEvent renamed = pollUntil(ChangeEvent.class, e -> e.getHandle().equals(sds5));
		// The rename arrives as a ChangeEvent whose property is the field number of "name" in the
		// Sds schema, with the new name as its value.
		assertEquals(Sds.getSchema().getFieldNumber("name"), renamed.getProperty());
		assertEquals("sds5b", renamed.getNewValue());

		commands.removeSds(sds5, false).get();
		pollUntil(DeleteEvent.class, e -> e.getHandle().equals(sds5));
		// After the DeleteEvent the model returns null for the handle and the set is back at 3.
		assertNull(model.getObject(sds5));
		assertEquals(3, model.getSetSize(pd1, Sds.class));
	}

	@Test
	public void aSubscriptionReceivesItsMatrixRow() throws Exception {
		login(null);
		pollUntil(AppLoadingEvent.class, e -> true);
		Handle pool1 = named(StoragePool.class, StoragePool::getName, "pool1").getHandle();
		// Asks the matrix for two properties of pool1 only; rows come out on the bus as
		// ImmutableMatrixRow, which handle() catches like any other event. The predicate waits for
		// a row that already holds the bandwidth counter.
		matrix.addSubscription(this, new Subscription(pool1, EnumSet.of(Property.CAPACITY_LIMIT_IN_KB, Property.PRIMARY_READ_BWC)));
		ImmutableMatrixRow row = pollUntil(ImmutableMatrixRow.class, r -> r.getHandle().equals(pool1)
				&& r.getDefinedProperties().contains(Property.PRIMARY_READ_BWC));
		// three devices of 400 GB
		assertEquals(1200L << 20, row.get(Property.CAPACITY_LIMIT_IN_KB).getCounter());
		// 1200 << 20 KB is 1200 GB.
		assertEquals(PropertyValType.BWC, row.get(Property.PRIMARY_READ_BWC).getType());
		// assertSame: the matrix hands out the very PollingResult object the row holds.
		assertSame(row.get(Property.CAPACITY_LIMIT_IN_KB), matrix.getCounter(pool1, Property.CAPACITY_LIMIT_IN_KB));
	}

	@Test
	public void theCapacityAlertFiresAndClearsWithTheThresholds() throws Exception {
		login(null);
		pollUntil(AppLoadingEvent.class, e -> true);
		Handle pool1 = named(StoragePool.class, StoragePool::getName, "pool1").getHandle();
		// pool1 has 128 GB of 1200 GB in use
		commands.setCapacityAlertThresholds(5, 10).get();
		IAlert alert = pollUntil(AlertAddedEvent.class, e -> e.getHandle().equals(pool1)).getAddedAlert();
		assertEquals(IAlert.AlertType.CAPACITY_ABOVE_CRITICAL_THRESHOLD, alert.getAlertType());
		Set<IAlert> all = alerts.getAlerts().getAllAlerts();
		assertEquals(Set.of(alert), alerts.getAlerts().getAlertsForSingleObject(pool1));
		// filterAlerts takes a severity range: the alert falls within HIGH to MEDIUM but not
		// MEDIUM to LOW, which places it at ALERT_HIGH.
		assertTrue(AlertReport.filterAlerts(IAlert.Severity.ALERT_HIGH, IAlert.Severity.ALERT_MEDIUM, all).contains(alert));
		assertFalse(AlertReport.filterAlerts(IAlert.Severity.ALERT_MEDIUM, IAlert.Severity.ALERT_LOW, all).contains(alert));

		commands.setCapacityAlertThresholds(80, 90).get();
		// The AlertRemovedEvent carries an alert equal to the one added, and nothing is left for
		// pool1 afterwards.
		assertEquals(alert, pollUntil(AlertRemovedEvent.class, e -> e.getHandle().equals(pool1)).getRemovedAlert());
		assertTrue(alerts.getAlerts().getAlertsForSingleObject(pool1).isEmpty());
	}

	@Test
	public void theFilterSelectionNarrowsTheBackendRows() throws Exception {
		login(null);
		pollUntil(AppLoadingEvent.class, e -> true);
		FilteredModel filtered = new FilteredModel(bus, model);
		// build() runs once the model is loaded and before any filter is fetched from it.
		filtered.build();
		Handle pd1 = named(ProtectionDomain.class, ProtectionDomain::getName, "pd1").getHandle();
		InterSetFilter<?> servers = filtered.getInterSetFilter(StructuralDataModel.stringKey(pd1, Sds.class));
		InterSetFilter<?> pools = filtered.getInterSetFilter(StructuralDataModel.stringKey(pd1, StoragePool.class));
		// With nothing selected, the filter holds every SDS of pd1.
		assertEquals(3, servers.get().size());
		Sds sds2 = named(Sds.class, Sds::getName, "sds2");

		// The FilterEvent is handed straight to this FilteredModel's handle rather than published;
		// 0 is passed as is.
		filtered.handle(new FilterEvent(FilterEvent.Operation.Add, 0, sds2.getHandle()));
		// After the change event for the servers filter, only sds2 remains in it.
		pollUntil(InterSetFilterChangeEvent.class, e -> e.getKey().equals(servers.getKey()));
		assertEquals(Set.of(sds2.getId()), servers.get());
		// sds2 has a device in pool1 only
		assertEquals(Set.of(named(StoragePool.class, StoragePool::getName, "pool1").getId()), pools.get());

		filtered.handle(new FilterEvent(FilterEvent.Operation.Remove, 0, sds2.getHandle()));
		// Removing the selection brings all three back, read right away without waiting for any
		// event.
		assertEquals(3, servers.get().size());
	}

	@Test
	public void aNewObjectReachesTheFiltersWhileTheirEventsOpenOthers() throws Exception {
		login(null);
		pollUntil(AppLoadingEvent.class, e -> true);
		FilteredModel filtered = new FilteredModel(bus, model);
		filtered.build();
		Handle pd1 = named(ProtectionDomain.class, ProtectionDomain::getName, "pd1").getHandle();
		InterSetFilter<?> servers = filtered.getInterSetFilter(StructuralDataModel.stringKey(pd1, Sds.class));
		// The root-to-Sds filter covers all SDSs, so a new SDS has to appear here as well as under
		// pd1.
		InterSetFilter<?> all = filtered.getInterSetFilter(StructuralDataModel.stringKey(model.getRoot().getHandle(), Sds.class));
		// as the backend table does, each new row opens the filter of its children
		bus.subscribe(new Object() {
			@Handler
			public void handle(InterSetFilterChangeEvent event) {
				// Fetching a filter while a change event is being handled opens a new filter in
				// the middle of the update; the assertions below check that this does not keep
				// sds5 out of the others.
				filtered.getInterSetFilter(StructuralDataModel.stringKey(pd1, Device.class));
			}
		});
		commands.addSds(new AddTgtRequest(new FDKey().setId(pd1.getId())).setName("sds5")
				.addTgtHostNames(new TgtHostName("10.0.0.15", SdsIpRole.SDS_AND_SDC_COMMUNICATION))).get();
		String key = StructuralDataModel.stringKey(pd1, Sds.class);
		// The InterSetChangeEvent is handed to the FilteredModel directly, so any
		// InterSetFilterChangeEvent it publishes reaches the anonymous handler while the update is
		// still running.
		filtered.handle(pollUntil(InterSetChangeEvent.class, e -> e.getKey().equals(key)));
		Long sds5 = named(Sds.class, Sds::getName, "sds5").getId();
		assertTrue(servers.get().contains(sds5));
		assertTrue(all.get().contains(sds5));
	}

	@Test
	public void anotherSystemGivesSystemMismatchAndLeavesTheModel() throws Exception {
		// -1 names a different system from the MdmStandIn's, so polling stops at
		// SystemMismatchEvent and leaves the model with no root and initialization not complete.
		login(-1L);
		pollUntil(SystemMismatchEvent.class, e -> true);
		assertNull(model.getRoot());
		assertFalse(model.isModelInitializationComplete());
	}
}
