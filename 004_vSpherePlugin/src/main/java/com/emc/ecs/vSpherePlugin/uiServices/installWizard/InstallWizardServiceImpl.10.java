package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.uiServices.util.Util;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    private final MdmService _mdmService;
    private final MdmCmdService _mdmCmdService;

    /**
     * Stages of configureDevices, in the order they run; failTasks uses the current stage to
     * choose which persisted tasks to mark as failed.
     */
    public enum ConfigureDevicesStage {
        CreateDs,
        CreateDevs,
        AddSdsDevs,
        SetSpareCapacities,
    };

    /**
     * Runs deployment steps against the cluster named by generalConfig's cluster id. Each step
     * checks canContinueDeployment first and reports its outcome as an ErrorCode instead of
     * throwing.
     */
    public class Installer implements Runnable{
        private GeneralConfig generalConfig;
        private PluginVmwareService pluginVmwareService;
        private DeviceTasksMngr deviceTasksMngr;

        private ErrorCode createProtectionDomain(CreatePDTask createPdTask) {
            log.info("createProtectionDomain(), pd: " + createPdTask.getPdName());
            ErrorCode result = ErrorCode.SUCCESS;
            // A stopped deployment returns before setTaskStarted, so the task is never marked as
            // started.
            if(!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createPdTask);

            try {
                // A non-numeric cluster id throws NumberFormatException here, which the Throwable
                // catch turns into RUNTIME_EXCEPTION.
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                _mdmCmdService.createPD(mdmId, createPdTask.getPdName());
            } catch (PluginServiceException serviceException){
                // FD_ALREADY_EXISTS only logs a warning and leaves SUCCESS, so repeating this step
                // on an existing domain does not fail.
                if (serviceException.getErrorCode() != ErrorCode.FD_ALREADY_EXISTS){
                    result = serviceException.getErrorCode();
                    log.error("failed to create protection domain "+ createPdTask.getPdName(), serviceException);
                }else{
                    log.warn("protection domain "+ createPdTask.getPdName()+" already exists");
                }
            } catch(Throwable e){
                log.error("Received runtime exception when creating protection domain " + createPdTask.getPdName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        private ErrorCode createFaultSet(CreateFSTask createFsTask) {
            log.info("createFaultSet(:createFsTask = [" + createFsTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;
            if (!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createFsTask);

            try{
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                _mdmCmdService.addFaultSet(mdmId, null, createFsTask.getPdName(), createFsTask.getFsName());
            }catch (PluginServiceException serviceException){
                result = serviceException.getErrorCode();
                log.error("failed to add fault set "+ createFsTask, serviceException);
            } catch(Throwable e){
                log.error("Received runtime exception while creating fault set " + createFsTask.getFsName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        private ErrorCode createStoragePool(CreateSPTask createSpTask){
            log.info("createStoragePool(:createSpTask = [" + createSpTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;
            if (!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createSpTask);
            try{
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                Long pdId;
                // A task with no pd id is resolved by pd name; otherwise the id string is parsed
                // directly.
                if (createSpTask.getPdId() == null){
                    pdId = _mdmService.getPdIdByName(mdmId, createSpTask.getPdName());
                }else{
                    pdId = Long.parseLong(createSpTask.getPdId());
                }
                log.info("pdId=" + pdId);
                Long spId = _mdmCmdService.createSP(mdmId, pdId, createSpTask.getSpName());
                // Zero padding is set only on a newly created pool. When createSP throws because
                // the pool exists, this line is skipped and the existing pool keeps its setting.
                _mdmCmdService.setZeroPadding(mdmId, spId, createSpTask.getZeroPadding());
            }catch (PluginServiceException e){
                log.error("failed to create storage pool ",e);
                // Both "already exists" codes leave SUCCESS; any other service error is returned.
                if(e.getErrorCode() == ErrorCode.STORAGE_POOL_ALREADY_EXISTS || e.getErrorCode() == ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS){
                    // an existing storage pool is not a failure
                }else{
                    result = e.getErrorCode();
                }
            }catch(RuntimeException e){
                log.error("Received runtime exception while creating storage pool " + createSpTask.getSpName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }
            return result;
        }

        private ErrorCode removeDefaultStoragePool(RemoveDefaultSPTask removeSpTask){
            log.info("removeDefaultStoragePool(:removeSpTask = [" + removeSpTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;

            if (!(canContinueDeployment())){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(removeSpTask);
            try {

                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                Long pdId;
                // Lookup failures return a step-specific code right away instead of the service's
                // own error code.
                try{
                    pdId = _mdmService.getPdIdByName(mdmId, removeSpTask.getPdName());
                } catch(PluginServiceException e) {
                    log.error("couldn't get pd id for " + removeSpTask.getPdName(), e);
                    return ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST;
                }
                log.info("pdId=" + pdId);
                List <StoragePoolObj> spsInPd;
                try {
                    spsInPd = _mdmService.getStoragePoolsByProtectionDomain(mdmId, pdId);
                } catch(PluginServiceException e) {
                    log.error("couldn't get storage pools for " + removeSpTask.getPdName(), e);
                    return ErrorCode.FAILED_TO_GET_STORAGE_POOLS_FROM_SIO;
                }

                Long spId = null;
                // Matches the exact name "default". If several pools match, the last one wins. A
                // pool with a null name throws, which ends as RUNTIME_EXCEPTION.
                for (StoragePoolObj sp : spsInPd) {
                    if (sp.getName().equals("default")) {
                        spId = sp.getId();
                    }
                }
                // A protection domain with no "default" pool is reported as
                // STORAGE_POOL_NOT_FOUND, not as success.
                if(spId==null){
                    log.error("storage pool wasn't found in pd");
                    result = ErrorCode.STORAGE_POOL_NOT_FOUND;
                } else {
                    try{
                        _mdmCmdService.removeSP(mdmId, spId);
                        log.info("removed sp " + spId + " from pd " + pdId);
                    } catch (PluginServiceException e) {
                        log.error("failed to remove sp " + spId + " from pd " + pdId);
                        result = e.getErrorCode();
                    }
                }
            } catch(Throwable e){
                log.error("Received runtime exception while deleting default storage pool in PD " + removeSpTask.getPdName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        private class InstallationManagerDeployer implements Runnable {

            private VmDeploymentTask imVmDeploymentTask;

            private InstallationManagerDeployer(VmDeploymentTask imVmDeploymentTask) {
                this.imVmDeploymentTask = imVmDeploymentTask;
            }

            @Override
            public void run() {
                runImInstaller(imVmDeploymentTask);
            }
        }

        private class SDCDeployer implements Runnable {

            private VmDeploymentTask sdcVmDeploymentTask;

            public SDCDeployer(VmDeploymentTask sdcDeployTask) {
                this.sdcVmDeploymentTask = sdcDeployTask;
            }

            @Override
            public void run() {
                // iSCSI install runs only after the SDC install succeeds, and iSCSI mapping only
                // after both succeed.
                boolean isSucceeded = false;
                isSucceeded = runSdcInstaller(sdcVmDeploymentTask);
                if (isSucceeded){
                    isSucceeded = runIScsiInstaller(sdcVmDeploymentTask);
                }
                if(isSucceeded){
                    runIscsiMapping(sdcVmDeploymentTask);
                }
            }
        }

        public class SDSDeployer implements Runnable {

            private VmDeploymentTask sdsVmDeploymentTask;
            private boolean isInstallProcess = true;

            public SDSDeployer(VmDeploymentTask task) {
                this.sdsVmDeploymentTask = task;
            }

            @Override
            public void run() {
                // Device configuration starts only after the SDS install succeeds and the
                // deployment has not been stopped. The CommandResult of configureDevices is not
                // used here.
                boolean isSucceeded = runSdsInstaller(sdsVmDeploymentTask);
                if (!isSucceeded){
                    return;
                }

                if (!canContinueDeployment()){
                    return;
                }

                configureDevices();
            }

            /////////////////////////////////////
            //Configure devices methods//////////
            /////////////////////////////////////

            public CommandResult updateMemory(){
                log(sdsVmDeploymentTask, LogLevel.INFO, "updateMemory()");
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                try {
                    // The Long memory size is narrowed with intValue(). Only
                    // PluginServiceException is caught, and its code and event data are copied
                    // into the result.
                    MemoryHotAddServiceImpl.addMemoryToVm(sdsVmDeploymentTask.getMemorySizeInMb().intValue(), sdsVmDeploymentTask.getMgmtIp(), pluginVmwareService);
                    log(sdsVmDeploymentTask, LogLevel.INFO, "successfully updated memory");
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to update memory", e);
                    result.setErrorCode(e.getErrorCode());
                    result.setEventData(e.getData());
                }
                return result;
            }

            /**
             * Each stage is assigned before its work starts, so a failure marks only the tasks of
             * the stage that was running. A failure during SetSpareCapacities matches no task list
             * in failTasks, so no task is changed.
             */
            public CommandResult configureDevices() {
                log(sdsVmDeploymentTask, LogLevel.INFO, "configureDevices()");
                ConfigureDevicesStage stage = ConfigureDevicesStage.CreateDs;
                try{
                    // check for existing vmdks in the datastores
                    checkForUsedExistingVmdks();
                    createDatastores();
                    stage = ConfigureDevicesStage.CreateDevs;
                    Map<Integer, List<Integer>> controllersMap = getControllersMap();
                    // Out parameter for Util.shouldTryCreatingControllers. Its first element is
                    // read only when shouldCreateControllers is true; if the list is empty then,
                    // get(0) throws and the result is RUNTIME_EXCEPTION.
                    LinkedList<Boolean> hasEnoughControllersToCreate = new LinkedList<>();
                    boolean shouldCreateControllers = Util.shouldTryCreatingControllers(
                            controllersMap,
                            deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask, false).size(),
                            hasEnoughControllersToCreate);
                    boolean needToReboot = false;
                    if(shouldCreateControllers){
                        if(!hasEnoughControllersToCreate.get(0)){
                            log.info(String.format("There are not enough available slots for all the devices for SVM %s", sdsVmDeploymentTask.getVmId()));
                            CommandResult result = new CommandResult(ErrorCode.NOT_ENOUGH_AVAILABLE_SLOTS);
                            // Lack of slots fails the CreateDevs tasks and stops before any
                            // controller or device is added.
                            failTasks(stage, result);
                            return result;
                        }
                        else{
                            needToReboot = createControllersIfMissing(sdsVmDeploymentTask.getVmId(), sdsVmDeploymentTask);
                            if (needToReboot){
                                log.info(String.format("Added missing controllers for SVM %s. Need to reboot SVM to continue deployment",
                                        sdsVmDeploymentTask.getVmId()));
                            }
                        }
                    }

                    List<RdmDeviceCreationSpec> rdmCreationSpecs = getRdmDeviceCreationSpecs(
                            controllersMap);
                    List<VmdkDeviceCreationSpec> vmdkCreationSpecs = getVmdkDeviceCreationSpecs(
                            controllersMap);
                    boolean succeededReconfigureVm = reconfigureVmWithAddDevicesSpec(rdmCreationSpecs, vmdkCreationSpecs, deviceTasksMngr);
                    // Device paths are read even when reconfiguration failed, so the devices that
                    // were added still get their paths and names.
                    List<String> allDevicePaths = getDevicePathsFromVm();

                    if(!succeededReconfigureVm){
                        // A partial failure continues with the devices that were added. If none
                        // were added, this returns without calling failTasks, because the helper
                        // already marked the tasks. A pending reboot takes precedence over the
                        // generic error.
                        boolean someDevicesWereAdded = updateAddDeviceTasksStatusAfterPartialFailure(needToReboot);
                        if(!someDevicesWereAdded){
                            if(needToReboot){
                                return new CommandResult(ErrorCode.PENDING_REBOOT_AFTER_ADDING_CONTROLLERS);
                            }
                            return new CommandResult(ErrorCode.VMWARE_CANNOT_ADD_DEVICES_TO_VM);
                        }
                    }
                    updateDevicePathsAndNames(allDevicePaths);
                    stage = ConfigureDevicesStage.AddSdsDevs;
                    addSdsDevices();
                    stage = ConfigureDevicesStage.SetSpareCapacities;
                    setSpareCapacities();
                }catch(MethodInterruptedException e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught exception", e);
                    failTasks(stage, e.getResult());
                    return e.getResult();
                }catch (PluginServiceException e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught exception", e);
                    CommandResult res = new CommandResult(e.getErrorCode());
                    failTasks(stage, res);
                    return res;
                }catch (Throwable e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught unexpected exception", e);
                    // The exception message becomes the event data; failTasks copies it into error
                    // details only when it is a String.
                    CommandResult res = new CommandResult(ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    failTasks(stage, res);
                    return res;
                }

                return new CommandResult(ErrorCode.SUCCESS);
            }

            /**
             * Marks only tasks not yet SUCCEEDED as FAILED, then persists the whole list. A
             * persistence error is logged and swallowed, so the caller still returns its original
             * result.
             */
            private void failTasks(ConfigureDevicesStage stage,CommandResult result){
                log(sdsVmDeploymentTask, LogLevel.INFO, "failing tasks for stage " + stage.name());
                try {
                    List<? extends DeployTask> tasks = null;
                    if(stage == ConfigureDevicesStage.AddSdsDevs){
                        tasks = deviceTasksMngr.getAddSdsDeviceTasksForHost(sdsVmDeploymentTask);
                    }else if(stage == ConfigureDevicesStage.CreateDevs){
                        tasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                    }else if(stage == ConfigureDevicesStage.CreateDs){
                        tasks = deviceTasksMngr.getCreateDsTasks(sdsVmDeploymentTask.getHostname());
                    }

                    if (tasks != null){
                        for (DeployTask deployTask: tasks){
                            if(deployTask.getStatus() != TaskStatus.SUCCEEDED){
                                deployTask.setErrorCode(result.getErrorCode());
                                // The instanceof check alone already excludes null; event data of
                                // any other type is dropped.
                                if(result.getEventData() != null && result.getEventData() instanceof String){
                                    deployTask.setErrorDetails((String)result.getEventData());
                                }
                                deployTask.setStatus(TaskStatus.FAILED);
                            }
                        }
                        deviceTasksMngr.updateTasksStatus(tasks);
                    }
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't fail tasks", e);
                }
            }

            /**
             * A task counts as added when its vmdk name appears among the VM's disks. Error codes
             * already set on tasks are kept. Missing devices get
             * PENDING_REBOOT_AFTER_ADDING_CONTROLLERS when controllers were just added, otherwise
             * VMWARE_CANNOT_ADD_DEVICES_TO_VM.
             */
            private boolean updateAddDeviceTasksStatusAfterPartialFailure(boolean needToReboot) {
                log(sdsVmDeploymentTask, LogLevel.INFO, "updateAddDeviceTasksStatusAfterPartialFailure()");
                boolean foundDevicesAdded = false;
                try {
                    List<AddDeviceTask> allAddDeviceTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                    Map<String, String> vmdkNameToIdMap = VmDevicesService.getVmdkNameToDiskObjectIdMap(pluginVmwareService, sdsVmDeploymentTask.getMgmtIp());
                    for (AddDeviceTask addDeviceTask : allAddDeviceTasks) {
                        String vmdkName = addDeviceTask.getVmdkName();
                        if(vmdkNameToIdMap.containsKey(vmdkName)){
                            setTaskStatus(addDeviceTask, TaskStatus.SUCCEEDED, isInstallProcess);
                            foundDevicesAdded = true;
                        }
                        else{
                            setTaskStatus(addDeviceTask, TaskStatus.FAILED, isInstallProcess);
                            if(addDeviceTask.getErrorCode() == null) {
                                if (needToReboot) {
                                    addDeviceTask.setErrorCode(ErrorCode.PENDING_REBOOT_AFTER_ADDING_CONTROLLERS);
                                } else {
                                    addDeviceTask.setErrorCode(ErrorCode.VMWARE_CANNOT_ADD_DEVICES_TO_VM);
                                }
                            }
                        }
                    }
                    deviceTasksMngr.updateTasksStatus(allAddDeviceTasks);
                    return foundDevicesAdded;
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't update add device tasks", e);
                    // A persistence or lookup error returns false, so the caller treats it as if
                    // no device was added.
                    return false;
                }
            }
        }
    }

    public enum LogLevel{
        INFO,
        DEBUG,
        ERROR
    }
}
