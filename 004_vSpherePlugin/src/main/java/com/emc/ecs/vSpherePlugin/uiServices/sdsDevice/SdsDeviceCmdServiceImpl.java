/*
 * Serves the UI commands for SDS devices. It lists the host disks that can be added to an SDS,
 * adds chosen disks through the install wizard's deployer, removes devices from the MDM and then
 * from the SVM in vSphere, and checks or stores SVM SSH credentials. Removal has two phases: the
 * MDM command runs at once, a persisted record is written, and a per-call Timer polls the MDM
 * every five seconds until removal finishes, then deletes the disk and any emptied datastore
 * through IVMwareService. On the first all-objects-loaded callback per user, the ServerDataAdapter
 * triggers a reread of those records and restarts their polling. Adds run synchronously in the
 * caller's thread; runningCmds, guarded by runningCmdsLock, allows one add per cluster and SDS and
 * lets getAddSdsDevicesStatus report its progress meanwhile. Disks are tied to MDM devices by
 * matching the bus/slot that SSH reports for the device path against each virtual disk's
 * controller and unit.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.server.ServerDataAdapter;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.AddSdsDeviceTaskForHost;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.AddVmdkTaskForHost;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.CreateDsTaskForHost;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.CreateRdmTaskForHost;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.CreateVmdkTaskForHost;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.HostDeploymentStatus;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.AddSdsDevicesCmdStatus;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.ObjectForAddSdsDevice;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.RunningAddSdsDevicesCmd;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.CANNOT_FIND_DEVICE;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.CANNOT_FIND_SDS;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.CANNOT_STORE_CREDENTIALS;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.SUCCESS;

public class SdsDeviceCmdServiceImpl implements SdsDeviceCmdService {

    /**
     * Vendor and model strings compared in getDevicesForAdding; a host device whose vendor equals
     * EMC and whose model equals SCALEIO is left out of the list offered for adding.
     */
    public final String EMC = "EMC";
    public final String SCALEIO = "ScaleIO";
    /**
     * 1024 * 1024 = 1048576 KB per GB, so calcNewMemory turns its KB total into whole GB by
     * integer division, e.g. 209715200 KB / 1048576 = 200.
     */
    private final long KB_IN_GB = 1024 * 1024;

    private final MdmCmdService mdmCmdService;
    private final InstallWizardService installService;
    private final ServerDataAdapter serverDataAdapter;
    private final PersistenceService persistenceService;
    private final MdmService mdmService;
    private final SshService sshService;
    private final IVMwareService vmwareService;
    private final UserSessionService userSessionService;
    /**
     * User names whose pending device removals were already rescheduled by the all-objects
     * callback. Entries are only ever added in this class, so each user's persisted removals are
     * picked up at most once for the life of this instance.
     */
    private Set<String> usersThatCheckedForDeviceRemovalsPending = new ConcurrentSkipListSet<>();
    private static final EcsLogger log = ECSLogFactory.getLogger(SdsDeviceCmdServiceImpl.class);

    /**
     * A static lock, shared by every instance. It guards every access to runningCmds.
     */
    private static final Object runningCmdsLock = new Object();
    /**
     * One entry per add-devices command that is currently running, keyed by cluster id and SDS id.
     * An entry is added only after a check under the same lock finds no entry for that pair, so at
     * most one entry per pair exists.
     */
    private List<RunningAddSdsDevicesCmd> runningCmds = new ArrayList<>();
    /**
     * 1073741824 is 1024^3. addDevicesToScaleIO passes it as the free space a datastore must have,
     * and getDevicesForAdding divides the expected VMDK size by it, e.g. 2147483648 / GB_VAL = 2.
     */
    private static final long GB_VAL = 1073741824L;

    /**
     * Besides storing the collaborators, registers the callback that reschedules persisted
     * removals. This means a new instance needs a live ServerDataAdapter whose load completes
     * before those removals resume.
     */
    public SdsDeviceCmdServiceImpl(final MdmCmdService mdmCmdService,
                                   final InstallWizardService installService,
                                   final ServerDataAdapter serverDataAdapter,
                                   final PersistenceService persistenceService,
                                   final MdmService mdmService,
                                   final SshService sshService,
                                   final UserSessionService userSessionService,
                                   final IVMwareService vmwareService) {
        this.mdmCmdService = mdmCmdService;
        this.installService = installService;
        this.serverDataAdapter = serverDataAdapter;
        this.persistenceService = persistenceService;
        this.mdmService = mdmService;
        this.sshService = sshService;
        this.userSessionService = userSessionService;
        this.vmwareService = vmwareService;
        // Registration only queues the callback with the adapter. Nothing is checked here; the
        // work happens when the adapter reports that all its objects are loaded.
        checkForDevicePendingRemovalsOnGotAllObjectsCallback(serverDataAdapter);
    }

    /**
     * Adds a Callable that runs checkForDeviceRemovalsPending once per user name taken from the
     * current user session. The first contains test skips locking for users already handled, and
     * the second test under the lock keeps two callbacks that arrive together from both
     * rescheduling. The name is added to the set before the check runs, so a callback that arrives
     * while the check is in progress also skips.
     */
    private void checkForDevicePendingRemovalsOnGotAllObjectsCallback(final ServerDataAdapter serverDataAdapter) {
        log.info("checkForDevicePendingRemovalsOnGotAllObjectsCallback" + "(" +
                ":serverDataAdapter = [" + serverDataAdapter + "]" + ")");
        serverDataAdapter.addOnGotAllObjectsCallback(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                log.debug("checking for users that checked for device removals pending");
                if (!usersThatCheckedForDeviceRemovalsPending.contains(
                        userSessionService.getUserSession().userName)) { // optimization to prevent useless synchronization
                    log.debug("usersThatCheckedForDeviceRemovalsPending=" + usersThatCheckedForDeviceRemovalsPending);
                    log.debug("userSessionService.getUserSession().userName=" + userSessionService.getUserSession().userName);
                    synchronized(this) {
                        if (!usersThatCheckedForDeviceRemovalsPending.contains(
                                userSessionService.getUserSession().userName)) { // make sure still needed
                            usersThatCheckedForDeviceRemovalsPending.add(userSessionService.getUserSession().userName);
                            checkForDeviceRemovalsPending();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Reads every removal record from persistence and acts only on those whose user name equals
     * the current session's user. For each one, it looks up the SDS in the cached server data,
     * connects to that server's vCenter and starts the polling timer. A failed vCenter connection
     * is logged, and the loop moves on to the next record.
     */
    public void checkForDeviceRemovalsPending() {
        log.debug("checkForDeviceRemovalsPending()");
        for (final DevicesConfig.DevForRemoval devForRemoval : persistenceService.getDevsForRemoval()) {
            log.debug("devForRemoval: " + devForRemoval);
            if (devForRemoval.getUserName().equals(userSessionService.getUserSession().userName)) {
                final Server server = serverDataAdapter.getObject(devForRemoval.getMdmId(), devForRemoval.getSdsId());
                final String vCenter = server.getvCenterName();
                log.debug("server= " + server); log.debug("vCenter= " + vCenter);
                try {
                    VMwareClient client = installService.connectToVCenter(vCenter);
                    // vCenterName, vCenterUser, vCenterPassword and userSession are passed as
                    // null. Because vCenterUser is null, the timer never tries a credential login
                    // and always uses the client connected here.
                    asyncDeleteDeviceFromVmwareWhenFinishedRemoval(devForRemoval.getMdmId(), devForRemoval.getDevId(),
                            devForRemoval.getDiskObjectId(), devForRemoval.getSdsId(), server, client,
                            devForRemoval.isDeleteDevice(), null, null, null, null);
                } catch (PluginServiceException e) {
                    log.error("Couldn't connect to vCenter " + vCenter + " for removing device " +
                            devForRemoval.getDiskObjectId(), e);
                }
            }
        }
    }

    @Override
    public CommandResult getVcenterName(final String clusterId, final String deviceId) {
        log.info("Received query - getVcenterName: clusterId: " + clusterId + ", deviceId: " + deviceId);
        CommandResult result = new CommandResult(SUCCESS);
        long mdmId = Long.parseLong(clusterId);
        long sdsDeviceId = Long.parseLong(deviceId);
        try {
            long sdsId = mdmService.getSdsIdByDeviceId(mdmId, sdsDeviceId);
            // The device path is fetched only for the log line below; the result depends only on
            // the SDS lookup.
            String devPath = mdmService.getDeviceCurrentPathById(mdmId, sdsDeviceId);
            log.info("device path is " + devPath);
            Server server = serverDataAdapter.getObject(mdmId, sdsId);
            result.setEventData(server.getvCenterName());
        } catch (PluginServiceException pe) {
            log.error("Could not get vCenter name for dev " + deviceId, pe);
            result.setErrorCode(pe.getErrorCode());
        }
        return result;
    }

    @Override
    public CommandResult isDeviceRdm(String clusterId, String deviceId) {
        log.info("Received query - isDeviceRdm: clusterId: " + clusterId + ", deviceId: " + deviceId);
        CommandResult result = new CommandResult(SUCCESS);
        long mdmId = Long.parseLong(clusterId);
        long sdsDeviceId = Long.parseLong(deviceId);
        try {
            long sdsId = mdmService.getSdsIdByDeviceId(mdmId, sdsDeviceId);
            String devPath = mdmService.getDeviceCurrentPathById(mdmId, sdsDeviceId);

            log.info("device path is " + devPath);

            Server server = serverDataAdapter.getObject(mdmId, sdsId);
            final String vCenter = server.getvCenterName();
            VMwareClient client = installService.connectToVCenter(vCenter);
            // Finds the SVM through any SDS IP that vCenter knows and returns that VM's full IP
            // list. The stored credentials are then looked up by that list.
            List<String> svmIps = getSvmIp(client, server);
            log.info("svm ips is " + svmIps + ", getting credentials");
            SvmCredentials creds = persistenceService.getCredsForSvm(svmIps);
            if (creds == null) {
                log.info("no credentials found for " + svmIps);
                result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS);
                return result;
            }
            // The first IP the VM reports is the one used for SSH. The disk list below is fetched
            // by the IP held in the credentials record instead.
            String mgmtIp = svmIps.get(0);
            log.info(String.format("getting bus/slot for device %s for SVM %s", devPath, mgmtIp) );
            AbstractMap.SimpleEntry<Integer, Integer> devBusSlot = sshService.getDevBusSlot(mgmtIp,
                    creds.getUsername(), creds.getDecryptedPassword(), devPath);
            log.info("device bus/slot is " + devBusSlot);
            log.info("getting vmDisk to check if it's an rdm mapping");
            List<VMVirtualDisk> vmDisks = vmwareService.getVirtualMachineDisks(client, creds.getSvmIp());
            VMVirtualDisk vmDisk = getVmDisk(vmDisks, devBusSlot);
            if (vmDisk != null) {
                log.info("got vmDisk " + vmDisk.getFileName());
            } else {
                log.warn("couldn't find disk");
            }
            // isRdm is false both when the disk is not an RDM and when no disk matched the
            // bus/slot.
            boolean isRdm = vmDisk != null && vmDisk.isRdm();
            result.setEventData(isRdm);
            log.info("device " + devPath + " is an rdm? " + isRdm);
        } catch (PluginServiceException pe) {
            log.error("Could not check if device " + deviceId + " is rdm", pe);
            result.setErrorCode(pe.getErrorCode());
        } catch (Exception e) {
            log.error("Could not check if device " + deviceId + " is rdm", e);
            result.setErrorCode(ErrorCode.ERROR);
        }
        return result;
    }

    /**
     * Linear scan that returns the first disk whose (controller, unit) pair equals devBusSlot, or
     * null if none does. Because SimpleEntry equality compares key and value, an SSH result of (0,
     * 1) matches a disk with controller 0 and unit 1 but not one with controller 1 and unit 0.
     */
    private VMVirtualDisk getVmDisk(final List<VMVirtualDisk> vmDisks,
                                    final AbstractMap.SimpleEntry<Integer, Integer> devBusSlot) {
        log.info("getVmDisk" + "(" +
                ":vmDisks = [" + vmDisks + "], devBusSlot = [" + devBusSlot + "]" + ")");
        for (VMVirtualDisk vmDisk : vmDisks) {
            if (new AbstractMap.SimpleEntry<>(vmDisk.getController(), vmDisk.getUnit()).equals(devBusSlot)) {
                return vmDisk;
            }
        }
        return null;
    }

    /**
     *
     * @see com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.SdsDeviceCmdService#removeSdsDevice(String,
     * String, Boolean, String, String, String)
     */
    @Override
    public CommandResult removeSdsDevice(final String clusterId,
                                         final String deviceId,
                                         final Boolean deleteDevice,
                                         final String vCenterUser,
                                         final String vCenterPassword,
                                         final String vCenterName) {
        // Removes the device from the MDM first. If the SDS runs in a VM, the method then works
        // out which virtual disk backs the device and starts the timer that deletes it once the
        // MDM reports the removal is finished. A non-numeric id throws NumberFormatException out
        // of the method.
        CommandResult result = new CommandResult(SUCCESS);
        // Set only after the MDM call returns. On a later failure it is returned as event data, so
        // the UI can tell whether the device already left the MDM even though the vSphere part
        // failed.
        boolean mdmCommandSucceded = false;
        log.info("removeSdsDevice" + "(" +
                ":clusterId = [" + clusterId + "], deviceId = [" + deviceId + "], deleteDevice = [" + deleteDevice +
                "], vCenterUser = [" + vCenterUser + "], vCenterPassword = [*****], vCenterName = [" + vCenterName + "]" +
                ")");
        Long mdmId = Long.parseLong(clusterId);
        Long sdsDeviceId = Long.parseLong(deviceId);
        try {
            //get the sds id and the path of the device for removal
            Long sdsId = mdmService.getSdsIdByDeviceId(mdmId, sdsDeviceId);
            String devPath = mdmService.getDeviceCurrentPathById(mdmId, sdsDeviceId);

            log.info("Removing sds device " + deviceId);
            //send the command to mdm to remove the device
            mdmCmdService.removeSdsDevice(mdmId, sdsDeviceId);
            mdmCommandSucceded = true;
            log.info("Getting vmware data, checking if sds " + sdsId + " is on vmware ");
            // A null svm name on the cached Server marks an SDS that is not on a VM; in that case
            // only the MDM removal happens and the result is SUCCESS.
            Server server = serverDataAdapter.getObject(mdmId, sdsId);
            //check if sds is on vmware
            if (server.getSvmName() != null) {
                log.info("sds " + sdsId + " is on vmware ");
                String vCenter = server.getvCenterName();

                //get a vmware client
                VMwareClient client = installService.connectToVCenter(vCenter);
                //get sds mgmt ips
                List<String> svmIps = getSvmIp(client, server);
                SvmCredentials creds = persistenceService.getCredsForSvm(svmIps);

                // With no stored credentials the method returns
                // CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS, even though the MDM removal has already
                // been sent.
                if (creds == null) {
                    result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS);
                    return result;
                }
                //get the device bus/slot via ssh
                log.info("Getting Dev bus/slot via ssh for device " + devPath);

                // Asks the SVM over SSH which controller bus and slot the device path sits on. The
                // pair is compared below with each virtual disk's controller and unit.
                AbstractMap.SimpleEntry<Integer, Integer> devBusSlot = sshService.
                        getDevBusSlot(svmIps.get(0), creds.getUsername(), creds.getDecryptedPassword(), devPath);
                log.info("Found dev/bus slot: " + devBusSlot);

                log.info("Getting disks for vm " + svmIps.get(0) + " to match uuid to dev/bus slot");
                // The loop has no break, so if several disks share the bus/slot, the last one
                // listed provides diskObjectId.
                List<VMVirtualDisk> vmDisks = vmwareService.getVirtualMachineDisks(client, svmIps.get(0));
                String diskObjectId = null;
                //match the bus/slot to find the disk object id of the device
                for (VMVirtualDisk vmDisk : vmDisks) {
                    if (new AbstractMap.SimpleEntry<>(vmDisk.getController(), vmDisk.getUnit()).equals(devBusSlot)) {
                        log.info("disk " + vmDisk.getDiskObjectId() + "(" + vmDisk.getFileName() + ") matched the bus/slot");
                        diskObjectId = vmDisk.getDiskObjectId();
                    }
                }
                // The persisted record lets checkForDeviceRemovalsPending find and reschedule this
                // deletion later. If the SSH credential check that follows throws, the catch
                // returns its code and no timer starts for this call, but the record stays
                // written.
                if (diskObjectId != null) {
                    //delete the device from vmware host only after it has been removed from sds
                    persistenceService.setWaitingForDeviceRemoval(userSessionService.getUserSession().userName, mdmId,
                            diskObjectId, sdsId, sdsDeviceId, deleteDevice);
                    // verify the ssh credentials before scheduling the removal
                    sshService.checkCredentials(svmIps.get(0), creds.getUsername(), creds.getDecryptedPassword());
                    // Unlike the rescheduling path, this call passes the vCenter credentials and
                    // the user session, so the timer can open a fresh client by URL when the
                    // removal finishes.
                    asyncDeleteDeviceFromVmwareWhenFinishedRemoval(mdmId, sdsDeviceId, diskObjectId, sdsId, server,
                            client, deleteDevice, vCenterName, vCenterUser, vCenterPassword,
                            userSessionService.getUserSession());
                } else {
                    // Without a matching disk, nothing is recorded or scheduled. The device stays
                    // attached to the VM, while the MDM removal stands.
                    log.warn("Couldn't find device to remove. will not remove from vmware..");
                }
            } else {
                log.info("sds " + sdsId + " is not on vmware");
            }
        } catch (PluginServiceException e) {
            // Covers PluginServiceException errors from the MDM lookups and removal, from the
            // vCenter connection, from credential lookup and from the SSH calls; the exception's
            // own error code is returned.
            result.setErrorCode(e.getErrorCode());
            result.setEventData(mdmCommandSucceded);
            log.error("Error in remove sds device: ", e);
        } catch (RemoteException e) {
            // RemoteException comes from the vCenter queries in getSvmIp and
            // getVirtualMachineDisks and maps to VMWARE_CANNOT_RETRIEVE_VM_INFO.
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO);
            result.setEventData(mdmCommandSucceded);
            log.error("Error in remove sds device", e);
        }
        return result;
    }

    /**
     * Polls every 5 s, after a first 5 s delay, on a new Timer thread until the MDM reports the
     * device finished removal, then deletes the disk from the SVM in vSphere. The timer is
     * cancelled once removal is finished or when the MDM check throws PluginServiceException.
     * getDiskObjectId holds the vSphere disk object id, not an MDM id.
     */
    private void asyncDeleteDeviceFromVmwareWhenFinishedRemoval(final Long mdmId,
                                                                final Long sdsDeviceId,
                                                                final String getDiskObjectId,
                                                                final Long sdsId,
                                                                final Server server,
                                                                final VMwareClient client,
                                                                final boolean deleteDevice,
                                                                final String vCenterName,
                                                                final String vCenterUser,
                                                                final String vCenterPassword,
                                                                final UserSession userSession) {
        // Milliseconds: the first check runs 5000 ms after scheduling, then every 5000 ms until
        // the timer is cancelled.
        long INTERVAL = 5000l;
        long DELAY = 5000l;
        // Each call creates its own Timer, and so its own background thread; cancel() in run is
        // what ends it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    log.debug("Checking if device " + getDiskObjectId + " is removed from mdm...");
                    // Each tick asks the MDM whether the device is done. Until it is, the tick
                    // only logs, and polling continues.
                    if (mdmService.isDeviceFinishedRemoval(mdmId, sdsDeviceId, sdsId)) {

                        log.info("Removing device " + getDiskObjectId + " from vmware..." +
                                "; delete dev from disk? " + deleteDevice);
                        // Starts from the client passed in. When vCenter credentials were given,
                        // the code tries to replace it with a fresh login to the URL found in the
                        // user session. A missing URL, a malformed URL or a failed login each
                        // keeps the original client.
                        VMwareClient newClient = client;
                        String vCenterUrl = null;
                        if (vCenterUser != null) {
                            try {
                                vCenterUrl = getVcenterUrl(vCenterName, userSession);
                                if (vCenterUrl == null) {
                                    log.error("vCenter url not found - falling back to cookie");
                                    newClient = client;
                                } else {
                                    newClient = vmwareService.
                                            connect(vCenterUrl, vCenterUser, vCenterPassword);
                                }
                            } catch (MalformedURLException mue) {
                                log.error("url " + vCenterUrl + " is malformed - falling back to cookie", mue);
                                newClient = client;
                            } catch (RemoteException e) {
                                log.error("couldn't connect to vCenter with credentials, falling back to cookie", e);
                                newClient = client;
                            }
                        }
                        try {
                            // Finds the disk's file name by its object id, on the VM found through
                            // the SDS IPs, using whichever client was chosen above.
                            String devFileName = getDevFileName(newClient,
                                    getSvmIp(newClient, server).get(0), getDiskObjectId);
                            // Only disks whose file name contains ScaleIO-RDM- or ScaleIO-VMDK-
                            // are detached or deleted. Any other name, including null when the
                            // disk is no longer on the VM, is left alone.
                            if (devFileName != null && (devFileName.contains("ScaleIO-RDM-") ||
                                    devFileName.contains("ScaleIO-VMDK-"))) {
                                removeDeviceFromVmware(devFileName, getDiskObjectId, server, newClient, deleteDevice);
                            } else {
                                log.warn("device name " + devFileName + " " +
                                        "doesn't contain vmdk or rdm prefix. will not delete it.");
                            }
                            // Clears the persisted record whether the disk was removed or skipped
                            // by the name check. removeDeviceFromVmware logs its own failures
                            // instead of throwing, so those also end here.
                            persistenceService.stopWaitingForDeviceRemoval(mdmId, getDiskObjectId, sdsId, sdsDeviceId);
                        } catch (RemoteException re) {
                            // On RemoteException the record is not cleared, yet the timer below is
                            // still cancelled. The record then waits for the next
                            // checkForDeviceRemovalsPending run.
                            log.error("couldn't connect to vCenter for device removal", re);
                        }
                        //cancel the timer since device is finished removal here
                        timer.cancel();
                    } else {
                        log.debug("device " + getDiskObjectId + " still present in mdm...");
                    }
                } catch (PluginServiceException e) {
                    log.error("Could not delete device " + getDiskObjectId + " from vmware", e);
                    //cancel the timer since the removal failed
                    timer.cancel();
                }
            }
        }, DELAY, INTERVAL);
    }

    /**
     * Returns the service URL of the first server in the session whose name equals vCenterName,
     * ignoring case. It returns null when there is no session or no name matches.
     */
    private String getVcenterUrl(String vCenterName, UserSession userSession) {
        if (userSession == null) {
            log.warn("session=null");
            return null;
        }
        String url = null;
        ServerInfo[] serversInfo = userSession.serversInfo;
        for (ServerInfo serverInfo : serversInfo) {
            if (vCenterName.equalsIgnoreCase(serverInfo.name)) {
                url = serverInfo.serviceUrl;
                log.info("found url " + url);
                break;
            }
        }
        if (url == null) {
            log.error("couldn't find vCenter url for " + vCenterName);
        }
        log.info("found vCenter url= " + url);
        return url;
    }

    /**
     * Reads the VM's disks and returns the file name of the disk whose object id equals
     * getDiskObjectId, or null if none matches.
     */
    private String getDevFileName(VMwareClient client, String svmIp, String getDiskObjectId)
            throws PluginServiceException, RemoteException {
        List<VMVirtualDisk> vmDisks = vmwareService.getVirtualMachineDisks(client, svmIp);
        for (VMVirtualDisk vmDisk : vmDisks) {
            if (getDiskObjectId.equals(vmDisk.getDiskObjectId())) {
                return vmDisk.getFileName();
            }
        }
        return null;
    }

    /**
     * Tries the SDS IPs in order and returns the full IP list of the first VM that vCenter finds
     * for one of them. It returns null when none resolves. A RemoteException on any IP ends the
     * search and propagates to the caller.
     */
    private List<String> getSvmIp(VMwareClient client, Server server) throws RemoteException {
        log.info("getSvmIp" + "(" +
                ":client = [" + client + "], server = [" + server + "]" + ")");
        String svmIp;
        VM vm;
        for (String ip : server.getIps()) {
            svmIp = ip;
            vm = vmwareService.getVirtualMachineInfo(client, svmIp);
            if (vm != null) {
                log.info("returning ips: " + vm.getIp());
                return vm.getIp();
            }
        }
        log.warn("couldn't find vm with specified ip addresses");
        return null;
    }

    /**
     * Detaches the disk from the SVM, deleting its backing file when deleteDevice is true, then
     * removes the datastore that held it if that datastore is now empty. Every exception is caught
     * and logged, so the caller always goes on to clear the persisted record.
     */
    private void removeDeviceFromVmware(String devFileName, String getDiskObjectId,
                                        Server server, VMwareClient client, boolean deleteDevice) {
        log.info("removeDeviceFromVmware" + "(" +
                ":devFileName = [" + devFileName + "], getDiskObjectId = [" + getDiskObjectId + "], " +
                "server = [" + server + "], client = [" + client + "], deleteDevice = [" + deleteDevice + "]" + ")");
        try {
            String hostName = server.getEsxName();
            List<String> svmIps = getSvmIp(client, server);

            // A null list means no SDS IP resolved to a VM; the disk is left in place.
            if (svmIps == null) {
                log.error("Could not find valid ip address for vm " + server.getName() +
                        ", not removing device " + getDiskObjectId);
                return;
            }

            VM vm = vmwareService.getVirtualMachineInfo(client, svmIps.get(0));
            List<String> oneHostList = new LinkedList<>();
            oneHostList.add(hostName);
            // Host data is requested for just the SVM's ESX host, so element 0 of the result is
            // that host.
            ESX esx = (ESX) vmwareService.getHostsData(client, oneHostList, 1, true, true).get(0);
            List<DataStore> datastores = esx.getDatastores();
            // The datastore is found from the file name before the disk is removed, so the
            // emptiness check after removal knows which datastore to look at.
            DataStore dataStoreOfDev = findDataStoreWithDevFileName(datastores, devFileName);
            if (dataStoreOfDev != null) {
                log.info("datastore of device " + getDiskObjectId + " is " + dataStoreOfDev.getName());
            }

            // removeDevices takes lists of disk ids and delete flags; this call wraps the single
            // disk and its flag in one-element lists.
            List<String> diskObjectIdWrapper = new LinkedList<>();
            diskObjectIdWrapper.add(getDiskObjectId);
            List<Boolean> deleteDevWrapper = new LinkedList<>();
            deleteDevWrapper.add(deleteDevice);

            log.info("removing device " + getDiskObjectId);
            vmwareService.removeDevices(client, vm.getId(), diskObjectIdWrapper, deleteDevWrapper);
            log.info("Successfully removed device " + getDiskObjectId);

            if (dataStoreOfDev != null) {
                // Only a datastore left empty after the removal is deleted. A failed delete is
                // logged and does not affect the device removal already done.
                if (vmwareService.isDatastoreEmpty(client, hostName, dataStoreOfDev.getName())) {
                    log.info("datastore " + dataStoreOfDev.getName() + " is empty, deleting it.");
                    try {
                        vmwareService.removeDatastore(client, hostName, dataStoreOfDev.getName());
                        log.info("datastore " + dataStoreOfDev.getName() + " deleted.");
                    } catch (Exception e1) {
                        log.error("Couldn't remove dataStore " + dataStoreOfDev.getName(), e1);
                    }
                } else {
                    log.info("datastore " + dataStoreOfDev.getName() + " isn't empty, will not delete it.");
                }
            } else {
                log.warn("Couldn't find datastore to remove for device " + devFileName);
            }
        } catch (Exception e) {
            log.error("Couldn't remove vmware device " + devFileName, e);
        }
    }

    /**
     * A disk file name such as "[ds1] folder/disk.vmdk" gives the datastore name between the
     * leading bracket and the first "]", here "ds1". It returns the first datastore with that
     * exact name, or null when the name has no "]" or nothing matches.
     */
    private DataStore findDataStoreWithDevFileName(List<DataStore> datastores, String devFileName) {
        log.info("findDataStoreWithDevFileName" + "(" +
                ":datastores = [" + datastores + "], devFileName = [" + devFileName + "]" + ")");
        for (DataStore dataStore : datastores) {
            if (devFileName.contains("]") && dataStore.getName().
                    equals(devFileName.substring(1, devFileName.indexOf("]")))) {
                log.info("found datastore " + dataStore.getName());
                return dataStore;
            }
        }
        log.info("couldn't find datastore with dev file name " + devFileName);
        return null;
    }

    /**
     * Returns the first VM IP that accepts a TCP connection on port 22, checking the VMs found
     * through each SDS IP in turn. svmId is an out parameter: each VM found appends its id to it.
     * The method returns null when vCenter cannot be reached, when any SDS IP has no VM, or when
     * no IP is reachable.
     */
    private String getMgmtIpForSds(List<String> ipsFromSds, final String vCenterName, StringBuilder svmId) {
        log.info("getMgmtIpForSds" + "(" +
                ":ipsFromSds = [" + ipsFromSds + "], " + "vCenterName = [" + vCenterName + "], " +
                "svmId = [" + svmId + "]" + ")");
        String mgmtIp = null;
        VMwareClient client = null;
        try {
            client = installService.connectToVCenter(vCenterName);
        } catch (PluginServiceException e) {
            log.error("failed to get vmware client for vCenter " + vCenterName);
            return mgmtIp;
        }

        for (String sdsIp : ipsFromSds) {
            VM vm;
            try {
                vm = vmwareService.getVirtualMachineInfo(client, sdsIp);
                // A missing VM for any one SDS IP ends the whole search with null; the remaining
                // SDS IPs are not tried.
                if (vm == null) {
                    log.error("failed to get vm " + sdsIp);
                    return null;
                }
                svmId.append(vm.getId());
                List<String> vmIps = vm.getIp();
                log.debug("Vcenter returned the following ips for sds " + sdsIp + ": " + vmIps);
                for (String vmIp : vmIps) {
                    if (isIpReachable(vmIp)) {
                        log.debug("Found reachable ip: " + vmIp);
                        return vmIp;
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException for one SDS IP is logged, and the loop moves on to the next
                // one.
                log.error("failed to get vm " + sdsIp, e);
            }
        }
        return mgmtIp;
    }

    /**
     * Opens a TCP socket to port 22 with a 5000 ms connect timeout; success means something is
     * listening for SSH there. If closing the socket throws, the result is false even after a
     * successful connect.
     */
    public boolean isIpReachable(final String ip) {
        log.info("isIpReachable" + "(" +
                ":ip = [" + ip + "]" + ")");
        boolean isReachable = false;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, 22), 5000);
            log.info("ip " + ip + " is reachable");
            isReachable = true;
        } catch(IOException e) {
            // not reachable, isReachable stays false
        }
        try {
            socket.close();
        } catch (IOException e) {
            log.warn("ip " + ip + " is not reachable", e);
            return false;
        }
        return isReachable;
    }

    /**
     * Builds an ObjectForAddSdsDevice for the SDS's VM. It holds the reachable management IP, up
     * to two data IPs, creation flags from persistence, the storage pool names, and the host's
     * disks other than EMC/SCALEIO ones. Each step that fails returns its own error code, with no
     * event data.
     */
    @Override
    public CommandResult getDevicesForAdding(final String clusterId, final String serverId) {
        log.info("getDevicesForAdding" + "(" +
                ":clusterId = [" + clusterId + "], serverId = [" + serverId + "]" + ")");
        CommandResult result = new CommandResult(SUCCESS);

        ObjectForAddSdsDevice retObj = new ObjectForAddSdsDevice();
        Long mdmId = Long.parseLong(clusterId);
        Long sdsId = Long.parseLong(serverId);
        Server sds = serverDataAdapter.getObject(mdmId, sdsId);
        if (sds == null) {
            log.error("sds " + serverId + ": VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER");
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
            return result;
        }
        // Only an SDS that runs in a vSphere VM can receive devices this way; a null svm name
        // means it does not.
        if (sds.getSvmName() == null) {
            log.error("sds " + serverId + ": SDS_CANNOT_BE_FOUND_IN_VMWARE");
            result.setErrorCode(ErrorCode.SDS_CANNOT_BE_FOUND_IN_VMWARE);
            return result;
        }
        log.info("found sds " + sds);
        List<String> wrapper = new ArrayList<>();
        wrapper.add(sds.getEsxName());
        retObj.setvCenterName(sds.getvCenterName());

        log.debug("Trying to retrieve mgmt ip for sds " + sds.getName() +
                " (ips returned from ScaleIO: )" + sds.getIps());
        StringBuilder vmId = new StringBuilder();
        // vmId collects the VM id through the StringBuilder out parameter and is passed to
        // getDevicesForHosts below.
        String mgmtIp = getMgmtIpForSds(sds.getIps(), sds.getvCenterName(), vmId);

        if (mgmtIp == null) {
            log.error("Was unable to detect reachable (mgmt) ip for sds " + sds.getName());
            result.setErrorCode(ErrorCode.CANNOT_OBTAIN_MGMT_IP_FOR_SDS);
            return result;
        }
        retObj.setSvmIp(mgmtIp);
        // The first SDS IP becomes the data IP; a second one, if present, becomes the second data
        // IP.
        retObj.setSvmDataIp(sds.getIps().get(0));
        if (sds.getIps().size() > 1) {
            retObj.setSvmDataIp2(sds.getIps().get(1));
        }
        retObj.setAllowCreateVmdk(persistenceService.isAllowVmdkCreation());
        retObj.setAllowRdmCreationOnNonScsi(persistenceService.getServerConfig().isAllowRdmOnNonParallelCtrls());
        retObj.setHostname(sds.getEsxName());

        // Asks the install wizard service for devices on the one ESX host that runs the SVM.
        CommandResult devicesResult = installService.getDevicesForHosts(sds.getvCenterName(), wrapper, vmId.toString());
        if (devicesResult.getErrorCode() != SUCCESS) {
            log.error("Was unable to retrieve host devices for " + sds.getEsxName());
            result.setErrorCode(devicesResult.getErrorCode());
            return result;
        }
        // Any event data other than a List is treated as INTERNAL_ERROR. Since one host was
        // requested, element 0 is that host's view.
        if (devicesResult.getEventData() != null && devicesResult.getEventData() instanceof List) {
            EsxForView esx = ((List<EsxForView>) devicesResult.getEventData()).get(0);
            List<DeviceObjPrxy> devicesToReturn = new ArrayList<>();
            for (DeviceForView dev : esx.getDevices()) {
                log.info("checking dev " + dev);
                if (dev.getVendor().equals(EMC) && dev.getModel().equals(SCALEIO)) {
                    log.info("skipping dev " + dev.getName() + " (ScaleIO device)");
                    continue;
                }
                DeviceObjPrxy newDev = new DeviceObjPrxy();
                newDev.addToScaleIO = false;
                newDev.containsEsxiOs = dev.isContainsEsxiOs();
                newDev.createVmdk = false;
                newDev.deviceName = dev.getName();
                newDev.freeCapacity = dev.getCapacity();
                newDev.isSSD = dev.isSSD();
                newDev.model = dev.getModel();
                newDev.vendor = dev.getVendor();
                newDev.esxName = sds.getEsxName();
                newDev.hasDataStore = dev.isHasDatastore();
                newDev.partitionFormat = dev.getPartitionFormat();
                // Converts the expected VMDK size with GB_VAL, e.g. an expected size of 2147483648
                // gives 2.
                newDev.vmdkSizeInGb = Math.round(dev.getExpectedVmdkSize() / GB_VAL);
                newDev.scsiDevice = dev.getScsiDevice();

                devicesToReturn.add(newDev);
            }
            retObj.setDevices(devicesToReturn);
            try {
                // Failing to read the storage pools fails the whole call with that error code,
                // even though the device list is already built.
                retObj.setStoragePools(mdmService.getStoragePoolNamesByServerId(mdmId, sdsId));
            } catch (PluginServiceException e) {
                log.error("failed to get storage pools for sds " + sdsId, e);
                result.setErrorCode(e.getErrorCode());
                return result;
            }
            result.setEventData(retObj);
            return result;
        } else {
            log.error("devicesResult.getEventData()=" + devicesResult.getEventData() + ", unknown error");
            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
            return result;
        }
    }

    /**
     * Verifies the credentials already stored for this IP by opening an SSH session. It returns
     * CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS when none are stored, and the exception's code when the
     * check fails.
     */
    @Override
    public CommandResult checkCredentials(final String ip) {
        log.info("checkCredentials" + "(" +
                ":ip = [" + ip + "]" + ")");
        CommandResult result = new CommandResult(SUCCESS);
        try {
            SvmCredentials creds = persistenceService.getCredsForSvm(ip);
            if (creds == null) {
                log.error("couldn't get credentials for ip " + ip);
                result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS);
                return result;
            }
            sshService.checkCredentials(ip, creds.getUsername(), creds.getDecryptedPassword());
        } catch (PluginServiceException e) {
            log.error("check credentials for " + ip + " failed.", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    /**
     * Tries the given credentials against each IP in order and saves them for the first IP that
     * accepts them, returning that IP as event data. It returns SSH_AUTHENTICATION_FAILURE when no
     * IP accepts them, and also when the list is empty.
     */
    @Override
    public CommandResult checkCredentialsManyIps(final List<String> ips, final String username, final String password) {
        log.info("checkCredentialsManyIps(:ips = [" + ips + "], username = [" + username + "], password =[*****]");
        CommandResult result = new CommandResult(SUCCESS);
        boolean foundGoodIp = false;
        for (String ip : ips) {
            try {
                log.info("trying to connect to ip " + ip + " with given credentials");
                sshService.checkCredentials(ip, username, password, 0);
                log.info("success connecting to " + ip + ". updating credentials in file");
                // foundGoodIp is set before saving, so that a PluginServiceException thrown by
                // addOrUpdateCredsForSvm reaches the catch with the flag true.
                foundGoodIp = true;
                persistenceService.addOrUpdateCredsForSvm(new SvmCredentials(ip, username, password));
                result.setEventData(ip);
                break;
            } catch (PluginServiceException e) {
                // With the flag already set, the exception came from saving and not from SSH. The
                // result becomes CANNOT_STORE_CREDENTIALS and the loop stops.
                if (foundGoodIp) {
                    log.error("failed to save credentials for ip " + ip);
                    result.setErrorCode(CANNOT_STORE_CREDENTIALS);
                    break;
                } else {
                    log.warn("failed to connect to ip " + ip + " with stored credentials");
                }
            }
        }
        if (!foundGoodIp) {
            log.error("Couldn't connect to any of the ips: " + ips);
            result.setErrorCode(ErrorCode.SSH_AUTHENTICATION_FAILURE);
        }
        return result;
    }

    /**
     * Stores the credentials only after the SSH check succeeds; a failed check stores nothing and
     * returns the exception's error code.
     */
    @Override
    public CommandResult checkCredentials(final String ip,
                                          final String username,
                                          final String password) {
        CommandResult result = new CommandResult(SUCCESS);
        try {
            sshService.checkCredentials(ip, username, password);
            persistenceService.addOrUpdateCredsForSvm(new SvmCredentials(ip, username, password));
        } catch (PluginServiceException e) {
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    /**
     * Returns as event data the IPs of the VM that hosts the device's SDS. When vCenter finds no
     * VM, or a lookup throws RemoteException, it falls back to the SDS's own IPs.
     * CANNOT_FIND_DEVICE and CANNOT_FIND_SDS mark failed MDM lookups.
     */
    @Override
    public CommandResult getSdsIp(final String mdmId, final String deviceId) {
        log.info("getSdsIp" + "(" +
                ":mdmId = [" + mdmId + "], deviceId = [" + deviceId + "]" + ")");
        CommandResult result = new CommandResult(SUCCESS);
        try {
            Long clusterId = Long.parseLong(mdmId);
            Long devId = Long.parseLong(deviceId);
            SdsDevice sdsDeviceById = mdmService.getSdsDeviceById(clusterId, devId);
            if (sdsDeviceById != null) {
                log.info("found device");
                Long sdsId = sdsDeviceById.getServerId();
                log.info("getting sds");
                Server sds = mdmService.getSdsById(clusterId, sdsId);
                // The SDS comes straight from the MDM, not from the cached adapter; fillVMwareData
                // is called on it before its vCenter name is read below.
                BaseDataAdapter.fillVMwareData(Arrays.asList(sds), userSessionService.getUserSession(), vmwareService);
                if (sds != null) {
                    log.info("found sds. ips: " + sds.getIps());
                    List<String> ips = sds.getIps();

                    boolean foundVm = false;
                    for (String ip : ips) {
                        // The connection is opened again for every IP tried. A
                        // PluginServiceException from it skips the fallback and goes to the outer
                        // catch.
                        VMwareClient client = installService.connectToVCenter(sds.getvCenterName());
                        try {
                            VM vm = vmwareService.
                                    getVirtualMachineInfo(client, ip);
                            if (vm != null) {
                                foundVm = true;
                                result.setEventData(vm.getIp());
                                log.info("found vm under ip " + ip + ", returning list of ips: " + vm.getIp());
                                break;
                            }
                        } catch (RemoteException e) {
                            // A RemoteException stops the search at once and returns the SDS IPs,
                            // without trying the remaining IPs.
                            log.warn("Failed to get vm info for ip " + ip + ", will fall back to sds ips only", e);
                            result.setEventData(ips);
                            break;
                        }
                    }
                    if (!foundVm) {
                        log.warn("couldn't find a vm for ips " + ips + ", falling back to sds ips only");
                        result.setEventData(ips);
                    }
                } else {
                    log.warn("couldn't find sds");
                    result.setErrorCode(CANNOT_FIND_SDS);
                }
            } else {
                log.warn("couldn't find device");
                result.setErrorCode(CANNOT_FIND_DEVICE);
            }
        } catch (PluginServiceException e) {
            log.error("couldn't find sds ips", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    /**
     * Adds the chosen devices to the SDS in the calling thread. It resolves vCenter, host and VM
     * data, resizes SVM memory for the new capacity, picks a datastore, builds the datastore,
     * VMDK, RDM and add-device tasks, and runs them through the install wizard's SDSDeployer. Any
     * failed task changes the result to CANNOT_ADD_ALL_THE_DEVICES_TO_SCALEIO with the failures as
     * event data.
     */
    @Override
    public CommandResult addDevicesToScaleIO(final String clusterId,
                                             final String serverId,
                                             final List<DeviceObjPrxy> devices,
                                             final String vCenterName,
                                             final String hostName,
                                             final String svmIp,
                                             final String svmDataIp,
                                             final String svmDataIp2,
                                             final String vCenterUsername,
                                             final String vCenterPassword) {
        log.info("addDevicesToScaleIO" + "(" +
                ":clusterId = [" + clusterId + "], serverId = [" + serverId + "], " +
                "devices = [" + devices + "], vCenterName = [" + vCenterName + "], hostName = [" + hostName + "]," +
                " svmIp = [" + svmIp + "], svmDataIp = [" + svmDataIp + "], svmDataIp2 = [" + svmDataIp2 + "], " +
                "vCenterUsername = [" + vCenterUsername + "], vCenterPassword = [****]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);

        List<CreateDSTask> dsTasks = new ArrayList<>();
        List<CreateVmdkTask> vmdkTasks = new ArrayList<>();
        List<CreateRdmTask> rdmTasks = new ArrayList<>();
        List<AddExistingVmdkTask> existingVmdkTasks = new ArrayList<>();
        List<AddSdsDeviceTask> addSdsDeviceTasks = new ArrayList<>();
        List<String> hostNames = new ArrayList<>();
        hostNames.add(hostName);

        String vmId = null;
        VMwareClient client;
        Map<String, ESX> hostsMap;
        try {
            client = installService.connectToVCenter(vCenterName);
            // hostsMap is keyed by host name; it is read below with hostName, and a missing entry
            // returns INTERNAL_ERROR.
            hostsMap = installService.createHostsMap(client, hostNames);
            try {
                // The VM is found by its management IP; its id goes into the deployment task.
                vmId = vmwareService.getVirtualMachineInfo(client, svmIp).getId();
            } catch (RemoteException e) {
                log.error("failed to get vm " + vmId, e);
                result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO);
                return result;
            }

        } catch (PluginServiceException e) {
            log.error("failed to retrieve vmware information.", e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        Map<String, VmDeploymentTask> vmDeploymentTasksMap = new HashMap<>();
        VmDeploymentTask wrapperTask = new VmDeploymentTask();
        wrapperTask.setMgmtIp(svmIp);
        wrapperTask.setDataIp(svmDataIp);
        wrapperTask.setDataIp2(svmDataIp2);
        wrapperTask.setVmId(vmId);
        try {
            // The new memory size counts the devices already in the MDM plus those flagged
            // addToScaleIO; see calcNewMemory.
            wrapperTask.setMemorySizeInMb(calcNewMemory(clusterId, serverId, devices));
        } catch (PluginServiceException e) {
            log.error(String.format("Exception during memory calculation %s", e.getErrorCode()), e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }


        ESX ourHost = hostsMap.get(hostName);
        if (ourHost == null) {
            log.error("Could not get host data for " + hostName);
            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
            return result;
        }

        log.debug(String.format("Get available datastores for host %s with 1 GB free capacity", ourHost.getName()));
        // The first datastore returned with at least GB_VAL of free space is used for the VM task;
        // with none, the call fails before any task is built.
        List<String> availableDatastores =
                installService.getAvailableDatastores(GB_VAL, ourHost.getDatastores());

        if (availableDatastores != null && !availableDatastores.isEmpty()) {
            log.debug(String.format("Found datastore: %s", availableDatastores.get(0)));
            wrapperTask.setDsName(availableDatastores.get(0));
            wrapperTask.setHostname(hostName);
        } else {
            log.error("Could not find datastore with sufficient space");
            result.setErrorCode(ErrorCode.NO_DATASTORE_WITH_SUFFICIENT_SPACE);
            return result;
        }

        // The map holds this one host's VM task, keyed by host name, for createDevicesTasks.
        vmDeploymentTasksMap.put(hostName, wrapperTask);

        try {
            // Fills the five empty task lists above from the chosen devices and the host data;
            // every later step works on these lists.
            installService.createDevicesTasks(dsTasks, rdmTasks, vmdkTasks,
                    existingVmdkTasks, addSdsDeviceTasks, hostsMap, devices,
                    false, null, null,
                    vmDeploymentTasksMap, false, client, null,
                    null, true);
        } catch (PluginServiceException e) {
            log.error("couldn't create device tasks", e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        Long mdmClusterId = Long.parseLong(clusterId);
        Long sdsId = Long.parseLong(serverId);

        String pdName;
        try {
            ProtectionDomainObj pd = mdmService.getProtectionDomainForServer(mdmClusterId, sdsId);
            pdName = pd.getName();
        } catch (PluginServiceException e) {
            log.error("couldn't get protection domain for sds " + sdsId, e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }
        log.info("got pd " + pdName + " for sds " + sdsId);
        // Every add-device task is given the protection domain of the target SDS.
        for (AddSdsDeviceTask task : addSdsDeviceTasks) {
            task.setPdName(pdName);
        }
        SvmCredentials creds;
        try {
            creds = persistenceService.getCredsForSvm(svmIp);
        } catch (PluginServiceException e) {
            log.error("couldn't find credentials for " + svmIp, e);
            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
            return result;
        }
        if (creds == null) {
            log.error("no credentials for " + svmIp);
            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
            return result;
        }

        //Important! If there is a need to change this DeviceTasksMngr to one from persistence,
        // remove it from the map when done running
        DeviceTasksMngr deviceTasksMngr =
                new DevicesTasksMngeImpl(dsTasks, vmdkTasks, rdmTasks, existingVmdkTasks,
                addSdsDeviceTasks, vmwareService);

        boolean started;
        // The check and the registration happen inside one hold of the lock, so two concurrent
        // calls for the same cluster and SDS cannot both start. isAddSdsDeviceCmdRunning locks the
        // same monitor again, which Java allows for the thread already holding it.
        synchronized (runningCmdsLock) {
            started = !isAddSdsDeviceCmdRunning(mdmClusterId, sdsId);
            if (started) {
                runningCmds.add(new RunningAddSdsDevicesCmd(mdmClusterId, sdsId,
                        (DevicesTasksMngeImpl)deviceTasksMngr));
            }
        }
        if (started) {
            try {
                GeneralConfig generalConfig = new GeneralConfig();
                generalConfig.setvCenterName(vCenterName);
                generalConfig.setDecryptedOsPassword(creds.getDecryptedPassword());
                generalConfig.setOsUser(creds.getUsername());
                generalConfig.setClusterId(clusterId);
                InstallWizardServiceImpl.Installer
                        installer = ((InstallWizardServiceImpl) installService).new Installer(
                        generalConfig, false,
                        vCenterUsername, vCenterPassword, deviceTasksMngr);
                InstallWizardServiceImpl.Installer.SDSDeployer
                        sdsDeployer = installer.new SDSDeployer(wrapperTask);
                sdsDeployer.setIsInstallProcess(false);
                log.info("updating sds memory");
                // Memory is resized before any device is configured; a failed resize returns its
                // result with no devices configured.
                result = sdsDeployer.updateMemory();
                if (result.getErrorCode() != ErrorCode.SUCCESS) {
                    log.info("failed to update sds memory, got result " + result.getErrorCode());
                    return result;
                }
                log.info("successfully updated sds memory, configuring devices...");
                // configureDevices runs the device tasks; their outcomes are read afterwards from
                // the tasks manager.
                result = sdsDeployer.configureDevices();
            } catch (Exception e) {
                log.error("failed to configure devices", e);
                result.setErrorCode(ErrorCode.INTERNAL_ERROR);
                return result;
            } finally {
                // The finally block clears the running entry on every exit from the try, including
                // the early return after a failed memory update and the catch's return. Without
                // it, that SDS would stay blocked from further adds.
                synchronized (runningCmdsLock) {
                    removeFromRunningCmds(mdmClusterId, sdsId);
                }
            }
            // Task failures replace the configureDevices result code. With no failed task, the
            // configureDevices result is returned unchanged.
            HostDeploymentStatus status = getFailedTasks((DevicesTasksMngeImpl)deviceTasksMngr);
            if (hasFailedTasks(status)) {
                log.warn("found failed tasks in devices tasks mngr");
                result.setErrorCode(ErrorCode.CANNOT_ADD_ALL_THE_DEVICES_TO_SCALEIO);
                result.setEventData(status);
            }
            return result;
        } else {
            // Another add for the same cluster and SDS holds the entry; nothing is started here.
            result.setErrorCode(ErrorCode.ADD_SDS_DEVICES_FOR_THIS_SDS_ALREADY_RUNNING);
            return result;
        }
    }

    /**
     * Returns the SVM memory size in MB. The KB total is the capacity limit of every device the
     * MDM already lists for the SDS, plus freeCapacity / 1024 for each new device flagged
     * addToScaleIO. That total is turned into whole GB and passed to calcMemoryForSvmInMb, and the
     * RM cache size / 1024 is added. E.g. 104857600 KB existing plus 104857600 KB new gives 200
     * GB; a cache size of 131072 adds 128.
     */
    private Long calcNewMemory(final String clusterId,
                               final String serverId,
                               final List<DeviceObjPrxy> devices) throws PluginServiceException {
        log.info("calcNewMemory" + "(" +
                ":clusterId = [" + clusterId + "], serverId = [" + serverId + "], " +
                "devices = [" + devices + "]" + ")");
        Server sds = mdmService.getSdsById(Long.parseLong(clusterId), Long.parseLong(serverId));
        log.info("sds=" + sds);
        MdmCluster mdmCluster = mdmService.getMdmClusterById(Long.parseLong(clusterId));
        List<ScaleIORole> roles = new LinkedList<>();
        roles.add(ScaleIORole.SDS);

        // check if sds also hosts an mdm or tiebreaker
        for (String sdsIp : sds.getIps()) {
            // If any SDS IP is in the primary, secondary or tiebreaker MDM lists, PRIMARY_MDM is
            // added once to the roles next to SDS; the break stops duplicates. A null list counts
            // as no match.
            if ((mdmCluster.getPrimaryMdmActorIps() != null && mdmCluster.getPrimaryMdmActorIps().contains(sdsIp))
                    || (mdmCluster.getSecondaryMdmActorIps() != null && mdmCluster.getSecondaryMdmActorIps().contains(sdsIp))
                    || mdmCluster.getTiebreakerMdmIps() != null && mdmCluster.getTiebreakerMdmIps().contains(sdsIp)) {
                roles.add(ScaleIORole.PRIMARY_MDM);
                break;
            }
        }

        long devicesSizeInKb = 0;
        log.info("getting devices of sds " + serverId);
        for (SdsDevice device : mdmService.getSdsDevicesByServerId(Long.parseLong(clusterId), Long.parseLong(serverId))) {
            log.info("found device " + device + " ( capacitylimit= " + device.getCapacityLimitInKb() + " kb");
            devicesSizeInKb += device.getCapacityLimitInKb();
        }

        for (DeviceObjPrxy device : devices) {
            if (device.addToScaleIO) {
                // Only devices the user flagged for adding count; freeCapacity / 1024 is added to
                // the KB total, e.g. 107374182400 adds 104857600.
                devicesSizeInKb += (device.freeCapacity.longValue() / 1024);
            }
        }

        Map<String, Long> sdsDevicesSize = new HashMap<>(1);
        // Integer division drops any part of a GB, e.g. 209715199 KB becomes 199.
        sdsDevicesSize.put(serverId, devicesSizeInKb / KB_IN_GB);

        // rmCacheSize is first narrowed to int and then divided by 1024 with integer division.
        return InstallWizardServiceImpl.calcMemoryForSvmInMb(serverId, roles, sdsDevicesSize)
                + sds.getRmCacheSize().intValue() / 1024;
    }

    /**
     * True when any of the five failed-task lists in the status has an entry.
     */
    private boolean hasFailedTasks(final HostDeploymentStatus status) {
        return !status.getCreateDSTasks().isEmpty() ||
                !status.getCreateVmdkTasks().isEmpty() ||
                !status.getCreateRdmTasks().isEmpty() ||
                !status.getAddVmdkTasks().isEmpty() ||
                !status.getAddSdsDeviceTasks().isEmpty();
    }

    /**
     * Copies only the tasks whose status is FAILED into a HostDeploymentStatus built with a null
     * argument. Null or empty task lists are skipped. For VMDK and RDM tasks, a null error code is
     * reported as ERROR.
     */
    private HostDeploymentStatus getFailedTasks(DevicesTasksMngeImpl mngr) {
        HostDeploymentStatus status = new HostDeploymentStatus(null);
        if (mngr.getDsTasks() != null && !mngr.getDsTasks().isEmpty()) {
            for (CreateDSTask task : mngr.getDsTasks()) {
                if (task.getStatus() == TaskStatus.FAILED) {
                    status.getCreateDSTasks().add(new CreateDsTaskForHost(
                            task.getDsName(), task.getStatus().toString(), task.getErrorCode().toString(),
                            task.getErrorDetails(), task.getDeviceId()
                    ));
                }
            }
        }
        if (mngr.getVmdkTasks() != null && !mngr.getVmdkTasks().isEmpty()) {
            for (CreateVmdkTask task : mngr.getVmdkTasks()) {
                if (task.getStatus() == TaskStatus.FAILED) {
                    status.getCreateVmdkTasks().add(new CreateVmdkTaskForHost(
                            task.getDsName(), task.getVmdkName(), task.getStatus().toString(),
                            task.getErrorCode() == null ? ErrorCode.ERROR.name() : task.getErrorCode().toString(),
                            task.getErrorDetails(), task.getDeviceId(), task.getDeviceDisplayName()
                    ));
                }
            }
        }
        if (mngr.getRdmTasks() != null && !mngr.getRdmTasks().isEmpty()) {
            for (CreateRdmTask task : mngr.getRdmTasks()) {
                if (task.getStatus() == TaskStatus.FAILED) {
                    status.getCreateRdmTasks().add(new CreateRdmTaskForHost(
                            task.getDsName(), task.getVmdkName(), task.getStatus().toString(),
                            task.getErrorCode() == null ? ErrorCode.ERROR.name() : task.getErrorCode().toString(),
                            task.getErrorDetails(), task.getDeviceId(), task.getDeviceDisplayName()
                    ));
                }
            }
        }
        // The add-existing-VMDK list is read through getAddExistingVmdkTasks called with null.
        if (mngr.getAddExistingVmdkTasks(null) != null && !mngr.getAddExistingVmdkTasks(null).isEmpty()) {
            for (AddExistingVmdkTask task : mngr.getAddExistingVmdkTasks(null)) {
                if (task.getStatus() == TaskStatus.FAILED) {
                    status.getAddVmdkTasks().add(new AddVmdkTaskForHost(
                            task.getDsName(), task.getVmdkName(), task.getStatus().toString(),
                            task.getErrorCode().toString(), task.getErrorDetails(), task.getDeviceId(),
                            task.getDeviceDisplayName()
                    ));
                }
            }
        }
        if (mngr.getAddSdsDeviceTasks() != null && !mngr.getAddSdsDeviceTasks().isEmpty()) {
            for (AddSdsDeviceTask task : mngr.getAddSdsDeviceTasks()) {
                if (task.getStatus() == TaskStatus.FAILED) {
                    status.getAddSdsDeviceTasks().add(new AddSdsDeviceTaskForHost(
                            task.getDeviceId(), task.getSpName(), task.getStatus().toString(),
                            task.getDeviceDisplayName(), task.getErrorCode().toString(),
                            task.getErrorDetails()
                    ));
                }
            }
        }
        return status;
    }

    /**
     * Removes the first entry whose cluster id and SDS id both match; nothing happens when there
     * is none. Both callers hold runningCmdsLock around the call.
     */
    private void removeFromRunningCmds(final Long clusterId,
                                       final Long sdsId) {
        log.info("removeFromRunningCmds" + "(" +
                ":clusterId = [" + clusterId + "], sdsId = [" + sdsId + "]" + ")");
        RunningAddSdsDevicesCmd objToRemove = null;
        for (RunningAddSdsDevicesCmd cmd : runningCmds) {
            if (cmd.getClusterId().equals(clusterId) && cmd.getSdsId().equals(sdsId)) {
                objToRemove = cmd;
                break;
            }
        }
        if (objToRemove != null) {
            runningCmds.remove(objToRemove);
        }
    }

    /**
     * Sends the clear-device-error command to the MDM; any failure returns the exception's error
     * code.
     */
    @Override
    public CommandResult clearDeviceError(final String clusterId,
                                          final String deviceId) {
        log.info("clearDeviceError" + "(" +
                ":clusterId = [" + clusterId + "], deviceId = [" + deviceId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long mdmId = Long.parseLong(clusterId);
        Long sdsDeviceId = Long.parseLong(deviceId);

        try {
            mdmCmdService.clearDeviceError(mdmId, sdsDeviceId);
            log.info("successfully cleared device errors for " + deviceId);
        } catch (PluginServiceException e) {
            log.error("failed to clear device errors for " + deviceId, e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    /**
     * Scans runningCmds under the lock for an entry whose cluster and SDS ids match, comparing the
     * Long values with equals.
     */
    private boolean isAddSdsDeviceCmdRunning(final Long mdmId,
                                             final Long sdsId) {
        log.info("isAddSdsDeviceCmdRunning" + "(" +
                ":mdmId = [" + mdmId + "], sdsId = [" + sdsId + "]" + ")");
        boolean retVal = false;
        synchronized(runningCmdsLock) {
            for (RunningAddSdsDevicesCmd runningCmd : runningCmds) {
                if (runningCmd.getClusterId().equals(mdmId) && runningCmd.getSdsId().equals(sdsId)) {
                    retVal = true;
                    break;
                }
            }
        }
        log.info("add sds device command is running ? " + retVal);
        return retVal;
    }

    /**
     * While an add is running for the SDS, returns its progress as AddSdsDevicesCmdStatus.
     * Otherwise it returns SUCCESS with no event data, which is how a finished or never-started
     * add looks to the caller.
     */
    @Override
    public CommandResult getAddSdsDevicesStatus(final String clusterId,
                                                final String serverId) {
        log.info("getAddSdsDevicesStatus" + "(" +
                ":clusterId = [" + clusterId + "], serverId = [" + serverId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long mdmId = Long.parseLong(clusterId);
        Long sdsId = Long.parseLong(serverId);
        RunningAddSdsDevicesCmd cmd = null;
        synchronized (runningCmdsLock) {
            for (RunningAddSdsDevicesCmd runningCmd : runningCmds) {
                if (runningCmd.getClusterId().equals(mdmId) && runningCmd.getSdsId().equals(sdsId)) {
                    cmd = runningCmd;
                    break;
                }
            }
        }
        // The entry is read under the lock, but its tasks manager is queried after the lock is
        // released, so the add may finish during this query.
        if (cmd != null) {
            Server server = serverDataAdapter.getObject(mdmId, sdsId);
            String vCenter = server.getvCenterName();
            log.info("server=" + server); log.info("vCenter=" + vCenter);

            AddSdsDevicesCmdStatus status;
            try {
                VMwareClient client = installService.connectToVCenter(vCenter);
                // Progress from vCenter needs a client. If connecting fails, the total and
                // completed task counts are used instead.
                status = new AddSdsDevicesCmdStatus(cmd.getDeviceTasksMngr().getPercentFinished(client));
            } catch (PluginServiceException e) {
                log.error("Failed to retrieve task status, falling back to completed/total tasks status", e);
                status = new AddSdsDevicesCmdStatus(cmd.getDeviceTasksMngr().getTotalTasks(),
                        cmd.getDeviceTasksMngr().getCompletedTasks());
            }

            result.setEventData(status);
        }
        return result;
    }

    /**
     * Event data is true when no add is running for the pair. The answer can change before the add
     * starts; addDevicesToScaleIO checks again under the lock.
     */
    @Override
    public CommandResult allowStartAddDevicesCmd(final String clsuterId,
                                                 final String sdsId) {
        log.info("allowStartAddDevicesCmd" + "(" +
                ":clsuterId = [" + clsuterId + "], sdsId = [" + sdsId + "]" + ")");
        CommandResult result = new CommandResult(SUCCESS);
        Long mdmId = Long.parseLong(clsuterId);
        Long serverId = Long.parseLong(sdsId);
        if (isAddSdsDeviceCmdRunning(mdmId, serverId)) {
            result.setEventData(false);
        } else {
            result.setEventData(true);
        }
        return result;
    }

    /**
     * Event data is a HasStoragePoolsResult whose hasSp is true when the MDM lists at least one
     * storage pool for the SDS; an MDM failure returns its error code and no event data.
     */
    @Override
    public CommandResult isSdsHasStoragePoolsToUse(final String clusterId,
                                                   final String sdsId) {
        log.info("isSdsHasStoragePoolsToUse(:clsuterId = [" + clusterId + "], sdsId = [" + sdsId + "]" + ")");
        CommandResult result = new CommandResult(SUCCESS);
        try {
            HasStoragePoolsResult resData = new HasStoragePoolsResult();
            resData.setClusterId(clusterId); resData.setSdsId(sdsId);
            resData.setHasSp(mdmService.getStoragePoolNamesByServerId(
                    Long.parseLong(clusterId), Long.parseLong(sdsId)).size() > 0);
            result.setEventData(resData);
        } catch (PluginServiceException e) {
            log.error("Error getting list of StoragePools for SDS", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }



    /**
     * Event data for isSdsHasStoragePoolsToUse, which echoes the ids it was given next to the
     * storage-pool flag.
     */
    public static class HasStoragePoolsResult{
        private String clusterId;
        private String sdsId;
        private Boolean hasSp;

        public String getClusterId() {
            return clusterId;
        }

        public void setClusterId(String clusterId) {
            this.clusterId = clusterId;
        }

        public String getSdsId() {
            return sdsId;
        }

        public void setSdsId(String sdsId) {
            this.sdsId = sdsId;
        }

        public Boolean getHasSp() {
            return hasSp;
        }

        public void setHasSp(Boolean hasSp) {
            this.hasSp = hasSp;
        }
    }
}
