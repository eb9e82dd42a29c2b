/*
 * Starts the program's own injector and services, then logs in through the login panel's
 * auto-login path against an `MdmStandIn` server on a free port. The test subscribes itself to the
 * core event bus before the services start, so `handle` completes the `authentication` future with
 * the first `AuthenticationEvent` published. Each test gets fresh services and a fresh server from
 * `start`. `stop` stops the model service, logs out and closes the server. The two password-dialog
 * tests are skipped without a display.
 */
package com.emc.ecs.ui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.service.ModelService;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.ui.commands.abstractcommand.DialogTest;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.module.PanelFactory;
import com.emc.ecs.ui.module.UIModule;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * Starts the program's injector and services as Main does and logs in through the login panel (the
 * auto-login path) against the MDM stand-in. Runs headless; the main window itself needs a display.
 */
public class LoginTest {

	/**
	 * A completed future ignores later `complete` calls, so only the first event is kept.
	 */
	private final CompletableFuture<AuthenticationEvent> authentication = new CompletableFuture<>();
	private MdmStandIn mdm;
	private Injector injector;

	@BeforeEach
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, which `mdm.getPort()` reports. 100 is the
		// pending time in milliseconds.
		mdm = new MdmStandIn(0, Paths.get("../stubs/mdm/mdm.conf"), 100);
		injector = UIModule.getInjector();
		injector.getInstance(Key.get(IEventBus.class, Core.class)).subscribe(this);
		injector.getInstance(PreferencesService.class).startAsync().awaitRunning();
		injector.getInstance(CommandService.class).startAsync().awaitRunning();
		injector.getInstance(ModelService.class).startAsync().awaitRunning();
	}

	@AfterEach
	public void stop() throws Exception {
		injector.getInstance(ModelService.class).stopAsync().awaitTerminated();
		injector.getInstance(CommandService.class).logout().get();
		mdm.close();
	}

	@Handler
	public void handle(AuthenticationEvent event) {
		authentication.complete(event);
	}

	private void login(String user, String password) {
		// The auto-login takes the port as a string, so the chosen port is concatenated.
		injector.getInstance(PanelFactory.class).createLogin().setAutoLogin("127.0.0.1", "" + mdm.getPort(), user, password);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms for up to 10 s. The final assertion re-reads the condition, so a
		// condition that holds only at the deadline still passes. Unlike `DialogTest.until`, it
		// does not poll the model.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void loginLoadsTheModel() throws Exception {
		login("admin", "Admin123");

		// the Connected handler records the role on the user the controller set before connecting
		assertEquals(AuthenticationEvent.Authenticated, authentication.get(10, TimeUnit.SECONDS));
		assertEquals(UserRole.USER_ROLE_ADMIN, injector.getInstance(UsersService.class).getCurrentUser().getUserRole());
		IDataModel model = injector.getInstance(IDataModel.class);
		await(() -> model.getRoot() != null);
		assertEquals("demo-system", model.getRoot().getName());
	}

	@Test
	public void anotherServersSavedConnectionIsKept() throws Exception {
		// The test keeps the preference's own list and adds a saved connection to another server
		// at its head, then checks that the login adds its own entry to that same list without
		// dropping the other one.
		List<String> connections = injector.getInstance(PreferencesService.class).<List<String>> get(PreferenceKey.Connections).getValue();
		connections.add(0, "admin@127.0.0.10:6611");
		login("admin", "Admin123");

		assertEquals(AuthenticationEvent.Authenticated, authentication.get(10, TimeUnit.SECONDS));
		await(() -> connections.contains("admin@127.0.0.1:" + mdm.getPort()));
		assertTrue(connections.contains("admin@127.0.0.10:6611"));
	}

	@Test
	public void aUserWhoMustChangeThePasswordGetsTheDialogFirst() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		login("newadmin", "Initial123");

		// opens before the main window exists
		await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()
				&& !DialogTest.all((JDialog) w, ChangePasswordPanel.class).isEmpty()));
	}

	@Test
	public void closingThePasswordDialogRefusesOnce() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		ECSWindowManager manager = injector.getInstance(ECSWindowManager.class);
		AtomicInteger refusals = new AtomicInteger();
		// Counts `refuse` calls; `confirm` does nothing here.
		LoginController.ConfirmChangePassword caller = new LoginController.ConfirmChangePassword() {
			@Override
			public void confirm(char[] password) {
			}

			@Override
			public void refuse() {
				refusals.incrementAndGet();
			}
		};
		// the login window keeps the program running when the dialog closes
		SwingUtilities.invokeAndWait(() -> manager.showLogin());
		// `invokeLater` returns at once, so the test thread is not held while the dialog opens;
		// `await` then waits for it to appear.
		SwingUtilities.invokeLater(() -> manager.showSetPasswordPanel("Initial123".toCharArray(), caller));
		await(() -> dialogOf(caller) != null);

		// `exit()` runs on the event thread, and exactly one refusal must result.
		SwingUtilities.invokeAndWait(() -> dialogOf(caller).exit());
		assertEquals(1, refusals.get());
	}

	/**
	 * Matches by identity on the confirm caller, so only the dialog this test opened counts.
	 * Returns null until that dialog exists.
	 */
	private static ChangePasswordPanel dialogOf(LoginController.ConfirmChangePassword caller) {
		return Arrays.stream(Window.getWindows()).flatMap(w -> DialogTest.all(w, ChangePasswordPanel.class).stream())
				.filter(panel -> panel.getConfirmCaller() == caller).findFirst().orElse(null);
	}
}
