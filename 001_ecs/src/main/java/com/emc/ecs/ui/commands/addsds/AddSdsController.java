/*
 * Holds the state of one SDS entry inside a multi-SDS add dialog. That state is the AddTgtRequest
 * being built, plus the storage pools and fault sets of its protection domain, read from the data
 * model. The panel edits the request. This class checks device rows and IP roles, sends per-row
 * warning toggles to its AddSdsPanel, and reports summary flags for this entry to
 * MultipleAddSdsController, which combines them across entries. It subscribes itself to the event
 * bus and reloads pools or fault sets when the domain's collections or their members change.
 * setPanel must be called before anything that touches the panel, including the event handlers.
 */
package com.emc.ecs.ui.commands.addsds;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSdsController {

	private static final Logger log = LoggerFactory.getLogger(AddSdsController.class);
	protected final I18Ner i18n;
	protected final IEventBus bus;
	protected final IDataModel model;
	protected final ActionManager actionManager;
	protected final Executor executor;
	protected final CommandService commandService;

	protected AddSdsPanel panel;
	protected final MultipleAddSdsController multipleAddSdsController;

	/**
	 * The request the panel fills in; initRequest gives it empty device and host-name lists and
	 * default settings.
	 */
	protected final AddTgtRequest addSdsRequest = new AddTgtRequest();
	protected final Handle domain;
	/**
	 * These sets are cleared and refilled in place on reload, so a reference returned by the
	 * getters sees later reloads.
	 */
	protected final Set<StoragePool> storagePools = Sets.newHashSet();
	protected final Set<FaultSet> faultSets = Sets.newHashSet();
	/**
	 * Stays false until setFinishedSuccessful(true) is called; setError resets it to false.
	 */
	private boolean isFinishedSuccessful = false;

	@Inject
	public AddSdsController(I18Ner i18n, @Core IEventBus bus, CommandService commandService, IDataModel model, Handle domain, MultipleAddSdsController multipleAddSdsController, Executor executor) {
		this.i18n = i18n;
		this.bus = bus;
		this.model = model;
		this.domain = domain;
		this.executor = executor;
		this.multipleAddSdsController = multipleAddSdsController;

		// The domain key is set and the pools and fault sets are loaded before subscribing, so no
		// handler runs against empty sets. Neither step touches the panel, which is not set yet.
		publishDomain();
		bus.subscribe(this);

		// Each entry builds its own ActionManager on the shared executor and bus, rather than
		// taking one by injection.
		this.actionManager = new ActionManager(executor, bus);
		this.commandService = commandService;

		initRequest();
	}

	private void initRequest() {
		addSdsRequest.setDevInfoList(new ArrayList<TgtDevInfo>());
		addSdsRequest.setTgtHostNamesList(new ArrayList<TgtHostName>());
		// Defaults: port 7072, a 10-second device test, no forced clean, and test-and-activate
		// mode; callers may overwrite them later.
		addSdsRequest.setPort(7072);
		addSdsRequest.setDevTestTimeSecs(10);
		addSdsRequest.setForceClean(false);
		addSdsRequest.setTestMode(TgtDeviceTestMode.DEV_TEST_MODE_TEST_AND_ACTIVATE);
	}

	public void publishDomain() {
		// The fault-domain key carries only the domain handle's id. This method is public, so it
		// can be called again to refresh the key and both collections.
		addSdsRequest.setFdKey(new FDKey().setId(domain.getId()));

		obtainStoragePools();
		obtainFaultSets();
	}

	private void obtainFaultSets() {
		faultSets.clear();
		InterSet<FaultSet> faultSetsInterSet = model.getObjectSet(domain, FaultSet.class);
		// Takes the current members of the model's per-domain set; later changes arrive through
		// the event handlers below.
		faultSets.addAll(faultSetsInterSet.values());
	}

	private void obtainStoragePools() {
		storagePools.clear();
		InterSet<StoragePool> storagePoolsInterSet = model.getObjectSet(domain, StoragePool.class);
		storagePools.addAll(storagePoolsInterSet.values());
	}

	public void setPanel(AddSdsPanel panel) {
		this.panel = panel;
	}

	public Set<StoragePool> getStoragePools() {
		return storagePools;
	}

	public Set<FaultSet> getFaultSets() {
		return faultSets;
	}

	public void updateName(String oldName, String newName) {
		multipleAddSdsController.updateName(this, oldName, newName);
	}

	protected void setDisabledBecauseNoStoragePoolsExist() {
		multipleAddSdsController.togglePanelEnabled(false);
	}

	public void updateIp(String prevIp, String newIp, Integer ipRow, Integer prevPort, Integer newPort) {
		multipleAddSdsController.updateIp(this, prevIp, newIp, ipRow, prevPort, newPort);
	}

	public void refreshDevWarnings(boolean justClearWarnings) {
		boolean foundDuplicate = false;
		boolean foundEmptyDev = false;
		boolean foundIllegalChars = false;
		boolean foundSpMissingDev = false;

		// When justClearWarnings is true, the scan is skipped and every found flag stays false.
		// The panel's missing-pool flag and the four summary flags in the multiple controller are
		// still sent, which clears them; per-row toggles are left untouched.
		if (!justClearWarnings) {
			// Map each device path (and each non-empty device name) to the rows it appears on
			int i = 0;
			HashMap<String, HashSet<Integer>> devToRowsContainingPath = Maps.newHashMap();
			HashMap<String, HashSet<Integer>> devToRowsContainingName = Maps.newHashMap();
			for (TgtDevInfo tgtDevInfo : addSdsRequest.getDevInfoList()) {
				String currentPath = tgtDevInfo.getPath();
				String currentName = tgtDevInfo.getName();

				HashSet<Integer> currentDevPathOnWhichRows = devToRowsContainingPath.get(currentPath);
				HashSet<Integer> currentDevNameOnWhichRows = devToRowsContainingName.get(currentName);

				if (currentDevPathOnWhichRows == null) {
					currentDevPathOnWhichRows = Sets.newHashSet();
					devToRowsContainingPath.put(currentPath, currentDevPathOnWhichRows);
				}
				// Null or empty names are never put in the name map, so blank names are never
				// reported as duplicates and their row's flag is cleared here. For example, names
				// "a", "", "a" give {a: rows 0 and 2}, and row 1 is cleared.
				if (currentDevNameOnWhichRows == null) {
					currentDevNameOnWhichRows = Sets.newHashSet();
					if (currentName != null && currentName.length() > 0) {
						devToRowsContainingName.put(currentName, currentDevNameOnWhichRows);
					} else {
						toggleDevDuplicateName(i, false);
					}
				}

				// getSpKey() must be non-null for every device. A device whose pool id is null
				// marks this entry as missing a storage pool.
				if (tgtDevInfo.getSpKey().getId() == null) {
					foundSpMissingDev = true;
				}

				currentDevPathOnWhichRows.add(i);
				currentDevNameOnWhichRows.add(i);

				// Only an exactly empty path counts as empty; a null path does not match "".
				if ("".equals(currentPath)) {
					foundEmptyDev = true;
					toggleDevEmpty(i, true);
				} else {
					toggleDevEmpty(i, false);
				}

				// Test if name has Illegal characters
				if (!CommonUiConfigurator.isNameLegal(currentName)) {
					toggleDevIllegalChars(i, true);
					foundIllegalChars = true;
				} else {
					toggleDevIllegalChars(i, false);
				}

				i++;
			}

			// Each set holds at least one row, because a row is added right after the set is
			// created, so iterator().next() always succeeds. For example, paths sdb, sdc, sdb flag
			// rows 0 and 2 and clear row 1.
			for (HashSet<Integer> rowsContainingCurrentDevPath : devToRowsContainingPath.values()) {
				if (rowsContainingCurrentDevPath.size() > 1) {
					foundDuplicate = true;
					for (int row : rowsContainingCurrentDevPath) {
						toggleDevDuplicatePath(row, true);
					}
				} else {
					toggleDevDuplicatePath(rowsContainingCurrentDevPath.iterator().next(), false);
				}
			}

			// Duplicate names set the same foundDuplicate flag as duplicate paths, so the multiple
			// controller gets a single combined duplicate flag.
			for (HashSet<Integer> rowsContainingCurrentDevName : devToRowsContainingName.values()) {
				if (rowsContainingCurrentDevName.size() > 1) {
					foundDuplicate = true;
					for (int row : rowsContainingCurrentDevName) {
						toggleDevDuplicateName(row, true);
					}
				} else {
					toggleDevDuplicateName(rowsContainingCurrentDevName.iterator().next(), false);
				}
			}
		}

		toggleSpMissing(foundSpMissingDev);

		// Each summary flag is reported with this controller as the key, so the multiple
		// controller can tell entries apart.
		multipleAddSdsController.toggleSpMissing(this, foundSpMissingDev);
		multipleAddSdsController.updateDevDuplicate(this, foundDuplicate);
		multipleAddSdsController.updateDevEmpty(this, foundEmptyDev);
		multipleAddSdsController.updateDevIllegalChars(this, foundIllegalChars);
	}

	private void toggleSpMissing(boolean spMissingOnDevice) {
		panel.toggleSpMissingOnDevice(spMissingOnDevice);
	}

	private void toggleDevEmpty(int i, boolean empty) {
		panel.toggleDevEmpty(i, empty);
	}

	public void toggleDevIllegalChars(int i, boolean containsIllegalChars) {
		panel.toggleDevNameWithIllegalChars(i, containsIllegalChars);
	}

	public void toggleIpDuplicate(int row, boolean isDuplicate) {
		panel.toggleIpDuplicate(row, isDuplicate);
	}

	public void toggleIpNotSupported(int row, boolean isBad) {
		panel.toggleBadIp(row, isBad);
	}

	public void toggleDevDuplicatePath(int row, boolean isDuplicate) {
		panel.toggleDevDuplicatePath(row, isDuplicate);
	}

	public void toggleDevDuplicateName(int row, boolean isDuplicate) {
		panel.toggleDevDuplicateName(row, isDuplicate);
	}

	public void toggleNameDuplicate(boolean isDuplicate) {
		panel.toggleNameDuplicate(isDuplicate);
	}

	public void clearIpsFromMultipleController() {
		multipleAddSdsController.clearIpsForController(this, false);
	}

	public void togglePanelEnabled(boolean enabled) {
		panel.toggleEnabled(enabled);
	}

	@Handler
	public void handle(InterSetChangeEvent event) {
		// Reacts only when this domain's membership changes, either its storage pools or its fault
		// sets; events for other domains are ignored.
		if (event.getSourceId().equals(domain.getId()) && ProtectionDomain.class.isAssignableFrom(event.getSourceType()) && StoragePool.class.isAssignableFrom(event.getElementType())) {
			reloadStoragePoolsForPanel();
		} else if (event.getSourceId().equals(domain.getId()) && ProtectionDomain.class.isAssignableFrom(event.getSourceType()) && FaultSet.class.isAssignableFrom(event.getElementType())) {
			reloadFaultSetsForPanel();
		}
	}

	@Handler
	public void handle(ChangeEvent event) {
		// Reacts to a property change on a pool or fault set that currently belongs to this
		// domain, checked against the model's id set.
		if (StoragePool.class.isAssignableFrom(event.getSourceType()) && model.getIdSet(domain, StoragePool.class).contains(event.getSourceId())) {
			reloadStoragePoolsForPanel();
		} else if (FaultSet.class.isAssignableFrom(event.getSourceType()) && model.getIdSet(domain, FaultSet.class).contains(event.getSourceId())) {
			reloadFaultSetsForPanel();
		}
	}

	private void reloadStoragePoolsForPanel() {
		obtainStoragePools();

		// Sends the refreshed set to the panel and then refreshes the device table, so the pool
		// choices shown per row match the reload.
		panel.loadStoragePools(storagePools);
		panel.refreshStoragePoolsInTable();
	}

	private void reloadFaultSetsForPanel() {
		obtainFaultSets();

		panel.loadFaultSets(faultSets);
		panel.refreshFaultSets();
	}

	@Override
	public String toString() {
		// Shows the request's name, or an empty string, followed by Object's default identity
		// text.
		return String.format("%s: %s", (addSdsRequest.getName() != null) ? addSdsRequest.getName() : "", super.toString());
	}

	public void setError(String resultCode) {
		this.isFinishedSuccessful = false;
		// The panel shows the given result code as the error text.
		panel.setError(resultCode);
	}

	public void toggleNameEmpty(boolean isEmpty) {
		panel.toggleNameEmpty(isEmpty);
	}

	public void toggleIllegalChars(boolean containsIllegalChars) {
		panel.toggleNameWithIllegalChars(containsIllegalChars);
	}

	public void toggleRamCacheEmptyWarning(boolean isEmpty) {
		panel.toggleRamCacheEmpty(isEmpty);
		multipleAddSdsController.updateRamCacheWarning(this, isEmpty);
	}

	public void toggleTimeoutEmptyWarning(boolean isEmpty) {
		panel.toggleTimeoutEmpty(isEmpty);
		multipleAddSdsController.updateTimeoutWarning(this, isEmpty);
	}

	/**
	 * The result is true only when some IP carries SDS traffic and some IP carries SDC traffic.
	 * One SDS_AND_SDC_COMMUNICATION entry is enough, and so is one SDS-only plus one SDC-only.
	 * [SDS-only, SDC-only] gives true, [SDS-only, SDS-only] gives false, and an empty list gives
	 * false. The loop stops early once both are found.
	 */
	public void checkAllIpRoles() {
		boolean foundSdsRole = false;
		boolean foundSdcRole = false;
		for (TgtHostName tgtHostName : addSdsRequest.getTgtHostNamesList()) {
			SdsIpRole role = tgtHostName.getRole();
			if (role == SdsIpRole.SDS_AND_SDC_COMMUNICATION) {
				foundSdsRole = foundSdcRole = true;
				break;
			}

			if (role == SdsIpRole.SDC_COMMUNICATION_ONLY) {
				foundSdcRole = true;
				if (foundSdsRole) {
					break;
				}
			}

			if (role == SdsIpRole.SDS_COMMUNICATION_ONLY) {
				foundSdsRole = true;
				if (foundSdcRole) {
					break;
				}
			}
		}
		multipleAddSdsController.updateAllIpRolesSelected(this, foundSdcRole && foundSdsRole);
		panel.toggleAllIpsSelected(foundSdcRole && foundSdsRole);
	}

	public void toggleNoDevicesWarning(boolean warn) {
		multipleAddSdsController.updateNoDevicesSelected(this, warn);
		panel.toggleNoDevicesSelected(warn);
	}

	public FaultSet getFaultSet() {
		// With no fault-set key, a null id goes to the model lookup, so what comes back for "no
		// fault set" depends on the model.
		return model.getObject(FaultSet.class, addSdsRequest.getFsKey() == null ? null : addSdsRequest.getFsKey().getId());
	}

	public void setForceClean(boolean selected) {
		multipleAddSdsController.setForceClean(this, selected);
	}

	public boolean isFinishedSuccessful() {
		return isFinishedSuccessful;
	}

	public void setFinishedSuccessful(boolean finishedSuccessful) {
		isFinishedSuccessful = finishedSuccessful;
	}

	public void clearError() {
		panel.clearError();
	}

	public void setPortWarning(List<WarningUtil.WarningCause> warnings) {
		// Any number of port warning causes collapses into one yes/no flag for this entry.
		multipleAddSdsController.updatePortWarning(this, !warnings.isEmpty());
	}

	public Integer getPort() {
		// Returns 7072 unless something has changed the request's port.
		return addSdsRequest.getPort();
	}
}
