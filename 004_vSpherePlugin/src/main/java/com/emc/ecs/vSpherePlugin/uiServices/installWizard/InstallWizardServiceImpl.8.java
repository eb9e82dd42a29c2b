package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.InsufficientDiskSpaceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
    public enum LogLevel {INFO, DEBUG, ERROR}

    private final PersistenceService _persistenceService;

    /**
     * Runs a deployment and shares the template pool, its lock and the general config with the
     * deployer classes nested inside it.
     */
    public class Installer implements Runnable {
        private PluginVmwareService pluginVmwareService;
        private List<String> availableTemplateIds;
        private Object templateListLock = new Object();
        private GeneralConfig generalConfig;

        /**
         * Deploys one SVM task, then changes credentials, then installs LIA and sets its install
         * id on nodes that are not the Installation Manager.
         */
        private class VMDeployer implements Callable<CommandResult> {
            private VmDeploymentTask task;

            @Override
            public CommandResult call() throws Exception {
                log(task, LogLevel.INFO, " Start deploying a new SVM " + task.getName());
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                // Tasks that already succeeded skip the deploy step but still go through
                // credential change and LIA setup, which makes reruns resumable.
                if (task.getStatus() != TaskStatus.SUCCEEDED) {
                    try {
                        result = deployVm(result);
                    } catch (Throwable e) {
                        log.error("received runtime error while deploying SVM " + task.getName(), e);
                        setTaskFailed(task, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    }
                    if (result.getErrorCode() != ErrorCode.SUCCESS) {
                        return result;
                    }
                }
                if (result.getErrorCode() == ErrorCode.SUCCESS) {
                    result = changeCredentials(result);
                }

                // Installation Manager nodes get no LIA install and no install id.
                if (task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER) == false) {
                    if (result.getErrorCode() == ErrorCode.SUCCESS) {
                        runLIAInstaller(task);
                    }

                    // Runs whatever the credential change returned. A failure here is only logged
                    // and does not change the result.
                    try {
                        DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                        setInstallIdOnLIA(task.getMgmtIp(), cfg);
                    } catch (PluginServiceException e) {
                        log(LogLevel.ERROR, String.format("Could not set install id on LIA for %s", task.getMgmtIp()), e);
                    }
                } else {
                    log(LogLevel.INFO, "Not installing LIA on Installation Manager node");
                }

                return result;
            }

            private boolean runLIAInstaller(VmDeploymentTask vmDeploymentTask) throws PluginServiceException {
                log(vmDeploymentTask, LogLevel.INFO, "runLIAInstaller()");
                InstallPackageTask liaInstallTask = null;
                try {
                    liaInstallTask = _persistenceService.getLIAInstallTask(vmDeploymentTask);
                } catch (PluginServiceException e) {
                    log(vmDeploymentTask, LogLevel.ERROR, "Could not retrieve LIA install task for " + vmDeploymentTask.toString(), e);
                }

                // A missing task, which includes a failed lookup, or one that already succeeded
                // leaves nothing to install and counts as success.
                if (liaInstallTask == null || liaInstallTask.getStatus() == TaskStatus.SUCCEEDED) {
                    return true;
                }

                // The decrypted LIA token is passed to the installer as "TOKEN=<token>".
                String installParam = "TOKEN=" + generalConfig.getDecryptedLiaToken();
                liaInstallTask.setInstallParam(installParam);
                boolean success = runAndUpdateTask(new PackageInstaller(liaInstallTask), liaInstallTask, true);
                // The task status is stored whether or not the install succeeded. A storage
                // failure is logged, and the install outcome is still returned.
                try {
                    _persistenceService.updateTaskStatus(liaInstallTask);
                } catch (PluginServiceException e) {
                    log(vmDeploymentTask, LogLevel.ERROR, "Could not store update for LIA package install task: " + liaInstallTask.toString(), e);
                }
                return success;
            }

            /**
             * Clones the VM of the enclosing VMDeployer's task from a template taken from the
             * shared pool.
             */
            private class VmClonner implements Callable<CommandResult> {

                @Override
                public CommandResult call() throws Exception {
                    return cloneVM();
                }

                private CommandResult cloneVM() {
                    CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                    log(VMDeployer.this.task, LogLevel.INFO, "cloneVM()");
                    // Checked before taking a template, so a stopped deployment never holds one
                    // from the pool.
                    if (!canContinueDeployment()) {
                        log(VMDeployer.this.task, LogLevel.INFO, "Detected that deplyoment process has been stopped - do not start clonning");
                        result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                        return result;
                    }
                    log(LogLevel.INFO, "Start cloning vm " + VMDeployer.this.task.getMgmtIp());
                    List<String> dnsList = new ArrayList<>();
                    if (generalConfig.getDns1() != null) {
                        dnsList.add(generalConfig.getDns1());
                    }
                    if (generalConfig.getDns2() != null) {
                        dnsList.add(generalConfig.getDns2());
                    }
                    // Stays null when neither DNS server is set. Otherwise it holds dns1 then
                    // dns2, skipping whichever is null.
                    String[] dnsArr = null;
                    if (dnsList.isEmpty() == false) {
                        if (dnsList.size() == 1) {
                            dnsArr = new String[]{dnsList.get(0)};
                        } else if (dnsList.size() == 2) {
                            dnsArr = new String[]{dnsList.get(0), dnsList.get(1)};
                        }
                    }
                    // Fixed fallback addresses are used when the task has no data IPs.
                    String dataIp = VMDeployer.this.task.getDataIp() != null ? VMDeployer.this.task.getDataIp() : "10.0.0.1";
                    String dataIp2 = VMDeployer.this.task.getDataIp2() != null ? VMDeployer.this.task.getDataIp2() : "20.0.0.1";

                    String availableTemplateId = null;
                    // availableTemplateIds is a pool shared by concurrent cloners, and each clone
                    // takes one template id for its own use. Every exit path after this block puts
                    // the id back under the same lock.
                    synchronized (templateListLock) {
                        // An empty pool fails the task at once. It does not wait for another clone
                        // to release a template.
                        if (availableTemplateIds.isEmpty()) {
                            log(LogLevel.ERROR, "Could not find available template id to clone VM " + VMDeployer.this.task.getName());
                            VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
                            return result;
                        }
                        availableTemplateId = availableTemplateIds.get(0);
                        availableTemplateIds.remove(0);
                    }

                    setTaskStarted(VMDeployer.this.task);
                    try {
                        // A null or empty subnet mask falls back to 255.255.255.0. A null or empty
                        // default gateway passes null instead of an array.
                        pluginVmwareService.cloneVmFromTemplate(
                            availableTemplateId
                            , VMDeployer.this.task.getDsName()
                            , VMDeployer.this.task.getHostname()
                            , "Canada/Eastern"
                            , VMDeployer.this.task.getOsHostName()
                            , VMDeployer.this.task.getMgmtIp()
                            , dataIp
                            , dataIp2
                            , dnsArr
                            , VMDeployer.this.task.getDefaultGateway() != null && !VMDeployer.this.task.getDefaultGateway().isEmpty() ? new String[]{VMDeployer.this.task.getDefaultGateway()} : null
                            , VMDeployer.this.task.getMgmtSubnetMask() != null && !VMDeployer.this.task.getMgmtSubnetMask().isEmpty() ? VMDeployer.this.task.getMgmtSubnetMask() : "255.255.255.0"
                            , VMDeployer.this.task.getDataSubnetMask() != null && !VMDeployer.this.task.getDataSubnetMask().isEmpty() ? VMDeployer.this.task.getDataSubnetMask() : "255.255.255.0"
                            , VMDeployer.this.task.getDataSubnetMask2() != null && !VMDeployer.this.task.getDataSubnetMask2().isEmpty() ? VMDeployer.this.task.getDataSubnetMask2() : "255.255.255.0"
                            , VMDeployer.this.task.getName()
                            , VMDeployer.this.task.getMemorySizeInMb()
                            , !VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)
                            , VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER) ? 0 : -1
                            , -1
                            , !VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)
                        );
                    } catch (VirtualMachineAlreadyExistsException e) {
                        // A VM that already exists counts as success, so a rerun continues with
                        // the later steps.
                        log(VMDeployer.this.task, LogLevel.INFO, "The VM " + VMDeployer.this.task.getName() + " already exists, continue"
                            + " deployment");
                        VMDeployer.this.task.setStatus(TaskStatus.SUCCEEDED);
                        result.setErrorCode(ErrorCode.SUCCESS);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    } catch (InsufficientDiskSpaceException e) {
                        log(VMDeployer.this.task, LogLevel.ERROR, "The VM " + VMDeployer.this.task.getName() + "could not been created because of "
                            + "insufficient space on DS " + VMDeployer.this.task.getDsName(), e);
                        VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                        VMDeployer.this.task.setErrorCode(ErrorCode.INSUFFICIENT_SPACE_ON_DATASTORE);
                        VMDeployer.this.task.setErrorDetails(VMDeployer.this.task.getDsName());
                        // The failure is stored before returning so the task record shows the
                        // datastore name.
                        updateVmDeploymentTaskStatus(VMDeployer.this.task);
                        result.setErrorCode(ErrorCode.INSUFFICIENT_SPACE_ON_DATASTORE);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    } catch (Exception e) {
                        log(VMDeployer.this.task, LogLevel.ERROR, "Failed to clone SVM " + VMDeployer.this.task.getName(), e);
                        VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                        VMDeployer.this.task.setErrorCode(ErrorCode.VMWARE_FAILED_CLONE_VM_FROM_TEMPLATE);
                        VMDeployer.this.task.setErrorDetails(formatErrorDetails(e.getMessage()));
                        updateVmDeploymentTaskStatus(VMDeployer.this.task);
                        result.setErrorCode(ErrorCode.VMWARE_FAILED_CLONE_VM_FROM_TEMPLATE);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    }
                    log(VMDeployer.this.task, LogLevel.INFO, "Finished cloning vm " + VMDeployer.this.task.getMgmtIp());
                    synchronized (templateListLock) {
                        availableTemplateIds.add(availableTemplateId);
                    }
                    return result;
                }
            }

            private DswitchWithPortGroup getDswitchAndPortGroup(String portWithDswitch, List<DistributedSwitch> dSwitches) {
                log.info(String.format("getDswitchAndPortGroup(portWithDswitch=[%s], dSwitches=[%s])", portWithDswitch, dSwitches));
                // A name without "(" is taken as a plain port group with no distributed switch.
                if (portWithDswitch.indexOf("(") < 0) {
                    return new DswitchWithPortGroup(null, portWithDswitch);
                }

                for (DistributedSwitch dSwitch : dSwitches) {
                    // lastIndexOf picks the trailing switch name, so a port group whose own name
                    // contains the switch name is still cut at the parenthesised suffix.
                    int startIdxForDswitchName = portWithDswitch.lastIndexOf(dSwitch.getName());
                    if (startIdxForDswitchName < 0) {
                        continue;
                    }
                    // Assumes the form "portGroup (dSwitch)", where the two characters before the
                    // switch name are " (". For "PG1 (DSW1)", lastIndexOf gives 5 and substring(0,
                    // 3) gives "PG1". A switch name found at index 0 or 1 makes the end index
                    // negative, and substring throws.
                    String portGroupNameToFind = portWithDswitch.substring(0, startIdxForDswitchName - 2);
                    for (String portGroupNameInDswitch : dSwitch.getPortGroupNames()) {
                        if (portGroupNameInDswitch != null && portGroupNameInDswitch.equals(portGroupNameToFind)) {
                            return new DswitchWithPortGroup(dSwitch.getName(), portGroupNameInDswitch);
                        }
                    }
                }
                log.error("Distributed switches and their port groups do not match full port group name from deployment.cfg");
                // With no match, the full string is returned as the port group name and the switch
                // name is null, the same as the plain case.
                return new DswitchWithPortGroup(null, portWithDswitch);
            }

            /**
             * Result of port group parsing. A null dSwitchName means no distributed switch was
             * named or matched.
             */
            private class DswitchWithPortGroup {
                public String dSwitchName;
                public String portGroupName;
                private DswitchWithPortGroup(String dSwitchName, String portGroupName) {
                    this.dSwitchName = dSwitchName;
                    this.portGroupName = portGroupName;
                }
            }
        }
    }
}
