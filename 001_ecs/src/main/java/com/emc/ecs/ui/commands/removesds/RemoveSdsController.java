/*
 * Drives the remove-SDS dialog. subscribe collects the chosen SDSs, their devices and those
 * devices' storage pools, and subscribes to the capacity properties of each one in the polling
 * matrix. Matrix rows arrive through handle(IMatrixRow); once every subscribed handle has reported
 * its full property set, the SDS and storage pool tables are built and submit is enabled unless an
 * SDS is already pending removal. Submit runs one removal per SDS under an AggregatedAction.
 * Per-row results, abort actions and delete, change and device-count events then update the panel
 * by the row numbers held in sdsRowNumbers.
 */
package com.emc.ecs.ui.commands.removesds;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.RemoveState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonController;
import com.emc.ecs.ui.commands.common.SpRowInfo;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveSdsController extends CommandController implements IActionFinishedListener {
	private static final Logger log = LoggerFactory
			.getLogger(RemoveSdsController.class);

	protected RemoveSdsPanel panel;
	protected final FastChangingPropertyModel matrix;
	/**
	 * Maps a row number to the localized error text of a failed remove or abort; getErrorForSds
	 * reads it back.
	 */
	private HashMap<Integer, String> rowToError = Maps.newHashMap();
	/**
	 * Row numbers whose remove returned SUCCESS or PENDING and has not been aborted; only these
	 * rows get an abort action.
	 */
	private Set<Integer> finishedRows = Sets.newHashSet();
	private final 	HashMap<Handle, SdsRowInfo> sdsRows = Maps.newHashMap();
	/**
	 * Row number per SDS handle, counted from 0 in the iteration order of the set given to
	 * loadSdsRows.
	 */
	private final HashMap<Handle, Integer> sdsRowNumbers = Maps.newHashMap();
	private final HashMap<Handle, SpRowInfo> spRows = Maps.newHashMap();
	/**
	 * The set given to subscribe, kept by reference; handle(DeleteEvent) removes entries from it
	 * directly.
	 */
	private Set<Handle> sdsToRemove;

	/**
	 * Handles subscribed to, rebuilt on each subscribe. Once every handle has loaded, later rows
	 * only refresh capacities.
	 */
	private final HashSet<Handle> loadingHandles = Sets.newHashSet();
	/**
	 * Handles whose full property set has arrived. Comparing its size with loadingHandles shows
	 * whether loading is still in progress.
	 */
	private final HashSet<Handle> loadedHandles = Sets.newHashSet();

	@Inject
	public RemoveSdsController(final I18Ner i18n, @Core final IEventBus bus,
			final CommandService commandService,
			final ActionManager actionManager, final IDataModel model,
			final FastChangingPropertyModel matrix,
			final Executor executor, final ECSWindowManager manager) {

		super(i18n, bus, model, manager, actionManager, executor, commandService);
		this.matrix = matrix;
	}

	private static Map<Class<? extends Handled>, Set<Property>> typeToProperties = Maps
			.newHashMap();

	/**
	 * These sets also act as the completeness check in handle(IMatrixRow): a row counts only if it
	 * defines every property in the set.
	 */
	private static Set<Property> devAndSdsProperties = new HashSet<Property>();
	private static Set<Property> spProperties = new HashSet<Property>();
	static {
		devAndSdsProperties.add(Property.CAPACITY_IN_USE_IN_KB);
		devAndSdsProperties.add(Property.CAPACITY_LIMIT_IN_KB);
		devAndSdsProperties.add(Property.UNUSED_CAPACITY_IN_KB);

		spProperties.add(Property.CAPACITY_LIMIT_IN_KB);
		spProperties.add(Property.SPARE_CAPACITY_IN_KB);
		spProperties.add(Property.UNUSED_CAPACITY_IN_KB);
		spProperties.add(Property.SNAP_CAPACITY_IN_USE_IN_KB);
		spProperties.add(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB);

		typeToProperties.put(Device.class, devAndSdsProperties);
		typeToProperties.put(Sds.class, devAndSdsProperties);
		typeToProperties.put(StoragePool.class, spProperties);
	}

	/**
	 * Replaces this controller's matrix subscriptions with one per SDS, device and storage pool,
	 * then polls at once; for a null or empty set it only drops the subscriptions and polls.
	 */
	public void subscribe(Set<Handle> sdsToRemove) {
		this.sdsToRemove = sdsToRemove;
		if(sdsToRemove != null && !sdsToRemove.isEmpty()){
			// Old subscriptions are dropped first, so handles that are no longer in the set stop
			// being polled.
			matrix.removeAllSubscriptions(this);
			loadingHandles.clear();
			for (Handle sdsHandle : sdsToRemove) {
				InterSet<Device> sdsDevices = model.getObjectSet(sdsHandle,
						Device.class);
				Collection<Device> devices = sdsDevices.values();
				loadingHandles.add(sdsHandle);
				for (Device device : devices) {
					loadingHandles.add(device.getHandle());
					// Pool handles are built from each device's pool id; several devices in the
					// same pool add that handle only once, because loadingHandles is a set.
					loadingHandles.add(new Handle(StoragePool.class, device
							.getStoragePoolId()));
				}

			}
			// Keeps only loaded handles that are still subscribed, so the size comparison stays
			// valid. For example, if 7 handles had loaded and a deletion leaves 5 subscribed,
			// loaded is trimmed to 5 and initializing stays false.
			loadedHandles.retainAll(loadingHandles);
			for (Handle handle : loadingHandles) {
				log.info("subscribing to get data for " + handle);
				// add subscription
				matrix.addSubscription(this, new Subscription(handle,
						typeToProperties.get(handle.getType())));
			}
		}else{
			matrix.removeAllSubscriptions(this);
		}
		// A failed poll is logged and not rethrown.
		try {
			// poll now
			matrix.pollNow();
		} catch (Exception e) {
			log.error("failed to poll now", e);
		}

	}

	@Override
	protected void exit() {
		// Subscriptions are removed before the base exit, so the matrix stops delivering rows to
		// this controller.
		matrix.removeAllSubscriptions(this);
		super.exit();
	}

	/**
	 * Runs when the last subscribed handle reports. It reads capacities from the matrix, builds
	 * both tables and sets submit from isRemovingPossible.
	 */
	private void gatherDataAfterMatrixIsFull() {
		loadSdsRows(sdsToRemove);
		CommonController.loadStoragePoolRows(sdsToRemove, spRows, matrix,
				model, i18n);
		// Rows are sorted by their row numbers so the table order matches sdsRowNumbers.
		ArrayList<SdsRowInfo> sortedRowList = CommonController.getSortedListFromObjectAndRowNumMap(sdsRows, sdsRowNumbers);
		panel.initSdsTable(sortedRowList);
		panel.initSpTable(spRows.values());
		panel.toggleEnabled(isRemovingPossible(spRows.values(),
				sdsRows.values()));
	}

	/**
	 * Only the SDS states decide the result, and storagePools is not read. A single SDS in
	 * REMOVE_PENDING blocks the whole removal.
	 */
	private boolean isRemovingPossible(Collection<SpRowInfo> storagePools,
			Collection<SdsRowInfo> sdsRowInfos) {
		for (SdsRowInfo sdsRowInfo : sdsRowInfos) {
			if (sdsRowInfo.getSds().getSdsState() == RemoveState.REMOVE_PENDING) {
				return false;
			}
		}
		return true;
	}

	@Handler
	public void handle(IMatrixRow row) {
		// True while some subscribed handle still lacks its full property set, for example 4
		// loading and 3 loaded.
		boolean initializing = (loadingHandles.size() > loadedHandles.size());
		Handle handle = row.getHandle();
		Class type = handle.getType();
		// Each branch accepts a row only if it has that type's full property set and its handle is
		// currently subscribed.
		if (type.isAssignableFrom(StoragePool.class)
				&& row.getDefinedProperties().containsAll(spProperties)
				&& loadingHandles.contains(row.getHandle())) {
			log.debug("got data for " + handle);
			if(initializing){
				loadedHandles.add(handle);
			}			
		} else if (type.isAssignableFrom(Device.class)
				&& row.getDefinedProperties().containsAll(devAndSdsProperties)
				&& loadingHandles.contains(row.getHandle())) {
			log.debug("got data for " + handle);
			if(initializing){
				loadedHandles.add(handle);
			}		} else if (type.isAssignableFrom(Sds.class) && (!sdsRows.containsKey(handle) || !sdsRows.get(handle).isRemoved())
				&& row.getDefinedProperties().containsAll(devAndSdsProperties)
				&& loadingHandles.contains(row.getHandle())) {
			log.info("got data for " + handle);
			if(initializing){
				loadedHandles.add(handle);
			}
			// Once loading has finished, SDS rows only refresh their capacity cells. Removed SDSs
			// fail the condition above, so their zeroed used capacity is not overwritten.
			if (!initializing && sdsRows.containsKey(handle)){
				panel.setSdsCapacity(sdsRowNumbers.get(handle), row.get(Property.CAPACITY_LIMIT_IN_KB).getCounter());
				panel.setSdsUsedCapacity(sdsRowNumbers.get(handle), row.get(Property.CAPACITY_IN_USE_IN_KB).getCounter());
				
			}
		}

		// This check runs after the current row is counted, so the row that completes the set
		// triggers one table build per load.
		if (initializing && loadingHandles.size() == loadedHandles.size()) {
			log.info("got all data, loading tables...");
			gatherDataAfterMatrixIsFull();
		}

	}

	/**
	 * initialize sds rows
	 */
	private void loadSdsRows(Set<Handle> sdsToRemove) {
		int i = 0;
		for (Handle sdsHandle : sdsToRemove) {
			PollingResult usedInKbResult = matrix.getCounter(sdsHandle,
					Property.CAPACITY_IN_USE_IN_KB);
			PollingResult totalInKbResult = matrix.getCounter(sdsHandle,
					Property.CAPACITY_LIMIT_IN_KB);
			InterSet<Device> deviceInterSet = model.getObjectSet(sdsHandle,
					Device.class);
			// A missing matrix counter is shown as 0 KB.
			Long usedInKb = usedInKbResult==null? 0 : usedInKbResult.getCounter();
			Long totalInKb = totalInKbResult==null? 0 : totalInKbResult.getCounter();
			Sds sds = (Sds) model.getObject(sdsHandle.getType(),
					sdsHandle.getId());
			// Device count at load time; handle(InterSetChangeEvent) updates it later.
			int deviceNum = deviceInterSet.size();
			SdsRowInfo sdsRowInfo = new SdsRowInfo(sds,
					totalInKb, usedInKb,
					deviceNum, sds.getIsOnVmware(),i18n);
			sdsRows.put(sdsHandle, sdsRowInfo);
			sdsRowNumbers.put(sdsHandle, i++);
		}
	}

	@Override
	protected void onSubmitActionPerformed() {
		// Every SDS row is shown as in progress before any command is queued.
		panel.setAllSdsProgress();
		final AggregatedAction removeSdssAction = new AggregatedAction(this, bus);
		List<SingleAction<Response>> actions = Lists.newLinkedList();
		// One action per loaded SDS row, including rows already marked as removed.
		for (final Map.Entry<Handle, SdsRowInfo> sdsRow : sdsRows.entrySet()) {
			SingleAction<Response> remSdsAction = new SingleAction<Response>(
					new IFutureListener<CommandResult<Response>>() {
						@Override
						public void onReady(CommandResult<Response> result) {
							// The result is mapped back to its row through sdsRowNumbers; false
							// marks it as a remove result, not an abort.
							setSdsRowFinished(sdsRowNumbers.get(sdsRow.getKey()),
									result.getResultCode(), false);
						}
					}, false) {
				@Override
				public FutureCommandResult<Response> execute() {
					try{
					return commandService.removeSds(sdsRow.getKey(), false);
					}catch(Exception e){
						log.error("Could not remove sds " + sdsRow.getKey(), e);
						setSdsRowFinished(sdsRowNumbers.get(sdsRow.getKey()),
								ResultCode.ERROR, false);
					}
					return null;
				}
			};
			actions.add(remSdsAction);
		}
		// The aggregated action was created with this controller as its finish listener, so
		// completedAction is called on it.
		removeSdssAction.addActions(actions);
		removeSdssAction.executeWrapper();
	}

	@Override
	protected void setSpecificPanel(CommandPanel panel) {
		this.panel = (RemoveSdsPanel) panel;
	}

	/**
	 * set a specific sds action to finished and check for completion of all
	 * actions
	 */
	private void setSdsRowFinished(int row, ResultCode resultCode,
			boolean isAbort) {
		// PENDING counts as success here, so a remove that the server accepted but has not
		// finished can still be aborted.
		if (resultCode != ResultCode.PENDING
				&& resultCode != ResultCode.SUCCESS) {
			panel.setFinishedSdsAction(row, false, isAbort);
			rowToError.put(row, i18n.x(resultCode));
		} else {
			// if its an abort then success means cancelled successfully and
			// not just success
			panel.setFinishedSdsAction(row, true, isAbort);
			// A successful remove adds the row to finishedRows, and a successful abort takes it
			// out again.
			if (!isAbort) {
				finishedRows.add(row);
				finishedRowsHadItems = true;
			}else{
				finishedRows.remove(row);
			}
		}

		// Abort is disabled when every row has an error (for example 3 errors out of 3 rows) or
		// when rows had succeeded and all of them have since been aborted.
		if (rowToError.size() == sdsRowNumbers.size() || (finishedRowsHadItems == true && finishedRows.isEmpty())) {
			panel.setAbortEnabled(false);
		}
	}

	@Override
	protected void initPanelForm() {
	}

	@Override
	protected void onHandleSet() {
	}

	@Handler
	public void handle(InterSetChangeEvent event) {
		// Updates the device count of a listed SDS when its device set changes.
		if (event.getSourceType().isAssignableFrom(Sds.class)
				&& event.getElementType().isAssignableFrom(Device.class)
				&& sdsToRemove.contains(event.getHandle())) {
			panel.setDevNumForSds(sdsRowNumbers.get(event.getHandle()),
					event.getSetSize());
		}
	}

	@Handler
	public void handle(DeleteEvent event) {
		Handle handle = event.getHandle();
		// Only SDSs listed in this dialog are handled; other deletions are ignored.
		if (sdsRowNumbers.containsKey(handle)) {
			log.info("Got DeleteEvent for " + handle + ", row "
					+ sdsRowNumbers.get(handle));
			// Marked as removed so later matrix rows skip it and its zeroed capacity stays.
			sdsRows.get(handle).setRemoved(true);
			panel.setFinishedDeletingSds(sdsRowNumbers.get(handle));
			panel.setSdsUsedCapacity(sdsRowNumbers.get(handle), 0L);
			sdsToRemove.remove(handle);
			// Resubscribes without the deleted SDS; if loading had already finished, the trimmed
			// sets keep the tables from being rebuilt.
			subscribe(sdsToRemove);
		}
	}

	@Handler
	public void handle(ChangeEvent event) {
		Integer sdsRow = sdsRowNumbers.get(event.getHandle());
		// Only sdsState changes on listed SDSs reach the panel, matched through the schema's field
		// number.
		if (sdsRow != null
				&& event.getProperty().equals(
						Sds.getSchema().getFieldNumber("sdsState"))) {
			panel.setSdsState(sdsRow, (RemoveState) event.getNewValue());
		}
	}

	public ToggleAction getAbortAllAction() {
		return new ToggleAction(i18n, "abort", "abort-icon", true, false, false) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				// An abort is queued only for rows in finishedRows, meaning removes that came back
				// SUCCESS or PENDING and were not aborted.
				for (Handle handle : sdsRowNumbers.keySet()) {
					//check if action was finished
					if(finishedRows.contains(sdsRowNumbers.get(handle))){
						//create a new action;
						final SingleAction<Response> action = createAbortAction(handle);					
						actionManager.enqueueAndRunActions(action);
					}
				}
			}
		};
	}

	/**
	 * Set on the first successful remove, so setSdsRowFinished can tell "all aborted" apart from
	 * "none started" when finishedRows is empty.
	 */
	private boolean finishedRowsHadItems = false;

	private SingleAction<Response> createAbortAction(final Handle sdsHandle) {
		final SdsRowInfo sdsRow = sdsRows.get(sdsHandle);
		// The row is shown as aborting when the action is created, before it runs.
		panel.startAbortingSdsRemove(sdsRowNumbers.get(sdsHandle));
		SingleAction<Response> abortAction = new SingleAction<Response>(
				new IFutureListener<CommandResult<Response>>() {
					@Override
					public void onReady(CommandResult<Response> result) {
						// true marks the result as an abort, so success takes the row out of
						// finishedRows.
						setSdsRowFinished(sdsRowNumbers.get(sdsHandle),
								result.getResultCode(), true);
					}
				}, false) {
			@Override
			public FutureCommandResult<Response> execute() {
				try {
					Sds sds = sdsRow.getSds();
					return commandService.abortRemoveSds(sds.getHandle());
				} catch (Exception e) {
					log.error("Could not abort remove sds " + sdsHandle, e);
					setSdsRowFinished(sdsRowNumbers.get(sdsHandle),
							ResultCode.ERROR, true);
				}
				return null;

			}
		};
		return abortAction;

	}

	/**
	 * Only logs; each action's own listener handles the per-row panel updates.
	 */
	@Override
	public void completedAction(ECSAction action,
			CommandResult<? extends Response> result) {
		log.info("Completed action: " + action.getActionName());
		log.info("Result code: " + result.getResultCode());
	}

	@Override
	public Executor executor() {
		return executor;
	}

	/**
	 * Returns null for rows with no recorded error.
	 */
	public String getErrorForSds(int row) {

		return rowToError.get(row);
	}

}
