/*
 * Drives the storage pool dialogs with the `DialogTest` harness and checks the pools the polled
 * model shows afterwards. Dialogs that act on several pools open on pool1 and pool2 together
 * through `openOnBoth`, and `untilBoth` waits until both pools show the change. The `bind` hook
 * replaces `CommandService` with `SentMode`. This lets a test read the write-handling mode the Add
 * dialog passed, even when the stored pool alone cannot tell a default from a choice.
 */
package com.emc.ecs.ui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.DataIntegrityScannerMode;
import com.emc.ecs.api.model.gen.IoPriorityPolicy;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.gen.AddStoragePoolResponse;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.abstractcommand.DialogTest;
import com.emc.ecs.ui.commands.abstractcommand.MultiCommandPanel;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Scopes;

/**
 * The dialogs on storage pools, each on pool1 and pool2 where it takes several.
 */
public class StoragePoolDialogsTest extends DialogTest {

	/** Remembers the write-handling mode the Add storage pool dialog sent. */
	public static class SentMode extends CommandService {
		/**
		 * Written by every `createStoragePool` call, so the last call wins. It is read only after
		 * `until` has seen the created pool.
		 */
		CacheHandlingMode sent;

		@Inject
		public SentMode(Connection connection) {
			super(connection);
		}

		@Override
		public FutureCommandResult<AddStoragePoolResponse> createStoragePool(Handle pd, String name,
				boolean ramCacheEnabled, CacheHandlingMode mode) {
			sent = mode;
			// Delegates after recording, so the pool is still created on the server.
			return super.createStoragePool(pd, name, ramCacheEnabled, mode);
		}
	}

	@Override
	protected void bind(Binder binder) {
		// `SINGLETON` makes the `commands` field and the dialogs share one `SentMode`, which is
		// what lets `addStoragePoolSendsTheWriteHandlingModeShown` cast `commands` and read
		// `sent`.
		binder.bind(CommandService.class).to(SentMode.class).in(Scopes.SINGLETON);
	}

	private void untilBoth(Predicate<StoragePool> test) throws InterruptedException {
		until(() -> test.test(named(StoragePool.class, "pool1")) && test.test(named(StoragePool.class, "pool2")));
	}

	/**
	 * Takes a show method such as `manager::showEditSpSpare`. The handles go in as pool1 then
	 * pool2, since `handles` keeps insertion order.
	 */
	private <T extends CommandPanel> T openOnBoth(java.util.function.Consumer<java.util.Set<Handle>> show) throws Exception {
		return open(() -> show.accept(handles(named(StoragePool.class, "pool1"), named(StoragePool.class, "pool2"))));
	}

	@Test
	public void addStoragePool() throws Exception {
		CommandPanel panel = open(() -> manager.showAddPanel(StoragePool.class, named(ProtectionDomain.class, "pd2").getHandle()));
		edt(() -> all(panel, JTextField.class).get(0).setText("pool4"));
		// RAM cache on, write handling: cached, passthrough
		edt(() -> all(panel, JRadioButton.class).get(1).doClick());
		submit(panel);
		until(() -> named(StoragePool.class, "pool4") != null);
		assertEquals(CacheHandlingMode.PASSTHROUGH, named(StoragePool.class, "pool4").getRmcacheWriteHandlingMode());
		assertEquals(named(ProtectionDomain.class, "pd2").getId(), named(StoragePool.class, "pool4").getProtectionDomainId());
	}

	@Test
	public void addStoragePoolSendsTheWriteHandlingModeShown() throws Exception {
		CommandPanel panel = open(() -> manager.showAddPanel(StoragePool.class, named(ProtectionDomain.class, "pd2").getHandle()));
		edt(() -> all(panel, JTextField.class).get(0).setText("pool5"));
		submit(panel);
		until(() -> named(StoragePool.class, "pool5") != null);
		assertEquals(CacheHandlingMode.CACHED, ((SentMode) commands).sent);
	}

	@Test
	public void removeStoragePools() throws Exception {
		Handle pd2 = named(ProtectionDomain.class, "pd2").getHandle();
		// These pools are created directly and waited for, so the removal dialog can open on both
		// of them.
		commands.createStoragePool(pd2, "poolGone1", true, CacheHandlingMode.CACHED).get();
		commands.createStoragePool(pd2, "poolGone2", true, CacheHandlingMode.CACHED).get();
		until(() -> named(StoragePool.class, "poolGone2") != null);
		MultiCommandPanel<?> panel = open(() -> manager.showRemoveSpPanel(handles(
				named(StoragePool.class, "poolGone1"), named(StoragePool.class, "poolGone2"))));
		submit(panel);
		succeeded(panel);
		until(() -> named(StoragePool.class, "poolGone1") == null && named(StoragePool.class, "poolGone2") == null);
	}

	@Test
	public void setSparePercentage() throws Exception {
		// 10 and 20: the field starts empty
		MultiCommandPanel<?> panel = openOnBoth(manager::showEditSpSpare);
		// The single field then sets both pools to 15.
		edt(() -> all(panel, JTextField.class).get(0).setText("15"));
		submit(panel);
		succeeded(panel);
		untilBoth(pool -> pool.getSparePercentage() == 15);
	}

	@Test
	public void setZeroPadding() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showModZeroPaddingPolicy);
		// enable, disable
		edt(() -> all(panel, JRadioButton.class).get(0).doClick());
		submit(panel);
		succeeded(panel);
		untilBoth(StoragePool::getZeroPadEnabled);
	}

	@Test
	public void setRamCacheAndWriteHandling() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showEditRamCache);
		// Check box 0 turns off a RAM cache that was on, which is why the test expects
		// `!getUseRmcache()`. Radio button 1 is passthrough.
		edt(() -> all(panel, JCheckBox.class).get(0).doClick());
		edt(() -> all(panel, JRadioButton.class).get(1).doClick());
		submit(panel);
		succeeded(panel);
		untilBoth(pool -> !pool.getUseRmcache() && pool.getRmcacheWriteHandlingMode() == CacheHandlingMode.PASSTHROUGH);
	}

	@Test
	public void disableRebalance() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showToggleRebuildRebalancePanel);
		// rebuild, rebalance
		edt(() -> all(panel, JCheckBox.class).get(1).doClick());
		submit(panel);
		succeeded(panel);
		untilBoth(pool -> !pool.getRebalanceEnabled() && pool.getRebuildEnabled());
	}

	@Test
	public void setRebuildIoPriority() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showSetSpIoPriorityPanel);
		// rebuild: unlimited, concurrent I/Os, favor application, dynamic; then the same for rebalance
		edt(() -> all(panel, JRadioButton.class).get(1).doClick());
		edt(() -> all(panel, JTextField.class).get(0).setText("4"));
		submit(panel);
		succeeded(panel);
		untilBoth(pool -> pool.getRebuildPolicyParams().getPolicy() == IoPriorityPolicy.LIMIT_NUM_OF_CONCURRENT_IOS
				&& pool.getRebuildPolicyParams().getNumOfConcurrentIosPerDevice() == 4);
		// The concurrent-I/O policy leaves the bandwidth limit unset, and rebalance keeps its
		// unlimited policy because only its rebuild choice was touched.
		assertNull(named(StoragePool.class, "pool1").getRebuildPolicyParams().getBwLimitPerDeviceInKbps());
		assertEquals(IoPriorityPolicy.IO_UNLIMITED, named(StoragePool.class, "pool1").getRebalancePolicyParams().getPolicy());
	}

	@Test
	public void enableDataIntegrityScanner() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showToggleDiScannerMode);
		// Turns the scanner on, then chooses data comparison with a 2048 KBps limit.
		edt(() -> all(panel, JCheckBox.class).get(0).doClick());
		// device only, data comparison
		edt(() -> all(panel, JRadioButton.class).get(1).doClick());
		edt(() -> all(panel, JTextField.class).get(0).setText("2048"));
		submit(panel);
		succeeded(panel);
		untilBoth(pool -> pool.getDataIntegrityScannerMode() == DataIntegrityScannerMode.DATA_COMPARISON
				&& pool.getDataIntegrityScannerBWLimitKBps() == 2048);
	}

	@Test
	public void resetScannerCounters() throws Exception {
		MultiCommandPanel<?> panel = openOnBoth(manager::showResetDiCountersPanel);
		// Clicks every check box, so each counter the dialog offers is selected for the reset.
		edt(() -> all(panel, JCheckBox.class).forEach(JCheckBox::doClick));
		submit(panel);
		// the stand-in keeps no error counts, so only the answer shows
		succeeded(panel);
	}
}
