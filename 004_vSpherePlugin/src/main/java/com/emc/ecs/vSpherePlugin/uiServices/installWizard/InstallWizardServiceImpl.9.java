package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NotEnoughMemoryForVmException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOnVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmNic;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class InstallWizardServiceImpl implements InstallWizardService {

    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    public enum LogLevel {
        INFO(),
        DEBUG(),
        ERROR()
    }

    private final PersistenceService _persistenceService;
    private final SshService _sshService;


    /**
     * Runs the install wizard steps on a separate thread, using the given general config, executor
     * and vSphere service.
     */
    public class Installer implements Runnable {
        private GeneralConfig generalConfig;

        private ExecutorService vmsDeploymentExecutor;
        private PluginVmwareService pluginVmwareService;

        /**
         * Deploys and configures one VM for its VmDeploymentTask and returns the CommandResult.
         */
        private class VMDeployer implements Callable<CommandResult> {
            private VmDeploymentTask task;

            /**
             * Holds the distributed switch name and port group name resolved for one network
             * label.
             */
            private class DswitchWithPortGroup {
                public String dSwitchName;
                public String portGroupName;

                private DswitchWithPortGroup(String dSwitchName, String portGroupName) {
                    this.dSwitchName = dSwitchName;
                    this.portGroupName = portGroupName;
                }
            }

            /**
             * Mark the given task as failed and update its status in deployment.cfg file.
             */
            private void updateVmDeploymentTaskError(VmDeploymentTask vmDeployTask, Exception exception, CommandResult result, ErrorCode errorCode) {
                // An explicit errorCode takes precedence over the code carried by a
                // PluginServiceException. For any other exception, the existing codes on the task
                // and result stay as they are. Error details are set only when a message exists.
                vmDeployTask.setStatus(TaskStatus.FAILED);
                if (errorCode != null) {
                    vmDeployTask.setErrorCode(errorCode);
                    result.setErrorCode(errorCode);
                } else if (exception instanceof PluginServiceException) {
                    PluginServiceException pluginExc = (PluginServiceException) exception;
                    vmDeployTask.setErrorCode(pluginExc.getErrorCode());
                    result.setErrorCode(pluginExc.getErrorCode());
                }
                if (exception != null && exception.getMessage() != null) {
                    vmDeployTask.setErrorDetails(formatErrorDetails(exception.getMessage()));
                }
                updateVmDeploymentTaskStatus(vmDeployTask);
            }


            /**
             * Update given task status in deployment.cfg file
             */
            private void updateVmDeploymentTaskStatus(VmDeploymentTask vmDeployTask) {
                try {
                    // A failure to persist is logged and not rethrown, so callers go on as if the
                    // status was saved.
                    _persistenceService.updateTaskStatus(vmDeployTask);
                } catch (PluginServiceException updateException) {
                    log(task, LogLevel.ERROR, "Was unable to update deployment task status in the configuration file", updateException);
                }
            }

            /**
             * Deploy VM
             * Steps:
             * 1. Clone the VM image using vmware client
             * 2. Get vm mor id using vmware client
             * 3. Update the vm mor id in the deployment cfg file
             * 4. Set VM nics
             * 5. Start the VM
             * 6. Try to connect to the VM (using SSH), to make sure it is up and running.
             *
             * @param result deployment result
             * @return deployment result
             */
            private CommandResult deployVm(CommandResult result) {
                // Each step that fails records the failure on the task and returns at once with
                // the error code set on result. Failures in saving the morId, setting the
                // annotation, reading the power state and enabling auto-start are only logged, and
                // deployment goes on.
                log.info("deployVm()");
                result.setEventData(task.getName());

                // Clone the VM image
                try {
                    // result is replaced by the cloner's result, so cloning must itself report
                    // SUCCESS for the check below to pass. An interrupt or a failure inside the
                    // cloner sets EXECUTION_ERROR on the original result.
                    result = vmsDeploymentExecutor.submit(new VmClonner()).get();
                } catch (InterruptedException e) {
                    log(task, LogLevel.ERROR, "", e);
                    updateVmDeploymentTaskError(task, e, result, ErrorCode.EXECUTION_ERROR);
                } catch (ExecutionException e) {
                    log(task, LogLevel.ERROR, "", e);
                    updateVmDeploymentTaskError(task, e, result, ErrorCode.EXECUTION_ERROR);
                }

                if (result.getErrorCode() != ErrorCode.SUCCESS) {
                    return result;
                }

                //----   Wait to allow vCenter to update morIds of all VMs, including the newly deployed VM
                log(task, LogLevel.INFO, String.format("Waiting 10 seconds until the new deployed VM's (%s) morID is updated within vCenter", task.getName()));
                try {
                    // An interrupt only cuts this wait short; deployment goes on.
                    Thread.sleep(10 * 1000L);
                } catch (InterruptedException e) {
                }

                //---- Retrieve morID of deployed VM
                long startMilisecs = new Date().getTime();
                String vmMorId = null;
                PluginServiceException vmMorIdException = null;
                // An attempt is made, then a 10-second wait follows, and the deadline is checked
                // after that wait. This gives about 30 attempts within 5 minutes, after the
                // earlier 10-second wait. A successful attempt breaks out before the wait. The
                // stop check runs before every attempt.
                do {
                    try {
                        if (!canContinueDeployment()) {
                            log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                            updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                            result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                            return result;
                        }

                        log(LogLevel.INFO, String.format("Try to get morID for VM %s (ip: %s)", task.getName(), task.getMgmtIp()));
                        vmMorId = pluginVmwareService.getVmMorId(task.getMgmtIp());
                        log(task, LogLevel.INFO, String.format("Successfully retrieved morID (%s) for VM %s (ip %s)", vmMorId, task.getName(), task.getMgmtIp()));
                        break;
                    } catch (PluginServiceException e1) {
                        log(task, LogLevel.INFO, String.format("Could not retrieve morID (%s) for VM %s (ip %s). Try again in 10 seconds", vmMorId, task.getName(), task.getMgmtIp()));
                        vmMorIdException = e1;
                    }
                    try {
                        Thread.sleep(10 * 1000L);
                    } catch (InterruptedException e) {
                    }

                } while (startMilisecs + 5 * 60 * 1000L > new Date().getTime());

                // A null morId means the deadline passed without success. The last
                // PluginServiceException is passed with a null code, so the task takes its error
                // code from that exception.
                if (vmMorId == null) {
                    updateVmDeploymentTaskError(task, vmMorIdException, result, null);
                    return result;
                }

                // update the VM mor id in the deployment.cfg file
                task.setVmId(vmMorId);

                // updateVmIdsInTasks takes a list, so the single task is wrapped. A save failure
                // is only logged, and deployment goes on with the morId held in memory.
                List<VmDeploymentTask> wrapper = new ArrayList<VmDeploymentTask>();
                wrapper.add(task);
                try {
                    _persistenceService.updateVmIdsInTasks(wrapper);
                } catch (PluginServiceException e2) {
                    log(task, LogLevel.ERROR, String.format("Failed to update vm morId for VM %s in deployment.cfg", task.getName()));
                }

                //--- Prepare network settings for newly deployed VM
                List<Integer> adaptersList = new ArrayList<Integer>();
                List<String> portGroupList = new ArrayList<String>();
                List<String> dSwitchList = new ArrayList<String>();
                List<Boolean> connectedList = new ArrayList<Boolean>();

                List<VmNic> vmNics;
                try {
                    if (!canContinueDeployment()) {
                        log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                        updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                        result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                        return result;
                    }
                    vmNics = pluginVmwareService.getVmNics(vmMorId);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to get VM nics for " + task.getName(), e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                //--- Get the distributed switches of the vCenter
                List<DistributedSwitch> dSwitches = new ArrayList<DistributedSwitch>();
                try {
                    dSwitches = pluginVmwareService.getDistributedSwitches();
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to get dSwitches from the vCenter", e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                // Sorting makes the NIC assignment below independent of the order returned by
                // getVmNics.
                List<Integer> keys = new ArrayList<Integer>(vmNics.size());
                for (VmNic vmNic : vmNics) {
                    keys.add(Integer.valueOf(vmNic.getKey()));
                }
                Collections.sort(keys);

                // find the relevant portGroup & switch name for the management interface
                DswitchWithPortGroup dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getMgmtNetworkLabel(), dSwitches);
                // The keys are sorted, so the lowest NIC key is always the management adapter, the
                // next the data adapter and the third the second data adapter. For example, keys
                // 4002, 4000, 4001 give management 4000, data 4001 and data2 4002. The VM needs as
                // many NICs as there are configured networks; with fewer, keys.get throws
                // IndexOutOfBoundsException.
                adaptersList.add(keys.get(0));
                portGroupList.add(dSwitchAndPg.portGroupName);
                dSwitchList.add(dSwitchAndPg.dSwitchName);
                connectedList.add(Boolean.valueOf(true));

                // find the relevant portGroup & switch name for the data interface
                if (generalConfig.getDataNetworkLabel() != null) {
                    dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getDataNetworkLabel(), dSwitches);
                    adaptersList.add(keys.get(1));
                    portGroupList.add(dSwitchAndPg.portGroupName);
                    dSwitchList.add(dSwitchAndPg.dSwitchName);
                    // The data adapter is always attached to its port group, but it is connected
                    // only when the task has a data IP.
                    connectedList.add(Boolean.valueOf(task.getDataIp() != null));
                }

                // find the relevant portGroup & switch name for the second data interface
                if (generalConfig.getDataNetworkLabel2() != null) {
                    dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getDataNetworkLabel2(), dSwitches);
                    // This always uses the third key, even when no first data label is set, so the
                    // second NIC then stays unchanged.
                    adaptersList.add(keys.get(2));
                    portGroupList.add(dSwitchAndPg.portGroupName);
                    dSwitchList.add(dSwitchAndPg.dSwitchName);
                    connectedList.add(Boolean.valueOf(task.getDataIp2() != null));
                }

                // connect the nics of the new VM to the relevant dSwitches & portGroups selected
                try {
                    pluginVmwareService.changeVMNetowrks(vmMorId, adaptersList, portGroupList, dSwitchList, connectedList);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to update network configurations VM " + task.getName(), e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                // Mark the VM with an annotation; a failure here is only logged
                try {
                    pluginVmwareService.setVmAnnotation(vmMorId, "ScaleIO VM:");
                } catch (Exception e) {
                    log(task, LogLevel.ERROR, String.format("Failed to set annotation \"%s\" to VM %s", "ScaleIO VM:", vmMorId), e);
                }

                //----------------------------------------------------------------------------
                // 1. Wait to be sure that on vm was set all network info
                log(task, LogLevel.INFO, String.format("Waiting 10 seconds to check connection to the deployed VM %s", task.getName()));
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }


                // 2. If vm is powered off try to power on vm
                try {
                    String powerState = pluginVmwareService.getVmPowerState(vmMorId);
                    // Only "poweredOff" triggers a power-on; any other state goes straight to the
                    // SSH check.
                    if (powerState.equals("poweredOff")) {

                        boolean poweredOn = false;
                        ErrorCode error = null;
                        try {
                            pluginVmwareService.powerOnVm(vmMorId, task.getHostname());
                            poweredOn = true;
                        } catch (PowerOnVirtualMachineException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause %s",
                                    e.getCause()), e);
                        } catch (HostNotFoundException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause host %s not found",
                                    task.getHostname()), e);
                        } catch (VirtualMachineNotFoundException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause vm with id %s not found",
                                    vmMorId), e);
                        } catch (RemoteException e) {
                            log(task, LogLevel.ERROR, "Can't power on a vm", e);
                        } catch (NotEnoughMemoryForVmException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause %s",
                                    e.getCause()), e);
                            // Only a memory shortage gets its own code; every other power-on
                            // failure becomes VMWARE_CANNOT_POWER_ON_VM.
                            error = ErrorCode.VMWARE_NOT_ENOUGH_RAM;
                        }

                        if (!poweredOn) {
                            log(task, LogLevel.ERROR, "vm is not powered on");
                            // The error code is set on result but not on the task.
                            task.setStatus(TaskStatus.FAILED);
                            updateVmDeploymentTaskStatus(task);
                            result.setErrorCode(error != null ? error : ErrorCode.VMWARE_CANNOT_POWER_ON_VM);
                            return result;
                        }
                    }
                } catch (VirtualMachineNotFoundException e) {
                    log(task, LogLevel.ERROR, String.format("Error checking if VM %s is up", vmMorId), e);

                } catch (RemoteException e) {
                    log(task, LogLevel.ERROR, String.format("Error checking if VM %s is up", vmMorId), e);
                }


                //---- Try to connect to the SVM over SSH

                boolean doReboot = true;
                startMilisecs = new Date().getTime();

                // This loop ends when SSH connects and no controllers had to be created, or when
                // SSH connects after the one reboot. It also ends on a PluginServiceException
                // other than an SSH connection failure or timeout, or when 5 minutes have passed
                // since startMilisecs. doReboot allows at most one reboot across both branches.
                // After that, connection failures are retried with no wait.
                do {
                    try {
                        if (!canContinueDeployment()) {
                            log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                            updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                            result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                            return result;
                        }
                        log(task, LogLevel.INFO, String.format("Try to connect to VM %s using ip %s", task.getName(), task.getMgmtIp()));
                        // These are the same login credentials that changeCredentials later
                        // replaces with the configured OS password.
                        _sshService.checkCredentials(task.getMgmtIp(), "root", "admin",
                                2);
                        log(task, LogLevel.INFO, String.format("Successfully connected to VM %s using ip %s", task.getName(), task.getMgmtIp()));

                        boolean createdControllers = false;

                        if (doReboot) {

                            // The VM is rebooted only when controllers were actually added;
                            // otherwise it counts as ready.
                            createdControllers = createControllersIfMissing(vmMorId, task);

                            if (createdControllers) {

                                // we already tried to reboot
                                doReboot = false;
                                // let's give some time before try to reboot the vm
                                try {
                                    Thread.sleep(10 * 1000L);
                                } catch (InterruptedException e) {
                                }

                                // The wait above gives the VM time before the reboot. After it,
                                // the loop reconnects with doReboot false and breaks on success.
                                pluginVmwareService.rebootVm(vmMorId);
                            } else {
                                break;
                            }


                        } else {
                            break;
                        }

                    } catch (PluginServiceException e1) {

                        if (e1.getErrorCode() == ErrorCode.SSH_CONNECTION_FAILED
                                || e1.getErrorCode() == ErrorCode.SSH_CONNECTION_TIMED_OUT) {

                            // On the first connection failure, controllers are created if missing
                            // and the VM is rebooted blindly. The 10-second wait gives it time
                            // before the next SSH attempt.
                            if (doReboot) {
                                doReboot = false;
                                try {

                                    createControllersIfMissing(vmMorId, task);
                                    pluginVmwareService.rebootVm(vmMorId);
                                    try {
                                        Thread.sleep(10 * 1000L);
                                    } catch (InterruptedException e) {
                                    }
                                } catch (RemoteException e) {
                                    log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                                } catch (VirtualMachineNotFoundException e) {
                                    log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                                }

                            }

                        } else {
                            break;
                        }

                    } catch (RemoteException e) {
                        log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                    } catch (VirtualMachineNotFoundException e) {
                        log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                    }
                } while (startMilisecs + 5 * 60 * 1000 > new Date().getTime());

                // This is reached however the SSH loop ended, including when the deadline passed
                // without a connection. No path after the loop marks the task failed.
                try {
                    pluginVmwareService.enableVmAutoStartOnHost(task.getHostname(), vmMorId);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, String.format("Failed to set vm %s in auto start on ESX %s", vmMorId, task.getHostname()));
                    // An auto-start failure is only logged; the task is still saved as SUCCEEDED
                    // with SUCCESS.
                    task.setStatus(TaskStatus.SUCCEEDED);
                    task.setErrorCode(ErrorCode.SUCCESS);
                    updateVmDeploymentTaskStatus(task);
                    result.setErrorCode(ErrorCode.SUCCESS);
                    return result;
                }

                // Mark the task as succeeded
                task.setStatus(TaskStatus.SUCCEEDED);
                updateVmDeploymentTaskStatus(task);
                return result;
            }

            private CommandResult changeCredentials(CommandResult result) {
                log(task, LogLevel.INFO, "changeCredentials()");


                // When the deployment is stopped, this returns before reading or changing the
                // credentials task.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                ChangeCredentialsTask changeCredsTask;
                // Retrieve the Change Credentials granular Task for the given VM
                try {
                    changeCredsTask = _persistenceService.getChangeCredentialsTask(task);
                } catch (PluginServiceException persistenceException) {
                    log(task, LogLevel.ERROR, "Error while reading Change Credentials Task for " + task.getName(), persistenceException);
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    return result;
                }

                // A missing task or one already SUCCEEDED is skipped. In that case result comes
                // back with whatever error code it already had.
                if ((changeCredsTask != null) && (changeCredsTask.getStatus() != TaskStatus.SUCCEEDED)) {
                    log(LogLevel.INFO, "Changing root credentials for SVM " + changeCredsTask.getIp());
                    setTaskStarted(changeCredsTask);

                    boolean continueImportKey = true;
                    try {
                        try {
                            _sshService.changeRootPassword(changeCredsTask.getIp(), "root", "admin",
                                    generalConfig.getDecryptedOsPassword());
                            log(task, LogLevel.INFO, "Successfully changed root credentials for SVM " + changeCredsTask.getIp());
                        } catch (PluginServiceException changeCredsException) {
                            // An authentication failure means the credentials were already changed before,
                            // so the step counts as done
                            if (changeCredsException.getErrorCode() == ErrorCode.SSH_AUTHENTICATION_FAILURE) {
                                log(task, LogLevel.INFO, "Received authentication error while trying to change root credentials for " + task.getName() + " - " +
                                        "the credentials has already been changed before, marking the task as SUCCESSFUL");
                            } else {
                                log(task, LogLevel.ERROR, "Failed to change root creds for VM " + task.getName(), changeCredsException);
                                setTaskFailed(changeCredsTask, changeCredsException.getErrorCode(), changeCredsException.getMessage());
                                result.setErrorCode(changeCredsException.getErrorCode());
                                continueImportKey = false;
                            }
                        }
                        // The key import runs after a successful password change, and also after
                        // an authentication failure. It logs in with the new OS password in both
                        // cases.
                        if (continueImportKey) {
                            // Import the ScaleIO key after changing the credentials of the VM
                            try {
                                _sshService.importKey(changeCredsTask.getIp(), "root", generalConfig.getDecryptedOsPassword());
                                changeCredsTask.setStatus(TaskStatus.SUCCEEDED);
                                result.setErrorCode(ErrorCode.SUCCESS);

                            } catch (PluginServiceException e) {
                                log(task, LogLevel.ERROR, "Failed to import ScaleIO key on VM " + task.getName(), e);
                                setTaskFailed(changeCredsTask, e.getErrorCode(), e.getMessage());
                                result.setErrorCode(e.getErrorCode());
                            }
                        }

                        // The credentials task status is saved whether the steps succeeded or
                        // failed. A save failure is only logged.
                        try {
                            _persistenceService.updateTaskStatus(changeCredsTask);
                        } catch (PluginServiceException e) {
                            log(task, LogLevel.ERROR, "Was unable to update change credentials task status for VM " + task.getName(), e);
                        }
                    } catch (Throwable e) {
                        log.error("Received runtime exception while performing initial configuration for " + changeCredsTask.getIp(), e);
                        setTaskFailed(changeCredsTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                        result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    }
                }
                return result;
            }
        }


    }
}
