package com.emc.ecs.vSpherePlugin.uiServices.installWizard;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SwitchToClusterModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmClusterInfo;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class InstallWizardServiceImpl implements InstallWizardService {

    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
    /**
     * These levels select the severity used by the static log helper.
     */
    public enum LogLevel {
        INFO,
        DEBUG,
        ERROR
    }
    private final MdmService _mdmService;
    private final PersistenceService _persistenceService;
    private final MdmCmdService _mdmCmdService;
    private final SshService _sshService;

    /**
     * This is an inner class, so it uses the outer instance's MDM, persistence, command and SSH
     * services.
     */
    public class Installer implements  Runnable {

        private GeneralConfig generalConfig;

        private ExecutorService sdcPoolExecutor;
        private ExecutorService sdsPoolExecutor;
        private ExecutorService clusterPoolExecutor;
        private PluginVmwareService pluginVmwareService;

        /**
         * The steps are chained: iSCSI installs only after the SDC install succeeds, and mapping
         * runs only after both succeed. The mapping result is not checked.
         */
        private class SDCDeployer implements Runnable {

            private VmDeploymentTask sdcVmDeploymentTask;

            public SDCDeployer(VmDeploymentTask sdcDeployTask) {
                this.sdcVmDeploymentTask = sdcDeployTask;
            }

            @Override
            public void run() {
                boolean isSucceeded = false;
                isSucceeded = runSdcInstaller(this.sdcVmDeploymentTask);
                if (isSucceeded) {
                    isSucceeded = runIScsiInstaller(this.sdcVmDeploymentTask);
                }
                if (isSucceeded) {
                    runIscsiMapping(this.sdcVmDeploymentTask);
                }
            }
        }

        /**
         * Readies one VM and then queues its role deployers. A new VM is deployed, while an
         * existing VM only gets memory added. Nothing is queued if that first step fails.
         */
        private class NonClusterInstaller implements Runnable {
            private VmDeploymentTask vmDeploymentTask;

            public NonClusterInstaller(VmDeploymentTask deployTask) {
                this.vmDeploymentTask = deployTask;
            }
            @Override
            public void run() {
                boolean isSucceeded;
                if (!vmDeploymentTask.getExistingVm()) {
                    isSucceeded = deployVm();
                } else {
                    isSucceeded = addMemoryToVm();
                }

                // continue only if no errors
                if (isSucceeded) {
                    // Roles are checked independently, so a VM with both SDS and SDC roles is
                    // queued on both executors and the two run concurrently.
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.SDS)) {
                        sdsPoolExecutor.execute(new SDSDeployer(this.vmDeploymentTask));
                    }
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.SDC)) {
                        sdcPoolExecutor.execute(new SDCDeployer(this.vmDeploymentTask));
                    }
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                        // the installation manager deployment runs in its own thread
                        Thread imDeployer = new Thread(new InstallationManagerDeployer(this.vmDeploymentTask));
                        // This thread is not joined, so run() returns without waiting for the
                        // installation manager deployment.
                        imDeployer.start();
                    }
                }
            }

            private boolean deployVm() {
                InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.INFO, "deploying vm");
                boolean isSucceeded = runAndUpdateTask(new VMDeployer(this.vmDeploymentTask), this.vmDeploymentTask, false);
                if (isSucceeded == false) {
                    InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.ERROR, "failed to deploy vm");
                    return isSucceeded;
                }
                // A failure to persist the status is only logged. The VM is deployed, so the
                // method still reports success.
                try {
                    _persistenceService.updateTaskStatus(this.vmDeploymentTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.ERROR, "failed to update task status");
                }
                return isSucceeded;
            }

            /**
             * A null task means no memory change is configured, and that counts as success.
             * STARTED is persisted before the hot add, so an interrupted run leaves the task in
             * STARTED rather than PENDING.
             */
            private boolean addMemoryToVm() {
                InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.INFO, "addMemoryToVm()");
                HotAddMemoryTask task;
                try {
                    task = _persistenceService.getHotAddMemoryTask(this.vmDeploymentTask);
                    if (task == null)
                        return true;
                } catch (PluginServiceException e) {
                    log.error("Failed to read deployment configuration", e);
                    return false;
                }
                try {
                    task.setStatus(TaskStatus.STARTED);
                    _persistenceService.updateTaskStatus(task);
                    MemoryHotAddServiceImpl.addMemoryToVm(task.getMemoryInMb(), task.getIp(), pluginVmwareService);
                    task.setStatus(TaskStatus.SUCCEEDED);
                    _persistenceService.updateTaskStatus(task);
                    return true;
                } catch (PluginServiceException e) {
                    log.error("failed to add memory to vm", e);
                    task.setStatus(TaskStatus.FAILED);
                    task.setErrorCode(e.getErrorCode());
                }
                // A failure to save the FAILED status is only logged. The method still returns
                // false.
                try {
                    _persistenceService.updateTaskStatus(task);
                } catch (PluginServiceException e1) {
                    log.error("Failed to update deployment configuration", e1);
                }
                return false;
            }
        }

        /**
         * Runs the cluster steps in a fixed order: cluster VMs, cluster installers, primary MDM,
         * secondary MDM, tie-breaker, switch to cluster mode, then system name. Each persisted
         * step whose status is already SUCCEEDED is skipped, so a rerun resumes after the last
         * completed step. A null task also skips its step.
         */
        private boolean deployScaleIOCluster() {
            boolean allSucceeded;
            InstallWizardServiceImpl.log(LogLevel.INFO, "Start deploying a new cluster");

            // RUN CLUSTER SVM TASKS
            allSucceeded = runClsuterVmsDeployment(this.clusterPoolExecutor);
            if (allSucceeded == false) {
                InstallWizardServiceImpl.log(LogLevel.INFO, "Failed to deploy all the cluster SVMs.");
                return allSucceeded;
            }


            // RUN CLUSTER INSTALLERS TASKS
            allSucceeded = runClusterInstallers(this.clusterPoolExecutor);
            if (allSucceeded == false) {
                return allSucceeded;
            }


            // ADD PRIMARY MDM TASK
            if (canContinueDeployment() == false) return false;
            AddPrimaryMdmTask addPrimaryMdmTask;
            try {
                addPrimaryMdmTask = _persistenceService.getDeploymentConfig().getAddPrimaryMdmTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log.error("Failed to retrieve deployment cfg from the persistence", e);
                return false;
            }
            // nothing to do when the primary MDM task has already succeeded
            if (addPrimaryMdmTask != null && addPrimaryMdmTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(addPrimaryMdmTask);
                try {
                    addPrimaryMdm(addPrimaryMdmTask);
                    registerSystem();
                    // The cluster id was set by registerSystem just above. A null or non-numeric
                    // id throws NumberFormatException, which the Throwable catch below records as
                    // RUNTIME_EXCEPTION.
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    // The license type is matched case-insensitively. For any other value no
                    // license call is made, so the system keeps its default.
                    boolean limitedCapacity = "limitCapacityLicense".equalsIgnoreCase(this.generalConfig.getLicenseType());
                    if (limitedCapacity) {
                        _mdmCmdService.setInitialLicenseType(mdmId, limitedCapacity);
                    }
                    setTaskSucceeded(addPrimaryMdmTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error(String.format("Failed configure primary mdm: %s",
                            addPrimaryMdmTask), e);
                    setTaskFailed(addPrimaryMdmTask, e.getErrorCode(), e.getMessage());
                    return false;
                }
                catch (Throwable e) {
                    InstallWizardServiceImpl.log.error("Runtime exception while configuring primary MDM", e);
                    setTaskFailed(addPrimaryMdmTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    return false;
                }
            }

            // ADD SECONDARY MDM TASK
            if (canContinueDeployment() == false) return false;
            AddSecondaryMdmTask addSecondaryMdmTask;
            try {
                addSecondaryMdmTask = _persistenceService.getDeploymentConfig().getAddSecondaryMdmTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read AddSecondaryMdm task from the deployment.cfg", e);
                return false;
            }
            if (addSecondaryMdmTask != null) {
                if (addSecondaryMdmTask.getStatus() != TaskStatus.SUCCEEDED) {
                    setTaskStarted(addSecondaryMdmTask);
                    try {
                        Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                        List<String> ipList = new ArrayList<>();
                        ipList.add(addSecondaryMdmTask.getIp());
                        // The second data IP is optional and is passed only when present.
                        if (addSecondaryMdmTask.getIp2() != null) {
                            ipList.add(addSecondaryMdmTask.getIp2());
                        }
                        _mdmCmdService.addSecondaryMdm(mdmId, ipList);
                        // update mgmt ips list for the system
                        DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                        Long systemId = Long.parseLong(cfg.getGeneralConfig().getClusterId());
                        MdmCluster system = _mdmService.getMdmClusterById(systemId);
                        List<String> newMgmtIpList = new ArrayList<>();
                        // Copies the system's current management IPs and appends the secondary's
                        // IP only if it is absent, so a rerun adds no duplicate. For example, [A]
                        // with B gives [A, B], and [A, B] with B stays [A, B].
                        newMgmtIpList.addAll(system.getMdmManagementIps());
                        if (!newMgmtIpList.contains(addSecondaryMdmTask.getMgmtIp()))
                            newMgmtIpList.add(addSecondaryMdmTask.getMgmtIp());
                        InstallWizardServiceImpl.log(LogLevel.INFO, "Start modifying mgmt ips for the system");
                        _mdmCmdService.modifyMgmtIps(systemId, newMgmtIpList);
                        InstallWizardServiceImpl.log(LogLevel.INFO, "Successfully modofied mgmt ips for the system");
                        setTaskSucceeded(addSecondaryMdmTask);
                    } catch (PluginServiceException e) {
                        InstallWizardServiceImpl.log(LogLevel.ERROR, "ADD SECONDARY MDM FAILURE", e);
                        setTaskFailed(addSecondaryMdmTask, e.getErrorCode(), e.getMessage());
                        allSucceeded = false;
                    } catch (Throwable e) {
                        InstallWizardServiceImpl.log.error("Runtime exception while configuring secondary MDM", e);
                        setTaskFailed(addSecondaryMdmTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                        allSucceeded = false;
                    }
                }
                // This check sits inside the null check, so a missing secondary task goes straight
                // on to the tie-breaker step.
                if (allSucceeded == false) return allSucceeded;
            }

            // ADD TB TASK
            if (canContinueDeployment() == false) return false;
            AddTBTask addTbTask;
            try {
                addTbTask = _persistenceService.getDeploymentConfig().getAddTBTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read AddTb task from the deployment.cfg", e);
                return false;
            }
            if (addTbTask != null && addTbTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(addTbTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    List<String> ipList = new ArrayList<>();
                    ipList.add(addTbTask.getIp());
                    if (addTbTask.getIp2() != null) {
                        ipList.add(addTbTask.getIp2());
                    }
                    _mdmCmdService.addTieBreaker(mdmId, ipList);
                    setTaskSucceeded(addTbTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error("failed to add tiebreaker", e);
                    setTaskFailed(addTbTask, e.getErrorCode(), e.getMessage());
                    allSucceeded = false;
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Runtime exception while configuring TB", e);
                    setTaskFailed(addTbTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    allSucceeded = false;
                }

                if (allSucceeded == false) return allSucceeded;
            }


            // SWITCH TO CLUSTER MODE TASK
            if (canContinueDeployment() == false) return false;
            SwitchToClusterModeTask switchTask;
            try {
                switchTask = _persistenceService.getDeploymentConfig().getSwitchToClusterModeTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read SwitchToClusterMode task from the deployment.cfg", e);
                return false;
            }
            if (switchTask != null && switchTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(switchTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    _mdmCmdService.switchToClusterMode(mdmId);
                    setTaskSucceeded(switchTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error("failed to switch to cluster mode", e);
                    setTaskFailed(switchTask, e.getErrorCode(), e.getMessage());
                    allSucceeded = false;
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log.error("Received runtime exception while performing switch to cluster mode", e);
                    setTaskFailed(switchTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    allSucceeded = false;
                }
                if (allSucceeded == false) return allSucceeded;
            }

            // SET SYSTEM NAME TASK
            if (canContinueDeployment() == false) return false;
            SetSystemNameTask setNameTask;
            try {
                setNameTask = _persistenceService.getDeploymentConfig().getSetSystemNameTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read SetSystemName task from the deployment.cfg", e);
                return false;
            }
            // A failure here is recorded on the task, but it neither stops the steps below nor
            // changes the returned value.
            if (setNameTask != null && setNameTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(setNameTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    _mdmCmdService.setSystemName(mdmId, setNameTask.getName());
                    setTaskSucceeded(setNameTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to SetSystemName", e);
                    setTaskFailed(setNameTask, e.getErrorCode(), e.getMessage());
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Received runtime exception while performing set system name", e);
                    setTaskFailed(setNameTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                }
            }

            // These steps run whenever the MDM steps above did not return early, even if setting
            // the system name failed.
            setInstallIdsOnClusterLIAs();
            configureCallHome("root", this.generalConfig.getDecryptedOsPassword());
            configureSyslog();
            createProtectionDomains();
            createFaultSets();
            createStoragePools();
            removeDefaultStoragePools();

            return allSucceeded;
        }

        private class InstallationManagerDeployer implements Runnable {
            private VmDeploymentTask imVmDeploymentTask;
            private InstallationManagerDeployer(VmDeploymentTask imVmDeploymentTask) {
                this.imVmDeploymentTask = imVmDeploymentTask;
            }
            @Override
            public void run() {
                runImInstaller(this.imVmDeploymentTask);
            }
        }

        /**
         * Registers the new system through the primary MDM's first management IP, then stores the
         * returned id in the persisted config and in generalConfig. Every later step parses that
         * id with Long.parseLong, so this must run before them. An empty management IP list throws
         * here, and the caller records that as RUNTIME_EXCEPTION.
         */
        private void registerSystem() throws PluginServiceException {
            InstallWizardServiceImpl.log.info("registerSystem()");
            DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
            Long clusterId = InstallWizardServiceImpl.this.registerSioSystem(
                    new MdmClusterInfo(
                            cfg.getAddPrimaryMdmTask().getMgmtIps().get(0),
                            "admin",
                            cfg.getAddPrimaryMdmTask().getDecryptedPassword(),
                            cfg.getGeneralConfig().getImIp()),
                    true, null);

            _persistenceService.addClusterIdToDeploymentCfg(clusterId);
            this.generalConfig.setClusterId(clusterId.toString());
        }

        private void addPrimaryMdm(AddPrimaryMdmTask addPrimaryMdmTask) throws PluginServiceException {
            InstallWizardServiceImpl.log.info("addPrimaryMdm()");
            List<String> dataIps = addPrimaryMdmTask.getIpsForAdd();
            // The SVM password is looked up by the primary MDM's first management IP, the same IP
            // used for registration.
            _sshService.addPrimaryMdm(addPrimaryMdmTask.getDecryptedPassword(), addPrimaryMdmTask.getMgmtIps(), "root", _persistenceService.getDecryptedSvmPassword(addPrimaryMdmTask.getMgmtIps().get(0)), dataIps);
        }

        /**
         * Errors for a single IP are handled inside setInstallIdOnLIA, so one failing LIA does not
         * stop the remaining IPs. Only a failure to read the config skips them all.
         */
        private void setInstallIdsOnClusterLIAs() {
            InstallWizardServiceImpl.log.info("setInstallIdsOnClusterLIAs()");
            try {
                DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                List<String> ipsToSetInstallId = cfg.getIpsToSetInstallIdOnClusterLIAs();
                for (String ip : ipsToSetInstallId) {
                    setInstallIdOnLIA(ip, cfg);
                }
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Could not set install id on cluster LIAs", e);
            }
        }

        private void setInstallIdOnLIA(String ip, DeploymentConfig cfg) {
            InstallWizardServiceImpl.log.info("setInstallIdOnLIA(:ip = [" + ip + "]");
            try {
                // Without a system id no install id can be fetched, so this LIA is skipped with a
                // warning instead of failing.
                if (cfg.getGeneralConfig().getClusterId() == null) {
                    InstallWizardServiceImpl.log.warn(String.format("Cannot set install id on LIA for %s - system id in deployment cfg is null!", ip));
                    return;
                }
                // The install id is fetched again from the system for every LIA.
                Long installId = _mdmService.getMdmClusterById(Long.parseLong(cfg.getGeneralConfig().getClusterId())).getInstallId();
                _sshService.setInstallIdOnLia(ip, "root", cfg.getGeneralConfig().getDecryptedOsPassword(), installId);
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Could not set install id on cluster LIAs", e);
            }
        }

    }

}
