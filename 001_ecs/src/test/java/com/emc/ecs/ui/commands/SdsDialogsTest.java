/*
 * Drives the SDS dialogs the way a row action opens them, then waits through `until` until the
 * polled model shows the change the server made. Each dialog opens through a window-manager show
 * method inside `open`, gets user input through `edt`, and is sent by `submit`. Fields, boxes and
 * buttons are found by their position in `all`'s layout order, so a change to a dialog's layout
 * moves these indices. All tests share one instance, server and model, so each test creates its
 * SDSs under names no other test uses. `selectingTwoRowsAtOnceSelectsBothSdss` clears its
 * selection when it ends.
 */
package com.emc.ecs.ui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.RemoveState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.DialogTest;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.backend.BackendController;
import com.emc.ecs.ui.backend.BackendPanel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.ui.commands.addsds.AddSdsPanel;
import com.emc.ecs.ui.commands.startnetworktest.StartNetworkTestPanel;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.renderers.Renderers;
import com.emc.ecs.ui.propsheet.PropSheetPanel;
import com.emc.ecs.util.i18n.I18Ner;

/**
 * The dialogs on SDSs.
 */
public class SdsDialogsTest extends DialogTest {

	/**
	 * Raises the base 300 ms to 2000 ms so a removal stays pending long enough for
	 * `abortSdsRemoval` to open and submit its dialog while the SDS is still `REMOVE_PENDING`.
	 */
	@Override
	protected long pendingMs() {
		return 2000;
	}

	/** @return the form of the n-th SDS of the Add SDS dialog */
	private AddSdsPanel sds(JComponent dialog, int n) {
		// `all` searches depth-first in layout order, so n counts the SDS forms from the top; an n
		// past the last form throws `IndexOutOfBoundsException`.
		return all(dialog, AddSdsPanel.class).get(n);
	}

	/** Fills in name, IP, device path and pool of one SDS of the Add SDS dialog. */
	private void fill(AddSdsPanel sds, String name, String ip, String path, int pool) throws Exception {
		// Text field 2 is left as the dialog set it. Pool index 1 is pool1 and 2 is pool2, because
		// of the empty first choice.
		edt(() -> {
			List<JTextField> fields = all(sds, JTextField.class);
			fields.get(0).setText(name);
			fields.get(1).setText(ip);
			fields.get(3).setText(path);
			all(sds, JComboBox.class).get(0).setSelectedIndex(pool);
		});
	}

	private List<String> ips(Sds sds) {
		return sds.getSdsIpsList().stream().map(SdsIp::getIp).collect(Collectors.toList());
	}

	private List<Device> devices(Sds sds) {
		// The device order follows the map's values, so callers index only when they have waited
		// for exactly one device.
		return model.<Device> getObjectSet(sds, Device.class).values().stream().collect(Collectors.toList());
	}

	@Test
	public void addSds() throws Exception {
		JComponent panel = open(() -> manager.showAddPanel(Sds.class, named(ProtectionDomain.class, "pd1").getHandle()));
		// the pool list starts with an empty choice, then pool1, pool2
		fill(sds(panel, 0), "sds5", "10.0.0.15", "/dev/sdd", 2);
		submit(panel);
		// The device can arrive in a later poll than the SDS, so the test waits for both. The null
		// check comes first because `devices(null)` would throw inside the condition.
		until(() -> named(Sds.class, "sds5") != null && devices(named(Sds.class, "sds5")).size() == 1);
		Sds sds5 = named(Sds.class, "sds5");
		assertEquals(List.of("10.0.0.15"), ips(sds5));
		// The port field was never filled, so 7072 is the port the SDS got without input.
		assertEquals(7072, sds5.getSdsPort());
		Device device = devices(sds5).get(0);
		assertEquals("/dev/sdd", device.getDeviceCurrentPathname());
		assertEquals(named(StoragePool.class, "pool2").getId(), device.getStoragePoolId());
	}

	@Test
	public void addSeveralSdss() throws Exception {
		// Skips the test instead of failing it when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the list of the Add SDS dialog needs a display");
		JComponent panel = open(() -> manager.showAddPanel(Sds.class, named(ProtectionDomain.class, "pd1").getHandle()));
		fill(sds(panel, 0), "sds6", "10.0.0.16", "/dev/sdd", 1);
		// The button lookup runs on the test thread when the method reference is formed; only
		// `doClick` runs on the event thread. The click adds the second form, which `sds(panel,
		// 1)` then finds.
		edt(button(panel, "bu_new-tooltip")::doClick);
		fill(sds(panel, 1), "sds7", "10.0.0.17", "/dev/sdd", 2);
		submit(panel);
		until(() -> named(Sds.class, "sds6") != null && named(Sds.class, "sds7") != null);
		assertEquals(List.of("10.0.0.17"), ips(named(Sds.class, "sds7")));
	}

	@Test
	public void aDuplicatedSdsGetsItsOwnPools() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the list of the Add SDS dialog needs a display");
		JComponent panel = open(() -> manager.showAddPanel(Sds.class, named(ProtectionDomain.class, "pd1").getHandle()));
		fill(sds(panel, 0), "sds8", "10.0.0.18", "/dev/sdd", 1);
		edt(button(panel, "bu_dupli-tooltip")::doClick);
		fill(sds(panel, 1), "sds9", "10.0.0.19", "/dev/sdd", 2);
		submit(panel);
		until(() -> named(Sds.class, "sds9") != null && devices(named(Sds.class, "sds9")).size() == 1
				&& named(Sds.class, "sds8") != null && devices(named(Sds.class, "sds8")).size() == 1);
		assertEquals(named(StoragePool.class, "pool1").getId(), devices(named(Sds.class, "sds8")).get(0).getStoragePoolId());
		assertEquals(named(StoragePool.class, "pool2").getId(), devices(named(Sds.class, "sds9")).get(0).getStoragePoolId());
	}

	/**
	 * Creates an SDS in pd2 through `CommandService`, without any dialog. `get()` waits only for
	 * the command's answer, so `until` must still wait for a poll to bring the SDS into the model.
	 */
	private Sds addSds(String name, String ip) throws Exception {
		commands.addSds(new AddTgtRequest(new FDKey().setId(named(ProtectionDomain.class, "pd2").getId())).setName(name)
				.addTgtHostNames(new TgtHostName(ip, SdsIpRole.SDS_AND_SDC_COMMUNICATION))).get();
		until(() -> named(Sds.class, name) != null);
		return named(Sds.class, name);
	}

	@Test
	public void removeSdss() throws Exception {
		Sds gone1 = addSds("sdsGone1", "10.0.9.1");
		Sds gone2 = addSds("sdsGone2", "10.0.9.2");
		JComponent panel = open(() -> manager.showRemoveSdsPanel(handles(gone1, gone2)));
		submit(panel);
		// `getObject` returns null once a poll no longer finds the handle.
		until(() -> model.getObject(gone1.getHandle()) == null && model.getObject(gone2.getHandle()) == null);
	}

	@Test
	public void abortSdsRemoval() throws Exception {
		Sds kept = addSds("sdsKept", "10.0.9.3");
		commands.removeSds(kept.getHandle(), false).get();
		// Opening the abort dialog is only meaningful while the removal is pending, so the test
		// waits for that state first.
		until(() -> ((Sds) model.getObject(kept.getHandle())).getSdsState() == RemoveState.REMOVE_PENDING);
		MultiCommandPanel<?> panel = open(() -> manager.showAbortRemovePanel(handles(kept)));
		submit(panel);
		succeeded(panel);
		until(() -> ((Sds) model.getObject(kept.getHandle())).getSdsState() == RemoveState.REMOVE_STATE_NORMAL);
		// Waiting one pending period and polling once more checks that sdsKept is still there
		// after the time a pending removal lasts.
		Thread.sleep(pendingMs());
		service().pollNow();
		assertNotNull(named(Sds.class, "sdsKept"));
	}

	@Test
	public void editSdsIpsAndPort() throws Exception {
		Sds sds3 = named(Sds.class, "sds3");
		CommandPanel panel = open(() -> manager.showEditIps(sds3.getHandle()));
		// Text field 0 is the port. Check box 0 is the SDC box of the only IP row, which starts at
		// both roles, so clicking it leaves SDS only.
		edt(() -> {
			// port, then one row of IP and roles (SDC, SDS) per IP
			all(panel, JTextField.class).get(0).setText("7073");
			all(panel, JCheckBox.class).get(0).doClick();
			button(panel, "bu_addrow_ip-tooltip").doClick();
		});
		// This runs as a separate event-thread task after the add-row click has been followed, so
		// the new row's field exists. Its index is 2, after the port and the first IP.
		edt(() -> all(panel, JTextField.class).get(2).setText("10.0.1.13"));
		submit(panel);
		// the IP is added first, then the role changed
		until(() -> ((Sds) model.getObject(sds3.getHandle())).getSdsIpsList().get(0).getRole() == SdsIpRole.SDS_COMMUNICATION_ONLY);
		Sds changed = model.getObject(sds3.getHandle());
		assertEquals(List.of("10.0.0.13", "10.0.1.13"), ips(changed));
		assertEquals(SdsIpRole.SDS_AND_SDC_COMMUNICATION, changed.getSdsIpsList().get(1).getRole());
		assertEquals(7073, changed.getSdsPort());
	}

	@Test
	public void editSdsIpsFlagsAnIpOfAnotherSds() throws Exception {
		// sds2's IP is set to one already held by another SDS. The test checks that OK is disabled
		// without submitting anything.
		CommandPanel panel = open(() -> manager.showEditIps(named(Sds.class, "sds2").getHandle()));
		edt(() -> all(panel, JTextField.class).get(1).setText("10.0.0.11"));
		assertFalse(ok(panel).isEnabled());
	}

	@Test
	public void editSdsIpsKeepsTheFlagWhenAnotherIpIsAdded() throws Exception {
		// The duplicate IP must still block OK after a row is added and filled with an unused IP.
		CommandPanel panel = open(() -> manager.showEditIps(named(Sds.class, "sds2").getHandle()));
		edt(() -> {
			all(panel, JTextField.class).get(1).setText("10.0.0.11");
			button(panel, "bu_addrow_ip-tooltip").doClick();
		});
		edt(() -> all(panel, JTextField.class).get(2).setText("10.0.1.12"));
		assertFalse(ok(panel).isEnabled());
	}

	/**
	 * Both SDSs must pass within the same poll for `until` to return.
	 */
	private void untilBoth(Predicate<Sds> test) throws InterruptedException {
		until(() -> test.test(named(Sds.class, "sds2")) && test.test(named(Sds.class, "sds3")));
	}

	@Test
	public void setSdsRamCache() throws Exception {
		MultiCommandPanel<?> panel = open(() -> manager.showEditRamCache(handles(named(Sds.class, "sds2"), named(Sds.class, "sds3"))));
		edt(() -> all(panel, JTextField.class).get(0).setText("256"));
		submit(panel);
		succeeded(panel);
		// The field's 256 comes back as 256 * 1024 = 262144 KB, which enables the RAM cache as
		// well.
		untilBoth(sds -> sds.getRmcacheSizeInKb() == 256 * 1024 && sds.getRmcacheEnabled());
	}

	@Test
	public void setDrlMode() throws Exception {
		MultiCommandPanel<?> panel = open(() -> manager.showSetDrlMode(handles(named(Sds.class, "sds2"), named(Sds.class, "sds3"))));
		// volatile, non-volatile
		edt(() -> all(panel, JRadioButton.class).get(1).doClick());
		submit(panel);
		succeeded(panel);
		untilBoth(sds -> sds.getDrlMode() == DrlMode.DRL_NON_VOLATILE);
	}

	@Test
	public void startNetworkTest() throws Exception {
		MultiCommandPanel<?> panel = open(() -> manager.showStartNetworkTestPanel(handles(named(Sds.class, "sds2"), named(Sds.class, "sds3"))));
		// the defaults: 4 parallel messages of 1 GB, unlimited; the stand-in keeps no results
		submit(panel);
		succeeded(panel);
	}

	@Test
	public void theNetworkTestRowActionOpensItsDialog() throws Exception {
		// The controller is a Guice instance, so `expandedTo` and this test act on the table the
		// injector serves.
		BackendController backend = injector.getInstance(BackendController.class);
		Handle sds2 = named(Sds.class, "sds2").getHandle();
		BackendTableModel table = expandedTo(backend, sds2);
		backend.rightClicked(table.indexOf(sds2));
		// The action is found by its translated name, so the lookup follows the current `I18Ner`
		// text.
		String name = injector.getInstance(I18Ner.class).x("backend-RowAction-StartNetworkTest");
		ToggleAction action = backend.getOtherRowActions().values().stream()
				.filter(a -> name.equals(a.getValue(Action.NAME))).findFirst().get();
		// The action gets a null event, which it must accept for this call to work.
		MultiCommandPanel<?> panel = open(() -> action.actionPerformed(null));
		assertTrue(panel instanceof StartNetworkTestPanel);
		// Only sds2 was right-clicked, so the dialog has a single row.
		assertEquals(1, rows(panel).size());
	}

	@Test
	public void selectingTwoRowsAtOnceSelectsBothSdss() throws Exception {
		BackendController backend = injector.getInstance(BackendController.class);
		Handle sds2 = named(Sds.class, "sds2").getHandle();
		Handle sds3 = named(Sds.class, "sds3").getHandle();
		BackendTableModel table = expandedTo(backend, sds2, sds3);
		// a shift-click or drag over both rows, with nothing selected before
		edt(() -> backend.getSelectionModel().setSelectionInterval(table.indexOf(sds2), table.indexOf(sds3)));
		assertEquals(Set.of(sds2, sds3), ((BackendController.BackendSelectionModel) backend.getSelectionModel()).getSelection());
		// Clears the selection so later tests on the shared controller start with nothing
		// selected.
		edt(backend.getSelectionModel()::clearSelection);
	}

	/** The backend table the controller serves, as Guice builds it, expanded down to the handles' rows. */
	private BackendTableModel expandedTo(BackendController backend, Handle... handles) throws Exception {
		// Building the panel attaches the controller to a table model. The panel itself is thrown
		// away; only `backend.getModel()` is used afterwards.
		edt(() -> new BackendPanel(injector.getInstance(I18Ner.class), backend, injector.getInstance(Renderers.class),
				injector.getInstance(PropSheetPanel.class)));
		BackendTableModel table = (BackendTableModel) backend.getModel();
		until(() -> {
			// Expands rows from the top while any handle is still missing. Expanding a row inserts
			// its children below it, so the growing row count lets the same pass reach them.
			for (int row = 0; row < table.getRowCount() && Arrays.stream(handles).anyMatch(h -> table.indexOf(h) < 0); row++) {
				table.expand((TableRow) table.getValueAt(row, -1));
			}
			// If the data is not loaded yet, `until` polls the model and runs the pass again, for
			// up to 10 s.
			return Arrays.stream(handles).allMatch(h -> table.indexOf(h) >= 0);
		});
		return table;
	}
}
