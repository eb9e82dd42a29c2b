/*
 * Drives a device-removal dialog. subscribe() records the devices, subscribes the fast-changing
 * property model to capacity properties for each device and its storage pool, then polls.
 * handle(IMatrixRow) counts handles whose rows arrive with every required property, and once all
 * have arrived during initialization it builds the device and pool tables. Submitting runs one
 * remove command per device inside an aggregated action. Removal and abort results both pass
 * through setDevRowFinished, which tracks finished and failed rows to decide when abort buttons
 * are disabled. Delete and change events update row state, and a delete also resubscribes the
 * remaining devices.
 */
package com.emc.ecs.ui.commands.removedevices;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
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
import com.emc.ecs.ui.commands.common.DevRowInfo;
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

public class RemoveDevController extends CommandController implements IActionFinishedListener {

    private static final Logger log = LoggerFactory.getLogger(RemoveDevController.class);
    private final FastChangingPropertyModel matrix;

    protected RemoveDevPanel panel;
    // Important for enable/disable abort all button.
    private HashMap<Integer, String> rowToError = Maps.newHashMap();
    // One abort action per device row, created in row order.
    private ArrayList<ToggleAction> abortActions = Lists.newArrayList();

    /**
     * Filled by loadDevsRows; keyed by device handle, with the panel row index held separately in
     * devRowNumbers.
     */
    private final HashMap<Handle, DevRowInfo> devRows = Maps.newHashMap();
    /**
     * Row indexes start at 0 and follow the iteration order of devsToRemove when the rows were
     * loaded.
     */
    private final HashMap<Handle, Integer> devRowNumbers = Maps.newHashMap();

    /**
     * Filled by CommonController.loadStoragePoolRows from the devices' pools.
     */
    private final HashMap<Handle, SpRowInfo> spRows = Maps.newHashMap();
    /**
     * Same set instance passed to subscribe; the DeleteEvent handler removes handles from it, so
     * the caller's set shrinks too.
     */
    private Set<Handle> devsToRemove;

    /**
     * Rows whose removal ended PENDING or SUCCESS and has not since been aborted.
     * finishedRowsHadItems stays true once any row was added, so an empty set afterwards means
     * every such row was aborted.
     */
    private final Set<Integer> finishedRows = Sets.newHashSet();
    private boolean finishedRowsHadItems = false;

    /**
     * loadingHandles holds the subscribed device and pool handles; loadedHandles holds those whose
     * rows carried all required properties. Initialization lasts while loadingHandles is the
     * larger set.
     */
    private final HashSet<Handle> loadingHandles = Sets.newHashSet();
    private final HashSet<Handle> loadedHandles = Sets.newHashSet();

    /**
     * Per-type property sets, used both as the subscription request and as the completeness check
     * in handle(IMatrixRow).
     */
    private static Map<Class<? extends Handled>, Set<Property>> typeToProperties = Maps.newHashMap();
    private static Set<Property> devProperties = new HashSet<Property>();
    private static Set<Property> spProperties = new HashSet<Property>();
    static {
        devProperties.add(Property.CAPACITY_IN_USE_IN_KB);
        devProperties.add(Property.CAPACITY_LIMIT_IN_KB);
        devProperties.add(Property.UNUSED_CAPACITY_IN_KB);

        spProperties.add(Property.CAPACITY_LIMIT_IN_KB);
        spProperties.add(Property.SPARE_CAPACITY_IN_KB);
        spProperties.add(Property.UNUSED_CAPACITY_IN_KB);
        spProperties.add(Property.SNAP_CAPACITY_IN_USE_IN_KB);
        spProperties.add(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB);

        typeToProperties.put(Device.class, devProperties);
        typeToProperties.put(StoragePool.class, spProperties);
    }

    @Inject
    public RemoveDevController (I18Ner i18n, @Core IEventBus bus, CommandService commandService, ActionManager actionManager,
            IDataModel model, FastChangingPropertyModel matrix, Executor executor, ECSWindowManager manager) {
        super(i18n, bus /* EventBus */, model, manager, actionManager, executor, commandService);
        this.matrix = matrix;
    }

    /**
     * Replaces all of this controller's subscriptions. With a null or empty set it only clears
     * them and still polls. retainAll keeps already-loaded handles that are still wanted. Example:
     * devices d1 and d2 share pool p, so loading is {d1,d2,p}. After d1 is deleted, loading
     * becomes {d2,p} and loaded is trimmed to {d2,p}. The sizes match, so the tables are not
     * rebuilt.
     */
    public void subscribe(Set<Handle> devsToRemove) {
        this.devsToRemove = devsToRemove;
        if (devsToRemove == null || devsToRemove.isEmpty()) {
            matrix.removeAllSubscriptions(this);
            // still do matrix.pollNow
        } else {
            matrix.removeAllSubscriptions(this);
            loadingHandles.clear();
            for (Handle devHandle : devsToRemove) {
                // Each handle is cast to Device, and its pool handle is added. Devices sharing a
                // pool add that pool once, because loadingHandles is a set.
                Device device = (Device) model.getObject(devHandle);
                loadingHandles.add(devHandle);
                loadingHandles.add(new Handle(StoragePool.class, device.getStoragePoolId()));
            }
            loadedHandles.retainAll(loadingHandles);
            for (Handle handle : loadingHandles) {
                log.info("subscribing to get data for " + handle);
                matrix.addSubscription(this, new Subscription(handle, typeToProperties.get(handle.getType())));
            }
        }
        // Runs in both branches so the model fetches data right away rather than waiting for its
        // next cycle.
        try {
            matrix.pollNow();
        } catch (Exception e) {
            log.error("failed to poll now", e);
        }
    }

    @Override
    protected void exit() {
        // Drops subscriptions before the parent exits, so no further matrix rows are requested for
        // this controller.
        matrix.removeAllSubscriptions(this);
        super.exit();
    }

    /**
     * Called once every subscribed handle has full data, so the matrix counters read by the
     * loaders are present. The device list is sorted by row number so the table order matches
     * devRowNumbers. The panel is enabled only if no device is already pending removal.
     */
    private void gatherDataAfterMatrixIsFull() {
        loadDevsRows(devsToRemove);
        CommonController.loadStoragePoolRows(devsToRemove, spRows, matrix, model, i18n);
        ArrayList<DevRowInfo> sortedList = CommonController.getSortedListFromObjectAndRowNumMap(devRows, devRowNumbers);
        panel.initDevTable(sortedList);
        panel.initSpTable(spRows.values());
        panel.setEnabled(isRemovingPossible(devRows.values()));
        panel.setIsOnVMWare(isOnVMWare(devRows.values()));
    }

    /**
     * Returns true for an empty collection; any device in DEVICE_REMOVE_PENDING makes removal
     * impossible.
     */
    private boolean isRemovingPossible(Collection<DevRowInfo> devRowInfos) {
        for (DevRowInfo devRowInfo : devRowInfos) {
            if (devRowInfo.getDevice().getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING) {
                return false;
            }
    }
        return true;
    }

    /**
     * True as soon as one device's SDS reports running on VMware.
     */
    private boolean isOnVMWare(Collection<DevRowInfo> devRowInfos) {
        for (DevRowInfo devRowInfo : devRowInfos) {
            if (devRowInfo.getSds().getIsOnVmware()){
                return true;
            }
        }
        return false;
    }

    @Handler
    public void  handle(IMatrixRow row) {
        // Computed before this row is counted, so only the row that completes the set triggers the
        // table build. Example: with 3 handles loading and 2 loaded, the third handle's row makes
        // the sizes equal and calls gatherDataAfterMatrixIsFull.
        boolean initializing = loadingHandles.size() > loadedHandles.size();
        Handle handle = row.getHandle();
        Class type = handle.getType();
        // A pool row counts only when it carries every property in spProperties.
        if (type.isAssignableFrom(StoragePool.class) && loadingHandles.contains(row.getHandle())
                && row.getDefinedProperties().containsAll(spProperties)) {
            log.debug("got data for " + handle);
            loadedHandles.add(handle);
        } else if (type.isAssignableFrom(Device.class) && loadingHandles.contains(row.getHandle()) &&
                (!devRows.containsKey(handle) || !devRows.get(handle).isRemoved()) &&
                row.getDefinedProperties().containsAll(devProperties)) {
            log.debug("got data for " + handle);
            loadedHandles.add(handle);
            // After initialization, device rows refresh the capacity and used-capacity columns
            // live.
            if (!initializing && devRows.containsKey(handle)) {
                panel.setDevCapacity(devRowNumbers.get(handle), row.get(Property.CAPACITY_LIMIT_IN_KB).getCounter());
                panel.setDevUsedCapacity(devRowNumbers.get(handle), row.get(Property.CAPACITY_IN_USE_IN_KB).getCounter());
            }
        }
        if (initializing && loadingHandles.size() == loadedHandles.size()) {
            log.info("got all data, loading tables...");
            gatherDataAfterMatrixIsFull();
        }
    }

    /**
     * Builds one DevRowInfo per device from matrix counters and model objects; the post-increment
     * gives the first device row 0.
     */
    private void loadDevsRows(Set<Handle> devsToRemove) {
        int i = 0;
        for (Handle devHandle : devsToRemove) {
            PollingResult usedInKbResult = matrix.getCounter(devHandle, Property.CAPACITY_IN_USE_IN_KB);
            PollingResult totalInKbResult = matrix.getCounter(devHandle, Property.CAPACITY_LIMIT_IN_KB);

            // A missing counter is shown as 0 KB instead of failing.
            Long usedInKb = usedInKbResult == null? 0L : usedInKbResult.getCounter().longValue();
            Long totalInKb = totalInKbResult == null? 0L : totalInKbResult.getCounter().longValue();

            Device device = (Device) model.getObject(devHandle);
            Sds sds = model.getObject(Sds.class, device.getSdsId());
            DevRowInfo devRowInfo = new DevRowInfo(sds, device, totalInKb, usedInKb, sds.getIsOnVmware(), i18n);
            devRows.put(devHandle, devRowInfo);
            devRowNumbers.put(devHandle, i++);
        }
    }

    @Override
    protected void initPanelForm() {

    }

    /**
     * Marks every row in progress, then wraps one remove command per device in an AggregatedAction
     * that reports to this controller. Each action's listener routes its result code to
     * setDevRowFinished as a non-abort result.
     */
    @Override
    protected void onSubmitActionPerformed() {
        panel.setAllDevsProgress();
        AggregatedAction removeSdssAction = new AggregatedAction(this, bus);
        List<SingleAction<Response>> actions = Lists.newLinkedList();

        for (final Map.Entry<Handle, DevRowInfo> devRow : devRows.entrySet()) {
            SingleAction<Response> remDevAction = new SingleAction <Response> (new IFutureListener<CommandResult<Response>>() {
                @Override
                public void onReady(CommandResult<Response> result) {
                    // The map entry is captured by both anonymous classes; its key finds the panel
                    // row when the result arrives.
                    RemoveDevController.this.setDevRowFinished(devRowNumbers.get(devRow.getKey()), result.getResultCode(), false);
                }
            }, false) {
                @Override
                public FutureCommandResult<Response> execute() {
                    try {
                        Device device = devRow.getValue().getDevice();
                        return commandService.removeDevice(device.getHandle());
                    } catch (Exception e) {
                        log.error("Couldn't delete device " + devRow.getValue().getDevice().getHandle(), e);
                        setDevRowFinished(devRowNumbers.get(devRow.getKey()), ResultCode.ERROR, false);
                        return null;
                    }
                }
            };
            actions.add(remDevAction);
        }

        removeSdssAction.addActions(actions);
        removeSdssAction.executeWrapper();
    }

    @Override
    public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
        log.info("Completed action: " + action.getActionName());
        log.info("Result code: " + result.getResultCode());
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (RemoveDevPanel) panel;
    }

    @Override
    protected void onHandleSet() {

    }

    @Handler
    public void handle(InterSetChangeEvent event) {
    }

    @Handler
    public void handle(DeleteEvent event) {
        Handle handle = event.getHandle();
        if (devRowNumbers.containsKey(handle)) {
            devRows.get(handle).setRemoved(true);
            panel.setFinishedDeletingDev(devRowNumbers.get(handle));
            panel.setDevUsedCapacity(devRowNumbers.get(handle), 0L);
            devsToRemove.remove(handle);
            subscribe(devsToRemove);
        }
    }

    @Handler
    public void handle(ChangeEvent event) {
        Integer devRow = devRowNumbers.get(event.getHandle());
        if (devRow != null && event.getProperty().equals(Device.getSchema().getFieldNumber("deviceState"))) {
            panel.setDevState(devRow, (DeviceState) event.getNewValue());
        }
    }

    @Override
    public Executor executor() {
        return this.executor;
    }

    /**
     * Each call builds a new toggle. Clicking it enqueues an abort only for rows in finishedRows,
     * meaning rows whose removal succeeded or is pending and has not been aborted.
     */
    public ToggleAction getAbortAllAction() {
        return new ToggleAction(i18n, "abort", "abort-icon", true, false, false) {
            @Override
            public void onActionPerformed(ActionEvent event) {
                for (final Handle handle : devRowNumbers.keySet()) {
                    if (finishedRows.contains(devRowNumbers.get(handle))) {
                        SingleAction<Response> action = createAbortAction(handle);
                        actionManager.enqueueAndRunActions(action);
                    }
                }
            }
        };
    }

    /**
     * PENDING and SUCCESS both count as success. A removal success adds the row to finishedRows,
     * and an abort success removes it. Any other code records a localized error. Abort is disabled
     * when every row has an error, or when rows had finished and all have since been aborted.
     * Example: rows 0 and 1 succeed, giving {0,1}. Aborting both empties the set while
     * finishedRowsHadItems is true, so abort turns off.
     */
    private void setDevRowFinished(int row, ResultCode resultCode, boolean abortAction) {

        if(resultCode == ResultCode.PENDING || resultCode == ResultCode.SUCCESS){
            panel.setFinishedDevAction(row, true, abortAction);
            // if this is not abort action, backup the finished rows
            if (!abortAction){
                finishedRows.add(row);
                finishedRowsHadItems = true;
            }else{
                finishedRows.remove(row);
            }
        }else{
            // record the error for the row
            panel.setFinishedDevAction(row, false, abortAction);
            rowToError.put(row, i18n.x(resultCode));
        }

        if(rowToError.size() == devRowNumbers.size() || (finishedRowsHadItems && finishedRows.isEmpty())){
            panel.setAbortEnabled(false);
        }
    }

    /**
     * Returns null for a row with no recorded error.
     */
    public String getErrorForDev(int row) {
        return rowToError.get(row);
    }

    /**
     * Caches one toggle per row. Rows must be requested in order: when the cache size equals the
     * row number a toggle is appended, and a larger gap throws. Example: with rows 0 and 1 cached,
     * asking for row 3 throws, while asking for row 1 again returns the same instance.
     */
    public ToggleAction getAbortAction(final Handle devHandle) {
        int rowNum = devRowNumbers.get(devHandle);
        if(abortActions.size() > rowNum){
            return abortActions.get(rowNum);
        }
        if(abortActions.size() == rowNum) {
            abortActions.add(new ToggleAction(i18n, "abort", "abort-icon", true, false, false) {
                @Override
                public void onActionPerformed(ActionEvent event) {
                    SingleAction<Response> action = createAbortAction(devHandle);
                    actionManager.enqueueAndRunActions(action);
                }
            });
            return abortActions.get(rowNum);
        }
        throw new IllegalArgumentException("No Abort Action in for row " + rowNum + ", Must get actions in order");
    }

    /**
     * Marks the panel row as aborting as soon as the action is created, before it is enqueued. Its
     * result is passed to setDevRowFinished as an abort result, and a failure while issuing the
     * command reports ERROR for that row.
     */
    private SingleAction<Response> createAbortAction(final Handle devHandle) {
        DevRowInfo devRow = devRows.get(devHandle);
        panel.startAbortingDeviceRemove(devRowNumbers.get(devHandle));
        SingleAction <Response> abortAction = new SingleAction <Response> (new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                RemoveDevController.this.setDevRowFinished(devRowNumbers.get(devHandle), result.getResultCode(), true);
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.abortRemoveDevice(devHandle);
                } catch (Exception e) {
                    log.error("Could not abort remove device " + devHandle, e);
                    setDevRowFinished(devRowNumbers.get(devHandle), ResultCode.ERROR, true);
                    return null;
                }
            }
        };
        return abortAction;
    }
}
