/*
 * Drives the dialogs for the system root, protection domains, fault sets, throttling, capacity
 * thresholds and renaming through DialogTest's helpers. Objects a test removes are first created
 * with CommandService and awaited in the model. Each test opens a panel, sets fields inside edt,
 * submits, and waits until the polled model shows the change.
 */
package com.emc.ecs.ui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ProtectionDomainState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.DialogTest;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.emc.ecs.ui.util.NameHelper;

/**
 * The dialogs on the system, protection domains and fault sets, and renaming.
 */
public class ProtectionDomainDialogsTest extends DialogTest {

	@Test
	public void addProtectionDomain() throws Exception {
		// The new domain's parent is the system root.
		CommandPanel panel = open(() -> manager.showAddPanel(ProtectionDomain.class, model.getRoot().getHandle()));
		edt(() -> all(panel, JTextField.class).get(0).setText("pd9"));
		submit(panel);
		until(() -> named(ProtectionDomain.class, "pd9") != null);
		// result(panel) reads the panel's outcome, "Success" once the add has completed.
		assertEquals("Success", result(panel));
	}

	@Test
	public void removeProtectionDomains() throws Exception {
		commands.createProtectionDomain("gone1").get();
		commands.createProtectionDomain("gone2").get();
		// Only gone2, the later of the two creates, is awaited; gone1 is looked up right after, so
		// this relies on it showing in the same poll or an earlier one.
		until(() -> named(ProtectionDomain.class, "gone2") != null);
		MultiCommandPanel<?> panel = open(() -> manager.showRemoveDomainPanel(handles(
				named(ProtectionDomain.class, "gone1"), named(ProtectionDomain.class, "gone2"))));
		submit(panel);
		succeeded(panel);
		until(() -> named(ProtectionDomain.class, "gone1") == null && named(ProtectionDomain.class, "gone2") == null);
	}

	@Test
	public void shutDownAndActivateProtectionDomains() throws Exception {
		ProtectionDomain pd1 = named(ProtectionDomain.class, "pd1");
		ProtectionDomain pd2 = named(ProtectionDomain.class, "pd2");
		// false shuts the domains down; the same call with true reactivates them below.
		MultiCommandPanel<?> panel = open(() -> manager.showTogglePdEnabledPanel(handles(pd1, pd2), false));
		submit(panel);
		succeeded(panel);
		until(() -> state(pd1) == ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE
				&& state(pd2) == ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE);

		MultiCommandPanel<?> activate = open(() -> manager.showTogglePdEnabledPanel(handles(pd1, pd2), true));
		submit(activate);
		succeeded(activate);
		until(() -> state(pd1) == ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE
				&& state(pd2) == ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE);
	}

	/**
	 * Reads the state from the model's current object, not from the pd passed in, which was
	 * captured before the toggle.
	 */
	private ProtectionDomainState state(ProtectionDomain pd) {
		return ((ProtectionDomain) model.getObject(pd.getHandle())).getProtectionDomainState();
	}

	@Test
	public void setProtectionDomainThrottling() throws Exception {
		ProtectionDomain pd1 = named(ProtectionDomain.class, "pd1");
		ProtectionDomain pd2 = named(ProtectionDomain.class, "pd2");
		MultiCommandPanel<?> panel = open(() -> manager.showEditPdThrottling(handles(pd1, pd2)));
		// rebalance, rebuild, overall: all unlimited
		edt(() -> all(panel, JCheckBox.class).get(1).doClick());
		edt(() -> all(panel, JTextField.class).get(1).setText("10"));
		submit(panel);
		succeeded(panel);
		// The 10 typed in becomes 10 × 1024 = 10240 Kbps; pd2 is awaited, then pd1 is read
		// directly.
		until(() -> Integer.valueOf(10240).equals(((ProtectionDomain) model.getObject(pd2.getHandle()))
				.getRebuildNetworkThrottlingInKbps()));
		ProtectionDomain changed = model.getObject(pd1.getHandle());
		assertEquals(10240, changed.getRebuildNetworkThrottlingInKbps());
		// The other two limits stay null, since their unlimited boxes were left checked.
		assertNull(changed.getRebalanceNetworkThrottlingInKbps());
		assertNull(changed.getOverallIoNetworkThrottlingInKbps());
	}

	@Test
	public void clearingUnlimitedRefillsTheThrottling() throws Exception {
		commands.createProtectionDomain("pdThrottled").get();
		until(() -> named(ProtectionDomain.class, "pdThrottled") != null);
		ProtectionDomain pd = named(ProtectionDomain.class, "pdThrottled");
		// 5120 Kbps for rebuild; the nulls leave rebalance and overall unlimited.
		commands.setNetCopyLimits(pd.getHandle(), 5120, null, null).get();
		until(() -> Integer.valueOf(5120).equals(((ProtectionDomain) model.getObject(pd.getHandle()))
				.getRebuildNetworkThrottlingInKbps()));
		MultiCommandPanel<?> panel = open(() -> manager.showEditPdThrottling(handles(pd)));
		// rebuild: unlimited, then limited again
		edt(() -> all(panel, JCheckBox.class).get(1).doClick());
		edt(() -> all(panel, JCheckBox.class).get(1).doClick());
		// Turning unlimited on and off again refills the field from the stored limit: 5120 / 1024
		// = 5.
		assertEquals("5", all(panel, JTextField.class).get(1).getText());
		// With the refilled value the form is accepted and OK is enabled.
		assertTrue(ok(panel).isEnabled());
	}

	@Test
	public void addFaultSet() throws Exception {
		CommandPanel panel = open(() -> manager.showAddPanel(FaultSet.class, named(ProtectionDomain.class, "pd2").getHandle()));
		edt(() -> all(panel, JTextField.class).get(0).setText("fs2"));
		submit(panel);
		until(() -> named(FaultSet.class, "fs2") != null);
		// The fault set lands under pd2, the domain the dialog was opened on.
		assertEquals(named(ProtectionDomain.class, "pd2").getId(), named(FaultSet.class, "fs2").getProtectionDomainId());
	}

	@Test
	public void removeFaultSets() throws Exception {
		commands.addFaultSet(named(ProtectionDomain.class, "pd1").getHandle(), "fsGone1").get();
		commands.addFaultSet(named(ProtectionDomain.class, "pd1").getHandle(), "fsGone2").get();
		// As with the domains, only the later create is awaited before both are looked up.
		until(() -> named(FaultSet.class, "fsGone2") != null);
		MultiCommandPanel<?> panel = open(() -> manager.showRemoveFsPanel(handles(
				named(FaultSet.class, "fsGone1"), named(FaultSet.class, "fsGone2"))));
		submit(panel);
		succeeded(panel);
		until(() -> named(FaultSet.class, "fsGone1") == null && named(FaultSet.class, "fsGone2") == null);
	}

	@Test
	public void setCapacityAlertThresholds() throws Exception {
		CommandPanel panel = open(() -> manager.showSetCapacityThresholds(model.getRoot().getHandle()));
		// critical, high
		edt(() -> all(panel, JTextField.class).get(1).setText("70"));
		submit(panel);
		until(() -> model.getRoot().getCapacityAlertHighThresholdPercent() == 70);
		assertEquals(90, model.getRoot().getCapacityAlertCriticalThresholdPercent());
	}

	@Test
	public void renameEachType() throws Exception {
		commands.createProtectionDomain("pd8").get();
		until(() -> named(ProtectionDomain.class, "pd8") != null);
		Handled[] objects = { model.getRoot(), named(ProtectionDomain.class, "pd8"), named(StoragePool.class, "pool3"),
				named(Sds.class, "sds4"), named(Device.class, "/dev/sdb"), named(FaultSet.class, "fs1") };
		for (Handled object : objects) {
			CommandPanel panel = open(() -> manager.showRenamePanel(object.getHandle()));
			// Each new name includes the object's id, so every object in the loop gets a different
			// name.
			edt(() -> all(panel, JTextField.class).get(0).setText("renamed-" + object.getId()));
			submit(panel);
			// NameHelper with NameProperty.Original reads the name as stored, so one check works
			// for all six types.
			until(() -> ("renamed-" + object.getId()).equals(
					NameHelper.getName(model.getObject(object.getHandle()), NameHelper.NameProperty.Original)));
		}
	}
}
