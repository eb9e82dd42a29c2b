/*
 * Drives CommandService end to end against an MdmStandIn listening on a local port. Each test
 * builds a new MdmStandIn, takes CommandService and Connection from UIModule's injector, and
 * subscribes itself to the Core event bus so that ConnectionEvents collect in a queue. Tests call
 * connect, wait on its future, then take the resulting event from the queue; command futures are
 * read for their ResultCode. Teardown closes the MdmStandIn and then logs out.
 */
package com.emc.ecs.commands.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsRequest;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsResponse;
import com.emc.ecs.api.net.gen.QuerySingleObjectResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.net.events.ConnectionEvent.ConnectionState;
import com.emc.ecs.net.events.LogoutEvent.LogoutResult;
import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.ui.module.UIModule;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * Logs in to the MDM stand-in through CommandService and the connection as the program binds them.
 */
public class CommandServiceTest {

	/**
	 * Relative path, resolved against the working directory, so the tests expect to run from the
	 * module directory; every MdmStandIn built here is given this file.
	 */
	private static final Path STATE = Paths.get("../stubs/mdm/mdm.conf");

	/**
	 * Unbounded queue that handle() fills on the bus's side and the test thread drains with timed
	 * polls; JUnit Jupiter makes a new test instance per test by default, so each test starts with
	 * an empty queue.
	 */
	private final BlockingQueue<ConnectionEvent> events = new LinkedBlockingQueue<>();
	private MdmStandIn mdm;
	private CommandService commands;
	private Connection connection;

	@BeforeEach
	public void start() throws Exception {
		// Port 0 is passed here; the tests always read the actual port back through getPort()
		// rather than assume one.
		mdm = new MdmStandIn(0, STATE, 300);
		Injector injector = UIModule.getInjector();
		// Subscribing has to happen before any connect, or the first ConnectionEvent would never
		// reach the queue and login() would return null after its timeout.
		injector.getInstance(Key.get(IEventBus.class, Core.class)).subscribe(this);
		commands = injector.getInstance(CommandService.class);
		connection = injector.getInstance(Connection.class);
	}

	/**
	 * Called by the MBassador bus for each ConnectionEvent; it only adds to the unbounded queue,
	 * so it never holds up the bus while the test is asserting.
	 */
	@Handler
	public void handle(ConnectionEvent event) {
		events.add(event);
	}

	@AfterEach
	public void stop() throws Exception {
		// The MdmStandIn is closed before logout, so logout runs against a connection already
		// lost; its result future is not awaited.
		mdm.close();
		commands.logout();
	}

	/**
	 * Waits for connect's future, then up to ten seconds for the next ConnectionEvent, returning
	 * null on timeout, which makes callers fail with a NullPointerException rather than an
	 * assertion. The queue is never cleared, so the result is the oldest unread event, not
	 * necessarily one caused by this connect.
	 */
	private ConnectionEvent login(String user, String password) throws Exception {
		commands.connect("127.0.0.1", mdm.getPort(), user, password.toCharArray()).get();
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void loginGetsConnectedAndLogoutEndsTheSession() throws Exception {
		ConnectionEvent event = login("admin", "Admin123");
		assertEquals(ConnectionState.Connected, event.getState());
		assertEquals(UserRole.USER_ROLE_ADMIN, event.getUserRole());
		// The event carries the port the connection reached, which must be the port of the
		// MdmStandIn.
		assertEquals(mdm.getPort(), event.getPort());
		assertEquals(ResultCode.SUCCESS, commands.queryCluster().get().getResultCode());
		// the stand-in's own answer to a plain mistake comes back as it is
		assertEquals(ResultCode.NAME_ALREADY_EXISTS, commands.createProtectionDomain("pd1").get().getResultCode());

		// After logout the same CommandService still completes its futures, answering
		// NOT_CONNECTED instead of failing them.
		assertEquals(LogoutResult.LogoutSuccess, commands.logout().get().getResult());
		assertEquals(ResultCode.NOT_CONNECTED, commands.queryCluster().get().getResultCode());
	}

	@Test
	public void logoutBeforeTheQueuedLoginRunsKeepsTheSessionClosed() throws Exception {
		Future<ConnectionEvent> login;
		// the queued login waits for the connection, so the logout comes in before it runs
		synchronized (connection) {
			login = commands.connect("127.0.0.1", mdm.getPort(), "admin", "Admin123".toCharArray());
			commands.logout();
		}
		// The login task can only finish once the monitor has been released; its event is not
		// checked, only that queryCluster still answers NOT_CONNECTED.
		login.get();
		assertEquals(ResultCode.NOT_CONNECTED, commands.queryCluster().get().getResultCode());
	}

	@Test
	public void wrongPasswordGetsAuthFailed() throws Exception {
		// A rejected password leaves no session, so the following query gets NOT_CONNECTED.
		assertEquals(ConnectionState.AuthFailed, login("admin", "wrong").getState());
		assertEquals(ResultCode.NOT_CONNECTED, commands.queryCluster().get().getResultCode());
	}

	@Test
	public void userWhoMustChangePasswordSetsIt() throws Exception {
		// SetPasswordRequired still lets setPassword run with the old and new passwords, and the
		// second login with the new one goes straight to Connected.
		assertEquals(ConnectionState.SetPasswordRequired, login("newadmin", "Initial123").getState());
		assertEquals(ResultCode.SUCCESS,
				commands.setPassword("Initial123".toCharArray(), "Changed123".toCharArray()).get().getResultCode());
		assertEquals(ConnectionState.Connected, login("newadmin", "Changed123").getState());
	}

	@Test
	public void lostConnectionIsLoggedInAgain() throws Exception {
		login("admin", "Admin123");
		// The old port is kept so that the automatic reconnect can reach the new MdmStandIn; the
		// test itself never calls connect again.
		int port = mdm.getPort();
		mdm.close();
		// Disconnected is given 10 s, and the reconnect after the new MdmStandIn starts gets 20 s.
		assertEquals(ConnectionState.Disconnected, events.poll(10, TimeUnit.SECONDS).getState());
		mdm = new MdmStandIn(port, STATE, 300);
		assertEquals(ConnectionState.Connected, events.poll(20, TimeUnit.SECONDS).getState());
		assertEquals(ResultCode.SUCCESS, commands.queryCluster().get().getResultCode());
	}

	@Test
	public void commandsAreSeenInTheNextPoll() throws Exception {
		login("admin", "Admin123");
		// Each create answers with the new object's id; a Handle pairs that id with the object's
		// class for the later rename and remove calls.
		Long pd = commands.createProtectionDomain("pd3").get().getResponse().getId();
		Handle pdHandle = new Handle(ProtectionDomain.class, pd);
		Long pool = commands.createStoragePool(pdHandle, "fast", true, null).get().getResponse().getId();
		// find() sends a new poll each time, so this checks that the pool shows up, under pd, in
		// the very next poll after the create returned.
		assertEquals(pd, find(QuerySingleObjectResponse::getStoragePool, pool).getProtectionDomainId());

		Handle poolHandle = new Handle(StoragePool.class, pool);
		assertEquals(ResultCode.SUCCESS, commands.rename(poolHandle, "faster").get().getResultCode());
		assertEquals("faster", find(QuerySingleObjectResponse::getStoragePool, pool).getName());

		// Order matters: the domain is refused with OBJECT_NOT_EMPTY while its pool exists and is
		// removed once the pool is gone.
		assertEquals(ResultCode.OBJECT_NOT_EMPTY, commands.removeProtectionDomain(pdHandle).get().getResultCode());
		assertEquals(ResultCode.SUCCESS, commands.removeStoragePool(poolHandle).get().getResultCode());
		assertEquals(ResultCode.SUCCESS, commands.removeProtectionDomain(pdHandle).get().getResultCode());
		assertNull(find(QuerySingleObjectResponse::getProtectionDomain, pd));

		// a device passes through the pending state before it goes
		Device device = poll().getObjectsList().stream().map(QuerySingleObjectResponse::getDevice)
				.filter(d -> d != null).findFirst().get();
		assertEquals(ResultCode.SUCCESS, commands.removeDevice(device.getHandle()).get().getResultCode());
		assertEquals(DeviceState.DEVICE_REMOVE_PENDING, find(QuerySingleObjectResponse::getDevice, device.getId()).getDeviceState());
		// One second is left for the pending removal to finish before the device is expected to be
		// absent from a poll.
		Thread.sleep(1000);
		assertNull(find(QuerySingleObjectResponse::getDevice, device.getId()));
	}

	/**
	 * Sends a bare QueryMultipleObjectsRequest through serve; the explicit type argument tells the
	 * generic serve which response type to return.
	 */
	private QueryMultipleObjectsResponse poll() throws Exception {
		return commands.<QueryMultipleObjectsResponse> serve(new QueryMultipleObjectsRequest()).get().getResponse();
	}

	/**
	 * Maps each polled object through kind, which gives null for objects of other kinds; those are
	 * dropped before the Long ids are compared with equals. Returns null when nothing matches,
	 * which is what the removal checks assert.
	 */
	private <T extends com.emc.ecs.api.model.Handled> T find(Function<QuerySingleObjectResponse, T> kind, Long id)
			throws Exception {
		return poll().getObjectsList().stream().map(kind).filter(o -> o != null && o.getId().equals(id)).findFirst()
				.orElse(null);
	}
}
