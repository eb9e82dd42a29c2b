/*
 * Runs the dialog that adds devices to an SDS. Setting the handle loads the SDS from the model. It
 * also collects the storage pools of the SDS's protection domain and the paths and names of
 * devices already on that SDS. refreshWarnings checks every pending request for problems, marks
 * the matching panel row and enables submit only when nothing is wrong. On submit each request
 * becomes one SingleAction inside a single AggregatedAction; each result marks its row and records
 * any error text, and completedAction then reports the failed rows. Event-bus handlers reload the
 * pool list whenever the domain's pools change.
 */
package com.emc.ecs.ui.commands.adddev;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddTgtDevRequest;
import com.emc.ecs.api.net.gen.AddTgtDevResponse;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDevController extends CommandController implements IActionFinishedListener {

    private static final Logger log = LoggerFactory.getLogger(AddDevController.class);

    protected AddDevPanel panel;
    /**
     * Pending add requests; a request's position in this list is its row index in the panel, and
     * both the warning markers and the result handling rely on that.
     */
    protected final ArrayList<AddTgtDevRequest> addDevRequests = Lists.newArrayList();
    protected final Set<StoragePool> storagePools = Sets.newHashSet();
    /**
     * Paths and names of devices already on the SDS, so refreshWarnings can flag a request as a
     * duplicate even when it appears only once in the list.
     */
    protected final Set<String> currentDevicePaths = Sets.newHashSet();
    protected final Set<String> currentDeviceNames = Sets.newHashSet();


    protected Sds sds;

    @Inject
    public AddDevController(I18Ner i18n,
                            @Core IEventBus bus,
                            CommandService commandService,
                            ActionManager actionManager,
                            IDataModel model,
                            Executor executor,
                            ECSWindowManager manager) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    /**
     * Walks every device the model holds under the SDS; each path is recorded as returned, but
     * null names are skipped.
     */
    private void gatherDuplicateDevicesFromModel() {
        InterSet<Device> deviceInterSet = this.model.getObjectSet(sds, Device.class);
        Collection<Device> deviceCollection = deviceInterSet.values();
        Iterator<Device> iterator = deviceCollection.iterator();

        while (iterator.hasNext()) {
            Device nextDev = iterator.next();
            currentDevicePaths.add(nextDev.getDeviceCurrentPathname());
            if (nextDev.getName() != null) {
                currentDeviceNames.add(nextDev.getName());
            }
        }
    }

    /**
     * Maps a row index to the localized text of its failed result code; only failures are stored,
     * so the map's size is the failure count.
     */
    private HashMap<Integer, String> rowToError = Maps.newHashMap();
    
    @Override
    protected void onSubmitActionPerformed() {
        // The controller itself is passed as the IActionFinishedListener, which is how
        // completedAction receives the aggregate result.
        AggregatedAction addDevsAction = new AggregatedAction(this, bus);
        for (final AddTgtDevRequest addDevRequest : addDevRequests) {
            SingleAction<AddTgtDevResponse> addDevAction = new SingleAction<AddTgtDevResponse>(new IFutureListener<CommandResult<AddTgtDevResponse>>() {
                @Override
                public void onReady(CommandResult<AddTgtDevResponse> result) {
                    // The row is found again by the request's position in addDevRequests when its
                    // result arrives.
                    int row = addDevRequests.indexOf(addDevRequest);
                    setDevRowFinished(row, result);
                }
            }, false) {
                @Override
                public FutureCommandResult<AddTgtDevResponse> execute() {
                    try {
                        return commandService.serve(addDevRequest);
                    } catch (Exception e) {
                        log.error("failed to add device " + addDevRequest.getPath(), e);
                        return null;
                    }
                }
            };
            addDevsAction.addActions(addDevAction);
        }
        addDevsAction.executeWrapper();
        panel.setAllDevicesProgress();
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (AddDevPanel) panel;
    }

    /**
     * Any code other than SUCCESS marks the row failed and stores its localized message, replacing
     * any earlier message for that row.
     */
    private void setDevRowFinished(int row, CommandResult<AddTgtDevResponse> result) {
        if (result.getResultCode() == ResultCode.SUCCESS) {
            panel.setFinishedDevAction(row, true);
        } else {
            panel.setFinishedDevAction(row, false);
            rowToError.put(row, i18n.x(result.getResultCode()));
        }
    }

    /**
     * Clearing first means pools that have left the protection domain drop out on reload; pools
     * come from the domain's handle, not from the SDS itself.
     */
    private void obtainStoragePools() {
        storagePools.clear();
        InterSet<StoragePool> storagePoolsInterSet = model.getObjectSet(new Handle(ProtectionDomain.class, sds.getProtectionDomainId()), StoragePool.class);
        for (Handled handled : storagePoolsInterSet.values()) {
            storagePools.add((StoragePool) handled);
        }
    }

    @Override
    protected void initPanelForm() {
        // Reads storagePools and sds, which onHandleSet fills.
        panel.loadStoragePools(storagePools);
        panel.refreshStoragePoolsInTable();
        panel.setSdsName(NameHelper.getSdsName(sds, NameHelper.NameProperty.Virtual));
    }

    @Override
    protected void onHandleSet() {
        // sds must be assigned before the next two calls, because both read it.
        sds = (Sds) model.getObject(handle);
        obtainStoragePools();
        gatherDuplicateDevicesFromModel();
    }

    @Handler
    public void handle(InterSetChangeEvent event) {
        // The null check ignores events that arrive before a handle is set; only changes to the
        // storage-pool set of this SDS's own protection domain trigger a reload.
        if (sds != null && event.getSourceId().equals(sds.getProtectionDomainId()) && ProtectionDomain.class.isAssignableFrom(event.getSourceType())) {
            if (StoragePool.class.isAssignableFrom(event.getElementType())) {
                reloadStoragePoolsForPanel();
            }
        }
    }

    @Handler
    public void handle(ChangeEvent event) {
        // Reacts to a change in a single pool only if its id is currently in the domain's pool id
        // set.
        if (sds != null && StoragePool.class.isAssignableFrom(event.getSourceType())
                && model.getIdSet(new Handle(ProtectionDomain.class, sds.getProtectionDomainId()), StoragePool.class)
                .contains(event.getSourceId())) {
            reloadStoragePoolsForPanel();
        }
    }

    private void reloadStoragePoolsForPanel() {
        obtainStoragePools();
        panel.loadStoragePools(storagePools);
        panel.refreshStoragePoolsInTable();
    }

    /**
     * With an empty list, the no-devices marker shows, submit is disabled and the method returns
     * before touching any row markers.
     */
    public void refreshWarnings() {
        boolean foundWarning = false;
        if (addDevRequests.isEmpty()) {
            panel.toggleNoDevicesSelected(true);
            panel.setSubmitEnabled(false);

            return;
        }

        HashMap<String, HashSet<Integer>> devToRowsContainingPath = Maps.newHashMap();
        HashMap<String, HashSet<Integer>> devToRowsContainingName = Maps.newHashMap();

        panel.toggleNoDevicesSelected(false);

        int i = 0;
        for (AddTgtDevRequest devRequest : addDevRequests) {
            String devPath = devRequest.getPath();
            String devName = devRequest.getName();

            // getPath must not return null here, because isEmpty is called on it directly.
            panel.toggleDevEmpty(i, devPath.isEmpty());
            if (devPath.isEmpty()) {
                foundWarning = true;
            }
            // A request with no storage pool id blocks submit but gets no row marker of its own.
            if (devRequest.getSpKey().getId() == null) {
                foundWarning = true;
            }

            if (!devToRowsContainingPath.containsKey(devPath)) {
                devToRowsContainingPath.put(devPath, new HashSet<Integer>());
            }
            if (!devToRowsContainingName.containsKey(devName)) {
                devToRowsContainingName.put(devName, new HashSet<Integer>());
            }
            devToRowsContainingPath.get(devPath).add(i);
            // Blank or null names get a map key but no rows, so they are never flagged as
            // duplicates; their duplicate-name marker is cleared directly instead.
            if (devName != null && devName.length() > 0) {
                devToRowsContainingName.get(devName).add(i);
            } else {
                panel.toggleDevDuplicateName(i, false);
            }

            boolean foundIllegalChar = !CommonUiConfigurator.isNameLegal(devName);
            panel.toggleDevIllegalChars(i, foundIllegalChar);
            if (foundIllegalChar) {
                foundWarning = true;
            }

            i++;
        }

        // Example: rows 0 and 2 both use path "/dev/sdb", so that path's row set is {0, 2}, its
        // size is 2, and both rows are marked. A single row whose path is already in
        // currentDevicePaths is marked as well.
        for (Map.Entry<String, HashSet<Integer>> entry : devToRowsContainingPath.entrySet()) {
            HashSet<Integer> rowsContainingPath = entry.getValue();
            String name = entry.getKey();
            for (Integer rowContainingPath : rowsContainingPath) {
                boolean foundDuplicate = rowsContainingPath.size() > 1 || currentDevicePaths.contains(name);
                panel.toggleDevDuplicatePath(rowContainingPath, foundDuplicate);
                if (foundDuplicate) {
                    foundWarning = true;
                }
            }
        }

        for (Map.Entry<String, HashSet<Integer>> entry : devToRowsContainingName.entrySet()) {
            HashSet<Integer> rowsContainingName = entry.getValue();
            String name = entry.getKey();
            for (Integer rowContainingName : rowsContainingName) {
                // Works the same way as the path check, but against the requested names and
                // currentDeviceNames.
                boolean foundDuplicate = rowsContainingName.size() > 1 || currentDeviceNames.contains(name);
                panel.toggleDevDuplicateName(rowContainingName, foundDuplicate);
                if (foundDuplicate) {
                    foundWarning = true;
                }
            }

        }

        // Only the first request's test settings are checked. For example, a mode other than
        // DEV_TEST_MODE_NO_TEST with a test time of -1 seconds raises the timeout marker and
        // blocks submit.
        if (addDevRequests.get(0).getDevTestMode() != TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST
                && addDevRequests.get(0).getDevTestTimeSecs() < 0) {
            foundWarning = true;
            panel.toggleTimeoutEmpty(true);
        } else {
            panel.toggleTimeoutEmpty(false);
        }

        // Submit stays enabled only if no check above set foundWarning.
        panel.setSubmitEnabled(!foundWarning);
    }

    @Override
    public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
        log.info("Completed action: " + action.getActionName());
        log.info("Result code: " + result.getResultCode());
        // With no failures nothing is shown. A single failure passes its row, and several failures
        // pass null.
        if (rowToError.size() == 1) {
            panel.showFailedRow(rowToError.keySet().iterator().next());
        } else if (rowToError.size() > 1) {
            panel.showFailedRow(null);
        }
    }

    @Override
    public Executor executor() {
        return executor;
    }

    /**
     * Returns null for a row that has no recorded failure.
     */
    public String getErrorForDev(int row){
        return this.rowToError.get(row);
    }
}
