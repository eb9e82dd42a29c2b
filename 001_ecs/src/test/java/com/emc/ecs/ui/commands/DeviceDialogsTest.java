/*
 * Exercises the device dialogs through DialogTest: open shows a panel, edt changes its widgets,
 * submit runs it, and until waits for the polled model to show the outcome. addDevice puts devices
 * in place with a raw AddTgtDevRequest, bypassing the dialogs, and device() finds a device by its
 * SDS and current path. Each dialog that takes several objects is given two devices.
 */
package com.emc.ecs.ui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.api.model.gen.ErrorState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.AddTgtDevRequest;
import com.emc.ecs.api.net.gen.QueryDeviceTestResultsResponse;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtKey;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.DialogTest;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;

/**
 * The dialogs on devices, each on two devices where it takes several.
 */
public class DeviceDialogsTest extends DialogTest {

	/**
	 * Overrides DialogTest's value; abortDeviceRemoval also sleeps this long before its last poll.
	 */
	@Override
	protected long pendingMs() {
		return 2000;
	}

	/**
	 * Matches on both the SDS id and the current path, since a path such as /dev/sdb exists on
	 * several SDSs; returns null while the device is absent, which the until conditions rely on.
	 */
	private Device device(String sds, String path) {
		Long sdsId = named(Sds.class, sds).getId();
		return model.getObjects().stream().filter(o -> o instanceof Device).map(o -> (Device) o)
				.filter(d -> d.getSdsId().equals(sdsId) && path.equals(d.getDeviceCurrentPathname())).findFirst().orElse(null);
	}

	/** Adds a device as another user of the system would. */
	private Device addDevice(String sds, String path, String pool, TgtDeviceTestMode mode) throws Exception {
		// Served as a raw request through CommandService: SPKey picks the pool and the test mode
		// is passed through. The device is read again from the model once a poll has brought it
		// in.
		commands.serve(new AddTgtDevRequest(new TgtKey().setId(named(Sds.class, sds).getId()), path)
				.setSpKey(new SPKey().setId(named(StoragePool.class, pool).getId())).setDevTestMode(mode)).get();
		until(() -> device(sds, path) != null);
		return device(sds, path);
	}

	/**
	 * The Device arguments are used only for their handles; both states are read afresh from the
	 * model on each check.
	 */
	private void untilBoth(Device one, Device other, Predicate<Device> test) throws InterruptedException {
		until(() -> test.test(model.getObject(one.getHandle())) && test.test(model.getObject(other.getHandle())));
	}

	@Test
	public void addDevices() throws Exception {
		CommandPanel panel = open(() -> manager.showAddPanel(Device.class, named(Sds.class, "sds3").getHandle()));
		edt(() -> {
			// per row: path, name and pool (an empty choice, pool1, pool2)
			all(panel, JTextField.class).get(0).setText("/dev/sdc");
			// Index 1 skips the empty first choice and picks pool1; the add-row button is found by
			// its tooltip key and adds a second row.
			all(panel, JComboBox.class).get(0).setSelectedIndex(1);
			button(panel, "bu_addrow_dev-tooltip").doClick();
		});
		edt(() -> {
			// The second row's path field is index 2, after the first row's path and name fields.
			all(panel, JTextField.class).get(2).setText("/dev/sdd");
			all(panel, JComboBox.class).get(1).setSelectedIndex(2);
		});
		submit(panel);
		// tested, then activated
		until(() -> device("sds3", "/dev/sdd") != null && device("sds3", "/dev/sdd").getDeviceState() == DeviceState.DEVICE_NORMAL);
		// Each row keeps its own pool: /dev/sdc in pool1, /dev/sdd in pool2.
		assertEquals(named(StoragePool.class, "pool1").getId(), device("sds3", "/dev/sdc").getStoragePoolId());
		assertEquals(named(StoragePool.class, "pool2").getId(), device("sds3", "/dev/sdd").getStoragePoolId());
	}

	/** @return the device error shown below the devices */
	private String shownError(JComponent panel) {
		// Takes the first text area whose text starts with /dev/, the form device errors take;
		// null while none is shown.
		return all(panel, JTextArea.class).stream().map(JTextArea::getText).filter(t -> t != null && t.startsWith("/dev/"))
				.findFirst().orElse(null);
	}

	@Test
	public void addDevicesShowsTheFailedRow() throws Exception {
		CommandPanel panel = open(() -> manager.showAddPanel(Device.class, named(Sds.class, "sds4").getHandle()));
		edt(() -> {
			all(panel, JTextField.class).get(0).setText("/dev/sdc");
			button(panel, "bu_addrow_dev-tooltip").doClick();
		});
		edt(() -> all(panel, JTextField.class).get(2).setText("/dev/sdd"));
		// meanwhile someone else takes the second path
		addDevice("sds4", "/dev/sdd", "pool3", TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST);
		submit(panel);
		until(() -> shownError(panel) != null);
		// Only the second row fails and its error names that path, while /dev/sdc is still added.
		assertTrue(shownError(panel).startsWith("/dev/sdd: "), shownError(panel));
		assertNotNull(device("sds4", "/dev/sdc"));
	}

	@Test
	public void removeDevices() throws Exception {
		Device gone1 = addDevice("sds4", "/dev/sde", "pool3", TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST);
		Device gone2 = addDevice("sds4", "/dev/sdf", "pool3", TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST);
		JComponent panel = open(() -> manager.showRemoveDevPanel(handles(gone1, gone2)));
		submit(panel);
		until(() -> model.getObject(gone1.getHandle()) == null && model.getObject(gone2.getHandle()) == null);
	}

	@Test
	public void abortDeviceRemoval() throws Exception {
		Device kept = addDevice("sds4", "/dev/sdg", "pool3", TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST);
		commands.removeDevice(kept.getHandle()).get();
		// The removal must still be pending, not finished, when the abort dialog opens.
		until(() -> ((Device) model.getObject(kept.getHandle())).getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING);
		MultiCommandPanel<?> panel = open(() -> manager.showAbortRemovePanel(handles(kept)));
		submit(panel);
		succeeded(panel);
		until(() -> ((Device) model.getObject(kept.getHandle())).getDeviceState() == DeviceState.DEVICE_NORMAL);
		// Sleeping past pendingMs and forcing a poll would let a removal that still went through
		// drop the device from the model.
		Thread.sleep(pendingMs());
		service().pollNow();
		assertNotNull(device("sds4", "/dev/sdg"));
	}

	@Test
	public void activateDevices() throws Exception {
		Device one = addDevice("sds2", "/dev/sdh", "pool1", TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY);
		Device other = addDevice("sds2", "/dev/sdi", "pool1", TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY);
		// TEST_ONLY devices are waited on until INITIAL_TEST_DONE before the activation dialog
		// opens.
		untilBoth(one, other, d -> d.getDeviceState() == DeviceState.INITIAL_TEST_DONE);
		JComponent panel = open(() -> manager.showActivateDevsPanel(handles(one, other)));
		submit(panel);
		untilBoth(one, other, d -> d.getDeviceState() == DeviceState.DEVICE_NORMAL);
	}

	@Test
	public void clearDeviceErrors() throws Exception {
		// Devices the model already holds from the MdmStandIn's state.
		Device one = device("sds1", "/dev/sdc");
		Device other = device("sds2", "/dev/sdb");
		JComponent panel = open(() -> manager.showClearDevErrorsPanel(handles(one, other)));
		submit(panel);
		untilBoth(one, other, d -> d.getErrorState() == ErrorState.NO_ERROR);
	}

	@Test
	public void resizeDevices() throws Exception {
		Device one = device("sds1", "/dev/sdb");
		Device other = device("sds3", "/dev/sdb");
		MultiCommandPanel<?> panel = open(() -> manager.showResizeDevice(handles(one, other)));
		// in MB
		edt(() -> all(panel, JTextField.class).get(0).setText("204800"));
		submit(panel);
		succeeded(panel);
		// 204800 MB × 1024 = 209715200 KB, which is 200 << 20.
		untilBoth(one, other, d -> d.getCapacityLimitInKb() == 200L << 20);
	}

	@Test
	public void testDevices() throws Exception {
		Device one = device("sds1", "/dev/sdb");
		Device other = device("sds3", "/dev/sdb");
		MultiCommandPanel<?> panel = open(() -> manager.showStartNetworkTestPanel(handles(one, other)));
		edt(() -> {
			// I/O size, total size and seconds, then unlimited
			all(panel, JTextField.class).get(0).setText("8");
			all(panel, JTextField.class).get(1).setText("100");
			all(panel, JCheckBox.class).get(0).doClick();
		});
		submit(panel);
		succeeded(panel);
		// what the device's property sheet shows
		for (Device device : new Device[] { one, other }) {
			QueryDeviceTestResultsResponse results = (QueryDeviceTestResultsResponse) commands
					.queryDeviceTestResults(device.getHandle()).get().getResponse();
			// One test run per device, and the 100 entered as total size, in MB, reads back as 100
			// × 1024 = 102400 KB.
			assertEquals(1, results.getDeviceTestResults(0).getResults1().getTestNum());
			assertEquals(100L * 1024, results.getDeviceTestResults(0).getResults1().getTotalKbs());
		}
	}
}
