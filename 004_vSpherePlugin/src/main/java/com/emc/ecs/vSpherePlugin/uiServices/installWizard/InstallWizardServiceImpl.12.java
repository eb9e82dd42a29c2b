package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.TaskWrapper;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.DevicesTasksMngeImpl;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.util.SwitchSdcModeHelper;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstallWizardServiceImpl implements InstallWizardService {
    private final static EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
    private final PersistenceService _persistenceService;

    public enum LogLevel {
        INFO,
        DEBUG,
        ERROR
    }

    public class Installer implements Runnable {
        private PluginVmwareService pluginVmwareService;
        private DeviceTasksMngr deviceTasksMngr;

        public class SDSDeployer implements Runnable {
            private VmDeploymentTask sdsVmDeploymentTask;
            private boolean isInstallProcess;

            /**
             * Adds the prepared RDM and vmdk devices to the SDS VM and tracks the related
             * add-device tasks. It returns true only when the devices were added and none had to
             * be removed for not being eager zeroed. Read or save failures before the add throw
             * MethodInterruptedException instead.
             */
            private boolean reconfigureVmWithAddDevicesSpec(List<RdmDeviceCreationSpec> rdmCreationSpecs, List<VmdkDeviceCreationSpec> vmdkCreationSpecs
                    , DeviceTasksMngr deviceTasksMngr) throws MethodInterruptedException {
                log(sdsVmDeploymentTask, LogLevel.INFO, new StringBuilder()
                        .append("reconfigureVmWithAddDevicesSpec(")
                        .append(":rdmCreationSpecs = [").append(rdmCreationSpecs).append("]")
                        .append(", vmdkCreationSpecs = ").append("[").append(vmdkCreationSpecs).append("]")
                        .append(", deviceTasksMngr = [").append(deviceTasksMngr).append("]")
                        .append(")")
                        .toString());
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                interruptIfProcessStopped();

                log(sdsVmDeploymentTask, LogLevel.INFO, "Starting reconfigure vm " + sdsVmDeploymentTask.getMgmtIp() + " with devices creation specs");

                TaskWrapper reconfigureTask = null;
                List<AddDeviceTask> tasksToContinue;
                List<AddDeviceTask> allTasks;
                try {
                    allTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"couldn't get deployment log ", e);
                    result.setErrorCode(ErrorCode.CANNOT_READ_DEPLOYMENT_LOG);
                    throw new MethodInterruptedException(result);
                }

                tasksToContinue = new LinkedList<>();
                for (AddDeviceTask task : allTasks) {
                    // Tasks that already failed are left out. They are never marked started, never
                    // saved again below, and never set to SUCCEEDED.
                    if (task.getStatus() != TaskStatus.FAILED) {
                        tasksToContinue.add(task);
                    }
                }

                try {
                    // Statuses are persisted before VMware is touched. If that save fails, the
                    // whole deployment is interrupted and no device is added.
                    setTasksStarted(tasksToContinue, isInstallProcess);
                    deviceTasksMngr.updateTasksStatus(tasksToContinue);
                } catch (PluginServiceException e) {
                    result.setErrorCode(ErrorCode.CANNOT_UPDATE_DEPLOYMENT_CFG);
                    throw new MethodInterruptedException(result);
                }

                try {
                    // The install path blocks on addDevices. The other path starts an async
                    // reconfigure and hands the VMware task to the manager, so it can be found
                    // while it runs. That handoff assumes the manager is a DevicesTasksMngeImpl.
                    if (isInstallProcess) {
                        // The VM id is looked up from the management IP only once and cached on
                        // the deployment task. Later calls, including removeDevices, reuse it.
                        if (sdsVmDeploymentTask.getVmId() == null) {
                            sdsVmDeploymentTask.setVmId(pluginVmwareService.getVirtualMachineInfo(sdsVmDeploymentTask.getMgmtIp()).getId());
                        }
                        pluginVmwareService.addDevices(sdsVmDeploymentTask.getVmId(), rdmCreationSpecs, vmdkCreationSpecs);
                    } else {
                        reconfigureTask = pluginVmwareService.addDevicesAsync(sdsVmDeploymentTask.getVmId(), rdmCreationSpecs, vmdkCreationSpecs);
                        ((DevicesTasksMngeImpl) deviceTasksMngr).setReconfigureTask(reconfigureTask);
                    }
                } catch (Exception e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to reconfigure vm " + sdsVmDeploymentTask.getMgmtIp()
                            + " with devices:\n" + createLogForDiskSpec(rdmCreationSpecs, vmdkCreationSpecs), e);
                    // Any failure here returns false without changing task statuses. The tasks
                    // stay in the started state that was already persisted.
                    return false;
                }

                // Only the non-install path sets reconfigureTask, so polling happens only there.
                // The install path has already waited inside addDevices.
                if (reconfigureTask != null) {
                    final long SLEEP_PERIOD_IN_MS = 5000;
                    final int MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS = 3;
                    int consecutiveFailures = 0;
                    int taskStatus = 0;
                    // poll the async reconfigure task until it completes or its status can't be read repeatedly
                    while (taskStatus < 100 && consecutiveFailures < MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS) {
                        try {
                            log(sdsVmDeploymentTask, LogLevel.INFO,"trying to get reconfigure task status % from vmware");
                            taskStatus = pluginVmwareService.getTaskStatus(reconfigureTask);
                            log(sdsVmDeploymentTask, LogLevel.INFO,"got task status "+taskStatus+"%");
                            consecutiveFailures = 0;
                        } catch (RemoteException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status % from vmware", e);
                            consecutiveFailures++;
                        } catch (TaskException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status % from vmware", e);
                            consecutiveFailures++;
                        }

                        try {
                            // An interrupt during the sleep is swallowed. The loop keeps polling
                            // and the thread's interrupt flag is not restored.
                            Thread.sleep(SLEEP_PERIOD_IN_MS);
                        } catch (InterruptedException ignored) {}
                    }

                    // The loop stops as soon as the counter reaches the limit, so equality is
                    // enough to tell a failure exit from completion.
                    if (consecutiveFailures == MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS) {
                        log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status - 3 times. failing tasks");
                        throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_TASK_STATUS));
                    }
                }

                log(sdsVmDeploymentTask, LogLevel.INFO,"successfully added devices");

                // Added disks can take time to show in the VM's disk list. Waiting here keeps the
                // eager-zero check below from missing them.
                verifyDevicesAddedToVmwareInventory(vmdkCreationSpecs, rdmCreationSpecs);

                List<String> devicesToRemove = null;
                if (vmdkCreationSpecs.size() > 0) {
                    List<AddExistingVmdkTask> addExistingVmdkTasks;
                    List<VMVirtualDisk> vmDisks;
                    try {
                        log(sdsVmDeploymentTask, LogLevel.INFO,"checking if some devices are not eager zeroed...");

                        addExistingVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname());
                        vmDisks = pluginVmwareService.getVirtualMachineDisks(sdsVmDeploymentTask.getMgmtIp());
                        devicesToRemove = new LinkedList<>();
                        // Existing vmdks are matched to VM disks by cropped file name. Each match
                        // that is not eager zeroed fails its task and is queued for removal.
                        for (AddExistingVmdkTask addExistingVmdkTask : addExistingVmdkTasks) {
                            String vmdkName = cropVmdkName(addExistingVmdkTask.getVmdkName());
                            for (VMVirtualDisk vmDisk : vmDisks) {
                                if (vmdkName.equals(cropVmdkName(vmDisk.getFileName()))) {
                                    if (!vmDisk.isEagerZeroed()) {
                                        log(sdsVmDeploymentTask, LogLevel.INFO,"device " + vmDisk.getFileName() + " is not eager zeroed. will remove.");
                                        devicesToRemove.add(vmDisk.getDiskObjectId());
                                        addExistingVmdkTask.setErrorCode(ErrorCode.VMWARE_DISK_ADDED_IS_NOT_EAGER_ZEROED);
                                        setTaskStatus(addExistingVmdkTask, TaskStatus.FAILED, isInstallProcess);
                                    }
                                }
                            }
                        }
                    } catch (PluginServiceException e) {
                        // If the disk list can't be read, devicesToRemove stays null, or partial
                        // if the failure comes later. It is then treated as nothing to remove, and
                        // the continuing tasks are marked SUCCEEDED.
                        log(LogLevel.ERROR,"couldn't get vm disks after devices addition", e);
                    }

                    if (!SwitchSdcModeHelper.isNullOrEmpty(devicesToRemove)) {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "removing non-eager zeroed devices");
                        try {
                            // removeDevices takes one flag per device id, in the same order. Here
                            // every flag is false.
                            LinkedList<Boolean> falseList = createClonedList(false, devicesToRemove.size());
                            pluginVmwareService.removeDevices(sdsVmDeploymentTask.getVmId(), devicesToRemove, falseList);
                        } catch (PluginServiceException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"couldn't remove devices", e);
                        }
                    } else {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "no non-eager zeroed devices to remove");
                    }
                }

                try {
                    deviceTasksMngr.updateTasksStatus(tasksToContinue);
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to save tasks status", e);
                }

                // One removed device is enough to keep every continuing task from being marked
                // SUCCEEDED and to make the method return false.
                boolean foundDevsToRemove = !SwitchSdcModeHelper.isNullOrEmpty(devicesToRemove);
                if (!foundDevsToRemove) {
                    setTasksStatus(tasksToContinue, TaskStatus.SUCCEEDED, isInstallProcess);
                }

                return !foundDevsToRemove;
            }

            /**
             * Re-reads the VM's disks until every vmdk and RDM spec name appears. It makes at most
             * 6 reads with 10 s sleeps between them, so the wait is up to about 50 s. It returns
             * false at once if the disk list can't be read, and false if names are still missing
             * after the last read.
             */
            private boolean verifyDevicesAddedToVmwareInventory(List<VmdkDeviceCreationSpec> vmdkCreationSpecs, List<RdmDeviceCreationSpec> rdmCreationSpecs) {
                log.info("Start verifying that the devices has actually been added to vmware inventory");

                int retryNum = 1;
                final int maxRetries = 6;
                boolean performRetry = false;

                do {
                    log.info("Retry number " + retryNum);
                    retryNum++;
                    performRetry = false;

                    List<VMVirtualDisk> disks;
                    try {
                        disks = pluginVmwareService.getVirtualMachineDisks(sdsVmDeploymentTask.getMgmtIp());
                    } catch (PluginServiceException e) {
                        return false;
                    }

                    // Gather the names of the existing vmdks
                    Set<String> existingVmdkNames = new HashSet<>();
                    for (VMVirtualDisk vmDisk : disks) {
                        existingVmdkNames.add(cropVmdkName(vmDisk.getFileName()));
                    }

                    // Verify that all the created vmdk specs are in the existing vmdk names list
                    for (VmdkDeviceCreationSpec createdVmdkSpec : vmdkCreationSpecs) {
                        String vmdkName = cropVmdkName(createdVmdkSpec.getVmdkFileName());
                        if (!existingVmdkNames.contains(vmdkName)) {
                            log.info(String.format("Vmdk %s does not appear in VM %s. Going to sleep for 10 seconds...",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                            performRetry = true;
                            break;
                        } else {
                            log.info(String.format("Vmdk %s appears in VM %s",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                        }
                    }

                    // Verify that all the created rdm specs are in the existing vmdk names list
                    for (RdmDeviceCreationSpec createdRdmSpec : rdmCreationSpecs) {
                        String vmdkName = cropVmdkName(createdRdmSpec.getVmdkFileName());
                        if (!existingVmdkNames.contains(vmdkName)) {
                            log.info(String.format("Vmdk %s does not appear in VM %s. Going to sleep for 10 seconds...",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                            performRetry = true;
                            break;
                        } else {
                            log.info(String.format("Vmdk %s appears in VM %s",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                        }
                    }

                    // retryNum has already been incremented. A sleep happens only when another
                    // read will follow, so the sixth read ends the loop without sleeping.
                    if (performRetry && retryNum <= maxRetries) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    } else {
                        break;
                    }
                } while (retryNum <= maxRetries);

                if (performRetry) {
                    log.error("Not all the added vmdks appear in VM " + sdsVmDeploymentTask.getMgmtIp());
                }

                return !performRetry;
            }

            private String createLogForDiskSpec(List<RdmDeviceCreationSpec> rdmCreationSpecs, List<VmdkDeviceCreationSpec> vmdkCreationSpecs) {
                StringBuilder builder = new StringBuilder();
                builder.append("RDMs:\n");
                for (RdmDeviceCreationSpec rdm : rdmCreationSpecs) {
                    builder.append(rdm.toString());
                }
                builder.append("\nVMDKs:\n");
                for (VmdkDeviceCreationSpec vmdk : vmdkCreationSpecs) {
                    builder.append(vmdk.toString());
                }
                return builder.toString();
            }

            /**
             * Keeps the text after the last '/' and drops the last extension. For example, "[ds]
             * vm/disk1.vmdk" becomes "disk1". A name without '/' keeps any datastore prefix: "[ds]
             * disk1.vmdk" becomes "[ds] disk1". A null name throws NullPointerException.
             */
            private String cropVmdkName(String vmdkName) {
                if (vmdkName.contains("/")) {
                    vmdkName = vmdkName.substring(vmdkName.lastIndexOf("/")+1);
                }
                if (vmdkName.contains(".")) {
                    vmdkName = vmdkName.substring(0, vmdkName.lastIndexOf("."));
                }
                return vmdkName;
            }

            /**
             * Returns a list of size copies of val. A size of 0 gives an empty list.
             */
            private LinkedList<Boolean> createClonedList(boolean val, int size) {
                LinkedList<Boolean> list = new LinkedList<>();
                for (int i=0; i<size; i++) {
                    list.add(val);
                }
                return list;
            }

            /**
             * Wraps the outer lookup and turns its PluginServiceException into
             * MethodInterruptedException with the same error code.
             */
            private Map<Integer, List<Integer>> getControllersMap() throws MethodInterruptedException {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                log(sdsVmDeploymentTask, LogLevel.INFO,"Getting SCSI controllers info for vm " + sdsVmDeploymentTask.getMgmtIp());
                try {
                    return InstallWizardServiceImpl.this.getControllersMap(isInstallProcess, pluginVmwareService, sdsVmDeploymentTask.getMgmtIp());
                } catch (PluginServiceException e) {
                    result.setErrorCode(e.getErrorCode());
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"Could not get Controllers map for " + sdsVmDeploymentTask.getMgmtIp(), e);
                    throw new MethodInterruptedException(result);
                }
            }

            /**
             * Builds specs for existing-vmdk tasks first, then for create-vmdk tasks, each at a
             * bus/slot taken from controllersMap. If any task gets no placement, the whole build
             * aborts. A datastore that is missing or not local fails only that existing-vmdk task,
             * and that task is skipped.
             */
            private LinkedList<VmdkDeviceCreationSpec> getVmdkDeviceCreationSpecs(Map<Integer, List<Integer>> controllersMap) throws MethodInterruptedException {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                LinkedList<VmdkDeviceCreationSpec> vmdkCreationSpecs = new LinkedList<>();
                try {
                    List<AddExistingVmdkTask> addExistingVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname());
                    if (!addExistingVmdkTasks.isEmpty()) {
                        log(sdsVmDeploymentTask, LogLevel.INFO,"Getting vmdk additions creation specs");
                    }
                    for (AddExistingVmdkTask task : addExistingVmdkTasks) {
                        // The placement is requested before the datastore checks, so it is also
                        // requested for tasks that are then skipped.
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 0, 3);

                        if (devicePlacement == null) {
                            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to retrieve bus/slot for " + task.getHostname() + " :" + task.getVmdkName());
                            throw new MethodInterruptedException(result);
                        }

                        DataStore datastore = null;
                        try {
                            log.info("Getting datastore information for " + task.getDsName());
                            datastore = pluginVmwareService.getDatastore(task.getHostname(), task.getDsName());
                        } catch (DatastoreNotFoundException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        } catch (RemoteException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        } catch (HostNotFoundException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        }

                        log.info("Got datastore information. Checking if it's local");
                        if (!datastore.isLocal()) {
                            task.setErrorCode(ErrorCode.VMWARE_DATASTORE_IS_NOT_LOCAL);
                            setTaskStatus(task, TaskStatus.FAILED, isInstallProcess);
                            log.error("datastore " + datastore.getName() + " is remote. failing task");
                            continue;
                        }
                        log.info("datastore " + datastore.getName() + " is local. continuing...");

                        log(sdsVmDeploymentTask, LogLevel.INFO,"slot for " + task.getDeviceId() + ":" + devicePlacement.getKey() + "," + devicePlacement.getValue());
                        // The task stores the name without an extension, so ".vmdk" is appended
                        // here. cropVmdkName strips it again when names are compared.
                        VmdkDeviceCreationSpec existingVmdkSpec = new VmdkDeviceCreationSpec(task.getDsName(), task.getVmdkName()+".vmdk",
                                0L, false, false, devicePlacement.getKey(), devicePlacement.getValue());
                        vmdkCreationSpecs.add(existingVmdkSpec);
                    }

                    for (CreateVmdkTask task : deviceTasksMngr.getCreateVmdkTasks(sdsVmDeploymentTask.getHostname())) {
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 0, 3);

                        if (devicePlacement == null) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to retrieve bus/slot for " + task.getHostname() + " :" + task.getVmdkName());
                            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                            throw new MethodInterruptedException(result);
                        }

                        log(sdsVmDeploymentTask, LogLevel.INFO,"slot for " + task.getDeviceId() + ":" + devicePlacement.getKey() + "," + devicePlacement.getValue());
                        // New disks get their size from the task, and their eager-zero setting
                        // comes from the server config. When that setting is off, the check after
                        // the add fails only existing vmdks, not these.
                        VmdkDeviceCreationSpec newDeviceSpec = new VmdkDeviceCreationSpec(task.getDsName(), task.getVmdkName()+".vmdk",
                                getVmdkSize(task), true, _persistenceService.getServerConfig().isVmdkEagerZeroed(),
                                devicePlacement.getKey(), devicePlacement.getValue());
                        vmdkCreationSpecs.add(newDeviceSpec);
                    }

                    // An empty list is returned when the host has no vmdk tasks.
                    return vmdkCreationSpecs;
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"getVmdkDeviceCreationSpecs failed with exception ", e);
                    result.setErrorCode(e.getErrorCode());
                    throw new MethodInterruptedException(result);
                }
            }

        }
    }
}
