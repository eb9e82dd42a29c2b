package com.emc.ecs.ui.commands.abstractcommand;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.service.ModelService;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.module.PanelFactory;
import com.emc.ecs.ui.module.UIModule;
import com.emc.ecs.ui.taskbar.TaskbarController;
import com.emc.ecs.users.User;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.name.Named;
import com.google.inject.util.Modules;

/**
 * Opens the command dialogs as the backend table's row actions do (the window manager's show methods,
 * the Guice injector and PanelFactory), logged in to the MDM stand-in and polled as after the login
 * window. The window manager keeps the dialogs out of windows, so they run headless (submitting leaves
 * out only the modality switch); only the list of the Add SDS dialog needs a display.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class DialogTest {

	protected MdmStandIn mdm;
	protected Injector injector;
	protected WindowlessManager manager;
	protected StructuralDataModel model;
	protected CommandService commands;
	private ModelService service;

	public static class WindowlessManager extends ECSWindowManager {
		JComponent shown;

		@Inject
		public WindowlessManager(I18Ner i18n, PreferencesService preferences, @Named("at-end") Runnable atEnd,
				PanelFactory panels, @Core IEventBus bus, StructuralDataModel model, CommandService commands,
				TaskbarController taskbar) {
			super(i18n, preferences, atEnd, panels, bus, model, commands, taskbar);
		}

		@Override
		public ECSWindow show(JComponent comp, WindowKind kind) {
			shown = comp;
			((DialogPanel) comp).setTitleCustomizer(title -> { });
			return null;
		}

		@Override
		public void setPanelModal(JPanel panel, boolean isModal) {
		}
	}

	@BeforeAll
	void start() throws Exception {
		// the Add SDS dialog's list needs a display: there the tests use one if there is one
		System.setProperty("java.awt.headless", String.valueOf(System.getenv("DISPLAY") == null));
		mdm = new MdmStandIn(0, Paths.get("src/test/resources/dialogs.conf"), pendingMs());
		injector = Guice.createInjector(Modules.override(new UIModule()).with(b -> {
			b.bind(ECSWindowManager.class).to(WindowlessManager.class).in(Scopes.SINGLETON);
			bind(b);
		}));
		manager = (WindowlessManager) injector.getInstance(ECSWindowManager.class);
		model = injector.getInstance(StructuralDataModel.class);
		commands = injector.getInstance(CommandService.class);
		service = injector.getInstance(ModelService.class);
		commands.startAsync().awaitRunning();
		service.startAsync().awaitRunning();
		// what the login window does
		User admin = new User("admin");
		injector.getInstance(UsersService.class).setCurrentUser(admin);
		admin.setUserRole(commands.connect("127.0.0.1", mdm.getPort(), "admin", "Admin123".toCharArray()).get().getUserRole());
		injector.getInstance(Key.get(IEventBus.class, Core.class)).publish(AuthenticationEvent.Authenticated);
		until(() -> model.getRoot() != null);
	}

	/** @return how long the stand-in keeps removals and state changes pending */
	protected long pendingMs() {
		return 300;
	}

	/** Binds what a test class needs in place of the program's classes. */
	protected void bind(Binder binder) {
	}

	@AfterAll
	void stop() throws Exception {
		service.stopAsync().awaitTerminated();
		commands.stopAsync().awaitTerminated();
		mdm.close();
	}

	protected ModelService service() {
		return service;
	}

	/** Polls the model until the condition holds. */
	protected void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.getAsBoolean()) {
				return;
			}
			service.pollNow();
		}
		fail("condition not met");
	}

	/** Runs a show method of the window manager on the event thread, as a row action does. */
	@SuppressWarnings("unchecked")
	protected <T extends JComponent> T open(Runnable show) throws Exception {
		SwingUtilities.invokeAndWait(show);
		// what the dialog left for later on the event thread, and what that left
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> { });
		}
		return (T) manager.shown;
	}

	/** Does what the user does in the dialog, on the event thread, and lets the dialog follow it. */
	protected void edt(Runnable input) throws Exception {
		SwingUtilities.invokeAndWait(input);
		SwingUtilities.invokeAndWait(() -> { });
	}

	protected JButton ok(JComponent panel) {
		return all(panel, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
	}

	/** Clicks the dialog's OK button once it is enabled. */
	protected void submit(JComponent panel) throws Exception {
		until(ok(panel)::isEnabled);
		edt(ok(panel)::doClick);
	}

	/** @return the button whose tooltip has the key */
	protected JButton button(JComponent panel, String tooltipKey) {
		String tooltip = injector.getInstance(I18Ner.class).x(tooltipKey);
		return all(panel, JButton.class).stream().filter(b -> tooltip.equals(b.getToolTipText())).findFirst().get();
	}

	/** @return the result code of each row of a dialog on several objects, null while running */
	protected List<ResultCode> rows(MultiCommandPanel<?> panel) {
		List<ResultCode> codes = new ArrayList<>();
		for (int row = 0; row < panel.rightTable.getModel().getRowCount(); row++) {
			codes.add(((MultiCommandPanel.RowContainer) panel.rightTable.getModel().getValueAt(row, 0)).getResultCode());
		}
		return codes;
	}

	/** Waits for every row of the dialog to succeed. */
	protected void succeeded(MultiCommandPanel<?> panel) throws InterruptedException {
		until(() -> rows(panel).stream().allMatch(code -> code == ResultCode.SUCCESS));
	}

	/** @return the text the dialog shows for its progress */
	protected String result(CommandPanel panel) {
		return panel.progField.getText();
	}

	protected <T extends Handled> T named(Class<T> type, String name) {
		for (Handled o : model.getObjects()) {
			try {
				if (type.isInstance(o) && name.equals(type.getMethod("getName").invoke(o))) {
					return type.cast(o);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return null;
	}

	protected Set<Handle> handles(Handled... objects) {
		Set<Handle> handles = new LinkedHashSet<>();
		for (Handled o : objects) {
			handles.add(o.getHandle());
		}
		return handles;
	}

	/** @return the panel's components of the type, in layout order */
	public static <T extends Component> List<T> all(Container parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}
}
