package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkFile;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentStateForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.GeneralSettings;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.DeploymentProcessStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    public static enum LogLevel {INFO, DEBUG, ERROR}

    private final PersistenceService _persistenceService;
    private final IVMwareService _vmwareService;

    /**
     * The lock is static and shared by all instances, while the state it guards belongs to each
     * instance.
     */
    private static final Object deployStateLock = new Object();
    /**
     * The field is volatile, and every read-modify-write of it still goes through deployStateLock.
     */
    private volatile DeploymentState deploymentState = null;

    // Per management IP locks, created when a deployment is resumed
    Map<String, Object> annotationLocks;
    Map<String, Object> installationLocks;

    /**
     * Lists each writable single-extent datastore of the host as a device, sized either by free
     * space (less a reserve when vmdks exist) or by an existing ScaleIO vmdk. Devices already in
     * devs are not added twice.
     */
    private void addDevicesWithVmfs(ESX esx, List<DeviceForView> devs, VMwareClient client, String svmId, Set<String> devicesWithVmdkDiagPartition) {
        log.info(String.format("addDevicesWithVmfs(:esx = [%s], devs = [%s]," +
                        " client = [%s], svmId = [%s], devicesWithVmdkDiagPartition = [%s]" +
                        ")",
                esx, devs, client, svmId, devicesWithVmdkDiagPartition));

        // Go over the datastores of the host and collect the writable single-extent ones
        for (DataStore ds : esx.getDatastores()) {
            log(LogLevel.INFO, String.format("Start inspecting datastore %s for esx %s", ds.getName(), esx.getName()));
            // Datastores with no extents, several extents, or read-only access are skipped.
            if (ds.getExtents() != null && ds.getExtents().size() == 1 && !ds.isReadOnly()) {
                // It's VMFS
                String deviceName = ds.getExtents().get(0);
                Disk datastoreExtent = esx.getDisks().get(deviceName);
                // The extent device is not among the host disks, so the datastore is treated as
                // inactive.
                if (datastoreExtent == null) {
                    {
                        log.warn(String.format("Datastore %s is inactive and device %s on ESX %s can't be found.", ds.getName(), deviceName, esx.getName()));
                    }
                    continue;
                }
                // Datastores that sit on ScaleIO volumes are not offered as devices.
                if (datastoreExtent.getVendor().equals("EMC") && datastoreExtent.getModel().equals("ScaleIO"))
                    continue;

                log(LogLevel.INFO, String.format("Found VMFS on device %s (%s) - continue calculations", deviceName, esx.getName()));

                long availableCapacity = ds.getFreeSpace();
                long expectedVmdkSize = availableCapacity;
                List<VmdkFile> vmdkList = new ArrayList<VmdkFile>();
                // Returns true if the datastore holds any vmdk at all, not only ScaleIO ones.
                // vmdkList receives at most the first ScaleIO vmdk.
                boolean hasVmdkInDs = getExistingScaleioVmdk(client, esx.getName(), ds.getName(), vmdkList);

                // Other vmdks on the datastore mean the spare percentage must be kept free, so the
                // full free space is not offered.
                if (hasVmdkInDs) {
                    log(LogLevel.INFO, String.format("Datastore %s has vmdks on it - should leave 10 percent reserved", ds.getName()));
                    log(LogLevel.INFO, String.format("Start calculating expected vmdk size for %s(%s)", deviceName, esx.getName()));
                    expectedVmdkSize = calcExpectedVmdkSize(ds.getCapacity(), ds.getFreeSpace());
                    log(LogLevel.INFO, String.format("Expected vmdk size for %s(%s) is %s",
                            deviceName, esx.getName(), expectedVmdkSize));
                }

                boolean isVmdkUsed = false;
                if (!vmdkList.isEmpty()) {
                    // Need to check if the vmdk is used by vm - if so it means it's used currently - and disk shouldn't be treated as free
                    // it will be taken into account as scaleio vmdk
                    if (svmId != null) {
                        // If the check fails, the vmdk is treated as unused and the device is
                        // still listed.
                        try {
                            log(LogLevel.INFO, String.format("Start check whether SVM %s uses vmdk %s", svmId, vmdkList.get(0).getName()));
                            // The stored vmdk name carries no extension, so ".vmdk" is appended
                            // for the lookup.
                            isVmdkUsed = _vmwareService.isVmdkUsed(client, svmId, vmdkList.get(0).getName() + ".vmdk");
                            log(LogLevel.INFO, String.format("Checked whether SVM %s uses vmdk %s: %s",
                                    svmId, vmdkList.get(0).getName(), isVmdkUsed));

                        } catch (Exception e) {
                            log(LogLevel.ERROR, String.format("Could not detect whether vmdk %s is used by vm %s", vmdkList.get(0).getName(), svmId), e);
                            isVmdkUsed = false;
                            e.printStackTrace();
                        }
                    }
                    // An existing ScaleIO vmdk overrides both sizes computed above with that
                    // vmdk's own size.
                    availableCapacity = vmdkList.get(0).getSize();
                    expectedVmdkSize = vmdkList.get(0).getSize();
                }
                // A vmdk already attached to the SVM means the device is in use, so it is not
                // listed as available.
                if (!isVmdkUsed) {
                    DeviceForView newDev =
                            new DeviceForView(datastoreExtent.getName(),
                                    datastoreExtent.isSsd(),
                                    availableCapacity, datastoreExtent.getVendor(), datastoreExtent.getModel(),
                                    datastoreExtent.getPartitionFormat(), datastoreExtent.getRuntimeName(), true,
                                    expectedVmdkSize,
                                    datastoreExtent.isScsiDevice(),
                                    devicesWithVmdkDiagPartition.contains(datastoreExtent.getName()),
                                    false);
                    // Duplicate detection relies on DeviceForView equality, and the first entry
                    // added wins.
                    if (!devs.contains(newDev)) {
                        log(LogLevel.INFO, String.format("Adding device for view: %s", newDev.toString()));
                        devs.add(newDev);
                    } else {
                        log(LogLevel.INFO, String.format("Already added device for view: %s", newDev.toString()));
                    }
                }
            } else {
                log(LogLevel.INFO, String.format("The datastore %s(%s) doesn't have exactly one extent - do nothing", ds.getName(), esx.getName()));
            }
        }
    }

    /**
     * Fills vmdkList with the first vmdk whose name contains the ScaleIO prefix. The return value
     * reports whether the datastore has any vmdk at all. A null result or a query failure returns
     * false and leaves vmdkList untouched.
     */
    private boolean getExistingScaleioVmdk(VMwareClient client, String hostname, String dsName, List<VmdkFile> vmdkList) {

        boolean anyVmdkExist = false;
        try {
            // Check if already have scaleio vmdk created on this ESX - it should be only one (or none)
            log(LogLevel.INFO, String.format("VMware query: Get existing vmdk files for datastore %s(%s)", dsName, hostname));
            List<VmdkFile> vmdkFiles = _vmwareService.getDatastoreVmdkFiles(client, hostname, dsName);
            log(LogLevel.INFO, String.format("Received existing vmdk files for datastore %s(%s): %s", dsName, hostname, vmdkFiles));
            if (vmdkFiles != null) {
                anyVmdkExist = !vmdkFiles.isEmpty();
                for (VmdkFile existingVmdk : vmdkFiles) {
                    if (existingVmdk.getName().contains("ScaleIO-VMDK-")) {
                        vmdkList.add(existingVmdk);
                        log(LogLevel.INFO, String.format("Found existing VMDK with prefix %s in datastore %s(%s) - return", "ScaleIO-VMDK-", dsName, hostname));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log(LogLevel.ERROR, "Failed to retrieve vmdk files for datastore", e);
        }
        return anyVmdkExist;
    }

    /**
     * Adds every available, non-ScaleIO disk of the host as a whole-disk device, using the RDM
     * setting read once for the whole host.
     */
    private void addEmptyEsxDevices(ESX esx, List<DeviceForView> devs, Set<String> devicesWithVmdkDiagPartition) {
        log(LogLevel.INFO, String.format("Start inspecting devices for esx %s to find available ones", esx.getName()));

        boolean allowRdmOnNonParallelCtrls = _persistenceService.getServerConfig().isAllowRdmOnNonParallelCtrls();
        log(LogLevel.INFO, "allowRdmOnNonParallelCtrls=" + allowRdmOnNonParallelCtrls);

        // Go over the disks and find the one that is free on this host
        for (String diskName : esx.getDisks().keySet()) {
            Disk disk = esx.getDisks().get(diskName);
            log(LogLevel.INFO, String.format("Checking disk %s on ESX %s", disk.getName(), esx.getName()));
            if (disk.isAvailable()) {
                log(LogLevel.INFO, String.format("The disk %s (%s) is available", disk.getName(), esx.getName()));
                if (disk.getVendor().equals("EMC") && disk.getModel().equals("ScaleIO")) {
                    log(LogLevel.DEBUG, String.format("The disk %s (%s) is SIO volume - not adding it", disk.getName(), esx.getName()));
                } else {
                    // Capacity is passed as both the available and the expected size, because the
                    // whole disk is used.
                    DeviceForView dev =
                            new DeviceForView(disk.getName(), disk.isSsd(),
                                    disk.getCapacity(), disk.getVendor(), disk.getModel(),
                                    disk.getPartitionFormat(), disk.getRuntimeName(),
                                    false, disk.getCapacity(),
                                    disk.isScsiDevice(),
                                    devicesWithVmdkDiagPartition.contains(disk.getName()),
                                    allowRdmOnNonParallelCtrls
                            );
                    if (!devs.contains(dev)) {
                        devs.add(dev);
                        log(LogLevel.INFO, String.format("The disk was added to the list of the available devices: %s", dev.toString()));
                    } else {
                        log(LogLevel.INFO, String.format("This disk was already added before to the list of the available devices: %s", dev.toString()));
                    }
                }
            }
        }
        log(LogLevel.INFO, String.format("Finished adding all available devices for ESX %s", esx.getName()));
    }

    /**
     * Assume we create only single vmdk on the datastore.
     *
     * @param dsCapacity  - datastore capacity
     * @param dsFreeSpace - datastore available space
     * @return free space available on the datastore that we can use for vmdk, keeping the configured spare capacity percentage free
     */
    private Long calcExpectedVmdkSize(Long dsCapacity, Long dsFreeSpace) {

        ServerConfig serverConfig = _persistenceService.getServerConfig();
        // Reserves the configured spare percentage of the whole datastore capacity out of the
        // current free space. For example, capacity 1000 GB, free 400 GB and spare 10 give 400 -
        // 100 = 300 GB. The result goes negative when free space is below the reserve.
        long round = Math.round(dsFreeSpace - dsCapacity * serverConfig.getSpareCapacityPercentage() * 0.01);
        log.info(String.format("calcExpectedVmdkSize(:dsCapacity = [%s], dsFreeSpace = [%s]" +
                ")" +
                " RESULT = %s", dsCapacity, dsFreeSpace, round));
        return round;
    }

    @Override
    public CommandResult getDeploymentLogs() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        try {
            String log = "";
            DeploymentState state = null;
            // Takes a snapshot so the rest of the method works on one consistent state value.
            synchronized (deployStateLock) {
                state = deploymentState;
            }
            // The rollback log is shown only while or after a rollback, and only if a rollback
            // process is recorded. Otherwise the deployment log is shown.
            if (state == DeploymentState.RUNNING_ROLLBACK || state == DeploymentState.FINISHED_ROLLBACK) {
                if (_persistenceService.isRollbackProcessExists()) {
                    log = _persistenceService.getRollbackLog();
                } else
                    log = _persistenceService.getDeploymentLog();
            } else
                log = _persistenceService.getDeploymentLog();
            result.setEventData(log);
        } catch (PluginServiceException e) {
            log.error("failed to get deployment logs", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    @Override
    public CommandResult getDeploymentStatus() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        try {
            DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
            DeploymentState currentState;
            synchronized (deployStateLock) {
                currentState = deploymentState;
            }
            // The status combines the persisted config with a state snapshot taken after it, so
            // the two may briefly disagree.
            DeploymentProcessStatus status = new DeploymentProcessStatus(cfg, currentState);
            result.setEventData(status);
        } catch (PluginServiceException e) {
            log.error("failed to get deployment status", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    @Override
    public CommandResult isAllowVmdkCreation() {
        log.info("isAllowVmdkCreation()");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        boolean allow = _persistenceService.isAllowVmdkCreation();
        result.setEventData(allow);
        log.info("allow vmdk creation=" + allow);
        return result;
    }

    @Override
    public CommandResult getGeneralSettings() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        ServerConfig config = _persistenceService.getServerConfig();
        GeneralSettings generalSettings = new GeneralSettings(config.isAllowVmdkCreation(),
                config.isAllowRdmOnNonParallelCtrls(),
                config.isAllowSingleMdmCreation(),
                config.getParalellismLimit());
        result.setEventData(generalSettings);
        return result;
    }

    @Override
    public CommandResult setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls,
                                            boolean allowSingleMdm, Integer parallelismLimit) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info(String.format("setGeneralSettings(:allowVmdk = [%s], allowRdmOnNonParallelCtrls = " +
                "[%s], allowSingleMdm = [%s], parallelismLimit = [%s]" +
                ")", allowVmdk, allowRdmOnNonParallelCtrls, allowSingleMdm, parallelismLimit));

        try {
            _persistenceService.setGeneralSettings(allowVmdk, allowRdmOnNonParallelCtrls, allowSingleMdm, parallelismLimit);
        } catch (PluginServiceException e) {
            log.error("failed to set general settings", e);
        }
        return result;
    }

    @Override
    public CommandResult resumeDeployment(String vCenterUsername, String vCenterPassword) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info(String.format("resumeDeployment(:vCenterUsername = [%s], vCenterPassword = [****]" +
                ")", vCenterUsername));
        DeploymentState prevDeployState;
        // The check and the switch to RUNNING happen under one lock, so concurrent resumes start
        // at most one installer thread. A resume while already RUNNING is a no-op that still
        // reports success.
        synchronized (deployStateLock) {
            prevDeployState = deploymentState;
            if (deploymentState == DeploymentState.RUNNING)
                return result;
            if (deploymentState != DeploymentState.PAUSED && deploymentState != DeploymentState.NOT_RUNNING) {
                result.setErrorCode(ErrorCode.CANNOT_RESUME_DEPLOYMENT_IN_CURRENT_STATE);
                return result;
            }
            deploymentState = DeploymentState.RUNNING;
        }
        DeploymentConfig deploymentCfg;
        try {
            deploymentCfg = _persistenceService.getDeploymentConfig();
        } catch (PluginServiceException serviceException) {
            //revert deploymentState
            synchronized (deployStateLock) {
                deploymentState = prevDeployState;
            }
            result.setErrorCode(serviceException.getErrorCode());
            return result;
        }
        // The lock maps are replaced on every resume and keyed by management IP, so tasks sharing
        // an IP share one lock. They are assigned before Thread.start, which makes them visible to
        // the installer thread without extra synchronization.
        annotationLocks = new HashMap<>(deploymentCfg.getVmDeploymentTasks().size());
        installationLocks = new HashMap<>(deploymentCfg.getVmDeploymentTasks().size());
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            annotationLocks.put(task.getMgmtIp(), new Object());
            installationLocks.put(task.getMgmtIp(), new Object());
        }
        Thread installerThread = new Thread(new Installer(deploymentCfg.getGeneralConfig(), true, vCenterUsername, vCenterPassword, null));
        installerThread.start();
        return result;
    }

    @Override
    public CommandResult pauseDeployment() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("pauseDeployment()");
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.PAUSED || deploymentState == DeploymentState.PAUSING)
                return result;
            if (deploymentState != DeploymentState.RUNNING) {
                result.setErrorCode(ErrorCode.CANNOT_PAUSE_DEPLOYMENT_IN_CURRENT_STATE);
                return result;
            }
            // Only requests a pause. canContinueDeployment returns false from now on, and
            // getDeploymentState turns PAUSING into PAUSED once running tasks drain. Pausing again
            // while PAUSING or PAUSED returns success.
            deploymentState = DeploymentState.PAUSING;
            return result;
        }
    }

    /**
     * Only RUNNING and NOT_RUNNING allow further work. PAUSING, PAUSED and both rollback states
     * stop it.
     */
    private boolean canContinueDeployment() {
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.RUNNING || deploymentState == DeploymentState.NOT_RUNNING)
                return true;
            log.warn("cannot continue deployment, deploymentState=" + deploymentState);
            return false;
        }
    }

    @Override
    public CommandResult finishDeployment() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("finishDeployment()");
        // The check and the config removal run under the state lock, so the state cannot change
        // between them.
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.NO_DEPLOYMENT_EXIST)
                return result;
            boolean deploymentFinished = false;
            try {
                deploymentFinished = _persistenceService.getDeploymentConfig().isDeploymentSuccessful();
            } catch (PluginServiceException e) {
                // If the config cannot be read, the deployment counts as not finished, and only
                // the listed states allow finishing.
                log(LogLevel.ERROR, "Can't find if all the tasks finished", e);
            }
            log.info("deploymentState= " + deploymentState);
            if (deploymentState == DeploymentState.PAUSED ||
                    deploymentState == DeploymentState.FINISHED_ROLLBACK ||
                    deploymentState == DeploymentState.NOT_RUNNING ||
                    deploymentState == DeploymentState.RUNNING ||
                    deploymentFinished) {
                try {
                    _persistenceService.removeExistingDeploymentCfg();
                    // The state changes only after the config removal succeeds. On failure the
                    // previous state stays.
                    deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
                } catch (PluginServiceException e) {
                    log.error("", e);
                    result.setErrorCode(e.getErrorCode());
                }
            } else {
                result.setErrorCode(ErrorCode.CANNOT_FINISH_DEPLOYMENT_IN_CURRENT_STATE);
            }
            return result;
        }
    }

    @Override
    public CommandResult getDeploymentState() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("getDeploymentState()");
        DeploymentStateForView stateForView = new DeploymentStateForView();
        result.setEventData(stateForView);
        synchronized (deployStateLock) {
            DeploymentConfig cfg = null;
            // With no deployment the config is not read and cfg stays null. The first branch below
            // then returns before cfg is dereferenced.
            if (deploymentState != DeploymentState.NO_DEPLOYMENT_EXIST) {
                try {
                    cfg = _persistenceService.getDeploymentConfig();
                    stateForView.setIsNewSystem(cfg.getGeneralConfig().getIsNewSystem());
                    // A config not compatible with this format is discarded and treated as no
                    // deployment.
                    if (!cfg.isDeploymentCfgCompatibleWith1_31()) {
                        deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
                        _persistenceService.removeExistingDeploymentCfg();
                    }
                } catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Failed to read existing deployment config", e);
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    return result;
                }
            }
            // Branch order matters: rollback is checked before success or failure, so a
            // rolled-back config is never reported as finished. This method is also what advances
            // the state, since PAUSING and the finished states are only resolved here when the UI
            // polls.
            if (deploymentState == DeploymentState.NO_DEPLOYMENT_EXIST)
                stateForView.setDeploymentState(deploymentState.toString());
            else if (deploymentState == DeploymentState.PAUSING) {
                // PAUSING becomes PAUSED only once no task is still running. Until then the view
                // keeps showing PAUSING.
                if (!cfg.hasRunningTasks(false)) {
                    deploymentState = DeploymentState.PAUSED;
                    if (cfg.hasFailedTasks())
                        stateForView.setDeploymentState("PAUSED_WITH_ERRORS");
                    else
                        stateForView.setDeploymentState("PAUSED_WITHOUT_ERRORS");
                } else
                    stateForView.setDeploymentState(deploymentState.toString());
            } else if (deploymentState == DeploymentState.RUNNING_ROLLBACK) {
                if (cfg.isRollbackFinished())
                    deploymentState = DeploymentState.FINISHED_ROLLBACK;
            } else if (cfg.isInRollbackProcess()) {
                deploymentState = cfg.isRollbackFinished() ? DeploymentState.FINISHED_ROLLBACK : DeploymentState.RUNNING_ROLLBACK;
            } else if (cfg.isDeploymentSuccessful()) {
                deploymentState = DeploymentState.NOT_RUNNING;
                stateForView.setDeploymentState("SUCCESSFULLY_FINISHED");
            } else if (cfg.isDeploymentFailed()) {
                deploymentState = DeploymentState.NOT_RUNNING;
                stateForView.setDeploymentState("FINISHED_WITH_ERRORS");
            } else if (!cfg.hasRunningTasks(false)) {
                deploymentState = DeploymentState.NOT_RUNNING;
                if (cfg.hasFailedTasks())
                    stateForView.setDeploymentState("NOT_RUNNING_WITH_ERRORS");
                else
                    stateForView.setDeploymentState("NOT_RUNNING_WITHOUT_ERRORS");
            } else {
                stateForView.setDeploymentState(deploymentState.toString());
            }
            // Fills in the view from the enum name for every branch that left it unset.
            if (stateForView.getDeploymentState() == null)
                stateForView.setDeploymentState(deploymentState.toString());
            log.info("stateForView= " + stateForView);
            return result;
        }
    }

}
