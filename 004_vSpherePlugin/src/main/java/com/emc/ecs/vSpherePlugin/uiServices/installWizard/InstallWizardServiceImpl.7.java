package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
    private final MdmService _mdmService;
    private final PersistenceService _persistenceService;
    private final MdmCmdService _mdmCmdService;
    private final SshService _sshService;
    /**
     * Keyed by VM IP. The values are used only as monitors, so package installs on one VM never
     * overlap.
     */
    Map<String, Object> installationLocks;

    public class Installer implements Runnable {
        private GeneralConfig generalConfig;
        private PluginVmwareService pluginVmwareService;

        private boolean runImInstaller(VmDeploymentTask imVmDeploymentTask) {
            InstallPackageTask imInstallTask = null;
            String liaToken = null;
            String imPassword = null;

            log.info("runImInstaller(imVmDeploymentTask = [" + imVmDeploymentTask + "]" + ")");

            //get the im task if exist
            try {
                // The three reads share one try. If fetching the task fails, imInstallTask stays
                // null and the method reports success with nothing installed.
                imInstallTask = _persistenceService.getIMInstallTask(imVmDeploymentTask);
                liaToken = generalConfig.getDecryptedLiaToken();
                imPassword = generalConfig.getImPassword();
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Could not retrieve IM install task for imInstallTask", e);
            }

            //write back to file IM hostname
            try {
                // The IM is registered only when a non-empty cluster id exists, and that id must
                // be numeric.
                if ((generalConfig.getClusterId() != null) && (generalConfig.getClusterId().length() > 0)) {
                    _persistenceService.registerIm(Long.valueOf(generalConfig.getClusterId()), imVmDeploymentTask.getMgmtIp());
                }
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Couldn't save IM hostname to file", e);
            }

            //if im package task exist and need to run
            if ((imInstallTask != null) && (imInstallTask.getStatus() != TaskStatus.SUCCEEDED)) {
                // Effectively-final copies so the anonymous callable below can capture them.
                final String finalLiaToken = liaToken;
                final String finalImPassword = imPassword;
                final InstallPackageTask finalImInstallTask = imInstallTask;

                // CONTINUE_TASK_IF_FAILED means a false return from this pre-install step only
                // logs a warning, and the IM package is still installed.
                PrePackageInstallCallable preImInstallCallable = new PrePackageInstallCallable(PrePackageInstallCallable.CONTINUE_TASK_IF_FAILED) {
                    @Override
                    public Boolean call() {
                        try {
                            // A missing or non-numeric cluster id throws here instead of returning
                            // false. PackageInstaller then reports RUNTIME_EXCEPTION and skips the
                            // install, whatever the continue flag says.
                            Long clusterId = Long.parseLong(generalConfig.getClusterId());

                            //Get the MDM cluster
                            MdmCluster cluster;
                            try {
                                cluster = _mdmService.getMdmClusterById(clusterId);
                            }
                            catch (PluginServiceException e) {
                                log(LogLevel.ERROR, "Failed to perform getMdmClusterById for " + clusterId, e);
                                return false;
                            }

                            String[] mdmIps = concatLists(cluster.getMdmManagementIps());

                            //Set IM config(PLY) params before install
                            _sshService.setImConfigParams(finalImInstallTask.getIp(), "root", generalConfig.getDecryptedOsPassword(), finalLiaToken, finalImPassword, mdmIps);
                        }
                        catch (PluginServiceException e) {
                            log(LogLevel.ERROR, "Failed to set Installation manager parameters", e);
                            return false;
                        }
                        return true;
                    }

                    // Skips null lists. With no non-null lists it returns an empty array.
                    private String[] concatLists(List<String>... lists) {
                        ArrayList<String> ret = new ArrayList<>();
                        for (List<String> list : lists) {
                            if (list != null) {
                                ret.addAll(list);
                            }
                        }
                        return ret.toArray(new String[0]);
                    }
                };

                // install the IM package
                boolean success = runAndUpdateTask(new PackageInstaller(imInstallTask, preImInstallCallable), imInstallTask, true);

                //save IM task result in file
                try {
                    // The status is saved whether the install succeeded or not. A failed save is
                    // only logged and does not change the returned result.
                    _persistenceService.updateTaskStatus(imInstallTask);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for IM package install task: " + imInstallTask.toString());
                }

                return success;
            }
            else {
                //no installation file found for the IM
                log(LogLevel.INFO, "There is no IM install task for " + imVmDeploymentTask.toString());
                // A missing or already-succeeded task counts as success, so the caller keeps
                // going.
                return true;
            }
        }

        private boolean runSdcInstaller(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runSdcInstaller()");

            //get the SDC task
            InstallPackageTask sdcInstallTask = null;
            try {
                sdcInstallTask = _persistenceService.getSdcInstallTask(sdcVmDeploymentTask);
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Could not retrieve SDC install task for " + sdcVmDeploymentTask.toString(), e);
            }

            //if SDC need to run
            if ((sdcInstallTask != null) && (sdcInstallTask.getStatus() != TaskStatus.SUCCEEDED)) {
                //no MDM was created
                if (generalConfig.getClusterId() == null) {
                    sdcInstallTask.setInstallParam(""); //no need to send argument if we don't have MDM IPs
                }
                else { //MDM was created,
                    Long clusterId = Long.parseLong(generalConfig.getClusterId());

                    //Get the MDM cluster
                    MdmCluster cluster;
                    try {
                        cluster = _mdmService.getMdmClusterById(clusterId);
                    }
                    catch (PluginServiceException e) {
                        log(LogLevel.ERROR, "Failed to perform getMdmClusterById for " + clusterId, e);
                        // Returns before the task status is changed or persisted.
                        return false;
                    }

                    //add the MDM IPs to the commend line
                    String installParam = "MDM_IP=" + cluster.getPrimaryMdmActorIps().get(0);

                    if (cluster.getPrimaryMdmActorIps().size() > 1) {
                        installParam += "," + cluster.getPrimaryMdmActorIps().get(1);
                    }

                    if ((cluster.getSecondaryMdmActorIps() != null) && (!cluster.getSecondaryMdmActorIps().isEmpty())) {
                        installParam += "," + cluster.getSecondaryMdmActorIps().get(0);

                        if (cluster.getSecondaryMdmActorIps().size() > 1) {
                            installParam += "," + cluster.getSecondaryMdmActorIps().get(1);
                        }
                    }

                    sdcInstallTask.setInstallParam(installParam);
                }
                boolean success = runAndUpdateTask(new PackageInstaller(sdcInstallTask), sdcInstallTask, true);

                //save SDC task result in file
                try {
                    _persistenceService.updateTaskStatus(sdcInstallTask);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for SDC package install task: " + sdcInstallTask.toString(), e);
                }

                return success;
            }
            else {
                //no installation file found for SDC
                log(LogLevel.INFO, "There is no SDC install task for " + sdcVmDeploymentTask.toString());
                return true;
            }
        }

        private boolean runIscsiMapping(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runIscsiMapping()");
            IscsiMapTask task = null;

            //get the iscsi mapping task
            try {
                task = _persistenceService.getIscsiMapTaskForEsx(sdcVmDeploymentTask);
            }
            catch (PluginServiceException e) {
                log.error("failed to get iscsi map task for esx from file", e);
            }

            //if need to run
            if(task != null &&
                    (task.getStatus() != TaskStatus.SUCCEEDED
                            && (task.getStatus() != TaskStatus.FAILED || task.getErrorCode() != ErrorCode.HAS_UNBOUND_VMKERNELS))){

                //start mapping
                log(LogLevel.INFO, String.format("Adding iscsi mapping to ESX %s", task.getHostname()));

                //save the result
                boolean success = runAndUpdateTask(new IscsiMapper(task), task, true);
                try {
                    _persistenceService.updateTaskStatus(task);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for ISCSI mapping task: " + task.toString(), e);
                }
                return success;
            }else{
                //there is no mapping to this ESX
                log(LogLevel.INFO, "There is no iSCSI map task for " + sdcVmDeploymentTask.toString());
                return true;
            }
        }

        /**
         * A missing task or an already-succeeded install counts as success. A fetch error leaves
         * the task null and therefore also returns true.
         */
        private boolean runIScsiInstaller(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runIScsiInstaller(" + "sdcVmDeploymentTask = [" + sdcVmDeploymentTask + "]" + ")");

            //get the iSCSI task
            InstallPackageTask iScsiInstallTask = null;
            try {
                iScsiInstallTask = _persistenceService.getIScsiInstallTask(sdcVmDeploymentTask);
            } catch (PluginServiceException e) {
                log(sdcVmDeploymentTask, LogLevel.ERROR,"Could not retrieve iSCSI install task", e);
            }

            //if need to run
            if((iScsiInstallTask != null) && (iScsiInstallTask.getStatus() != TaskStatus.SUCCEEDED)){

                //run iSCSI installer
                boolean success = runAndUpdateTask(new PackageInstaller(iScsiInstallTask), iScsiInstallTask, true);

                //save iSCSI task result in file
                try {
                    _persistenceService.updateTaskStatus(iScsiInstallTask);
                } catch (PluginServiceException e) {
                    log(sdcVmDeploymentTask, LogLevel.ERROR, "Could not store update for ISCSI package install task: " + iScsiInstallTask, e);
                }

                return success;
            }else{
                //no installation file found for iSCSI
                log(sdcVmDeploymentTask, LogLevel.INFO, "There is no iSCSI install");
                return true;
            }
        }

        /**
         * Runs one callable on the calling thread. With updateStatus set, it records SUCCEEDED, or
         * FAILED with the error code and any String event data. The return value follows the
         * result error code even when updateStatus is false.
         */
        private boolean runAndUpdateTask(Callable<CommandResult> callable, DeployTask task, boolean updateStatus) {
            boolean success = true;
            CommandResult finishedResult;
            try {
                finishedResult = callable.call();
            }
            catch (Exception e) {
                log(LogLevel.ERROR, "Exception for task: " + task.toString(), e);

                if (updateStatus) {
                    task.setStatus(TaskStatus.FAILED);
                }

                return false;
            }
            if (updateStatus) {
                if (finishedResult.getErrorCode() == ErrorCode.SUCCESS) {
                    task.setStatus(TaskStatus.SUCCEEDED);
                }
                else {
                    task.setStatus(TaskStatus.FAILED);
                    task.setErrorCode(finishedResult.getErrorCode());

                    if (finishedResult.getEventData() instanceof String) {
                        task.setErrorDetails((String) finishedResult.getEventData());
                    }

                    success = false;
                }
            }
            // Checked separately so a non-SUCCESS result still gives false when updateStatus is
            // false.
            if (finishedResult.getErrorCode() != ErrorCode.SUCCESS) {
                success = false;
            }
            return success;
        }

        /**
         * Runs all callables in parallel and waits for every one, since invokeAll returns only
         * when all are done. Futures come back in callable order, and each result is written to
         * its matching task. Returns false if any result is not SUCCESS, any call threw, or the
         * wait was interrupted.
         */
        private boolean runAndUpdateTasks(ExecutorService executor, List<Callable<CommandResult>> callables, List<? extends DeployTask> tasks, boolean updateStatus) {
            boolean success = true;
            try {
                List<Future<CommandResult>> futureResults = executor.invokeAll(callables);
                int i = 0;
                for (Future<CommandResult> result : futureResults) {
                    DeployTask finishedTask = tasks.get(i);
                    // When there are more tasks than callables, the tasks that already SUCCEEDED
                    // are skipped so each future lines up with its task. This works only if the
                    // callables were built, in the same order, for exactly the tasks that are not
                    // SUCCEEDED. The loop stops at the last task, so tasks.get never goes past the
                    // end.
                    if (tasks.size() != callables.size()) {
                        for (; (finishedTask.getStatus() == TaskStatus.SUCCEEDED) &&
                                (i < (tasks.size() - 1)); i++, finishedTask = tasks.get(i)) {
                            // find next task that we need to report to persistence
                        }
                    }
                    // Move past the matched task so the next future starts its search at the
                    // following one.
                    i++;
                    CommandResult finishedResult;
                    try {
                        finishedResult = result.get();
                    }
                    catch (ExecutionException e) {
                        log(LogLevel.ERROR, "Execution exception for task: " + finishedTask.toString(), e);
                        success = false;
                        if (updateStatus) {
                            finishedTask.setStatus(TaskStatus.FAILED);
                        }
                        continue;
                    }
                    if (updateStatus) {
                        if (finishedResult.getErrorCode() == ErrorCode.SUCCESS) {
                            finishedTask.setStatus(TaskStatus.SUCCEEDED);
                        }
                        else {
                            finishedTask.setStatus(TaskStatus.FAILED);
                            finishedTask.setErrorCode(finishedResult.getErrorCode());
                            if (finishedResult.getEventData() instanceof String) {
                                finishedTask.setErrorDetails((String) finishedResult.getEventData());
                            }
                            success = false;
                        }
                    }
                    if (finishedResult.getErrorCode() != ErrorCode.SUCCESS) {
                        success = false;
                    }
                }
            }
            catch (InterruptedException e) {
                log(LogLevel.ERROR, "", e);
                success = false;
            }
            return success;
        }

        private class VMDeployer implements Callable<CommandResult> {
            private VmDeploymentTask task;
            private VMDeployer(VmDeploymentTask task) {
                this.task = task;
            }

        }


        private class IscsiMapper implements Callable<CommandResult> {
            private IscsiMapTask task;
            private IscsiMapper(IscsiMapTask task) {
                this.task = task;
            }

            @Override
            public CommandResult call() throws Exception {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                // The stop check comes before setTaskStarted, so a stopped deployment never marks
                // the task as started.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                setTaskStarted(task);

                try {
                    //check and install iSCS adapter if needed
                    try {
                        IscsiMappingService.checkAndCreateIscsiAdapter(pluginVmwareService, task.getHostname());
                    } catch (PluginServiceException e) {
                        log.error("failed to check and create iSCSI adapter", e);
                        result.setErrorCode(e.getErrorCode());
                        result.setEventData(e.getMessage());
                        return result;
                    }

                    // create the iSCSI initiator when an MDM cluster exists
                    ErrorCode mappingResult = ErrorCode.SUCCESS;
                    if(_persistenceService.getDeploymentConfig().getGeneralConfig().getClusterId() != null){
                        mappingResult = IscsiMappingService.createIscsiInitiator(task.getHostname(), Long.parseLong(generalConfig.getClusterId()), _mdmCmdService, pluginVmwareService);
                    }

                    log.info("mapping to iSCSI target...");

                    // map the ESX to the iSCSI target
                    if(mappingResult == ErrorCode.SUCCESS){
                        mappingResult = IscsiMappingService.mapToEsx(task, pluginVmwareService);
                    }
                    result.setErrorCode(mappingResult);
                    log.info("mapped to iSCSI target: result=" + mappingResult);

                    // The vmkernel binding check runs only after a successful mapping. A success
                    // with unbound vmkernels becomes HAS_UNBOUND_VMKERNELS, which runIscsiMapping
                    // will not retry.
                    if(result.getErrorCode() == ErrorCode.SUCCESS && !IscsiMappingService.isAllVmKernelsBound(task.getHostname(), _persistenceService, pluginVmwareService)){
                        log.error(task.getHostname() + " has unbound vmkerels");
                        result.setErrorCode(ErrorCode.HAS_UNBOUND_VMKERNELS);
                    }
                }
                catch (Throwable e) {
                    log.error("Received runtime exception while configuring iSCSI targer", e);
                    result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    result.setEventData(e.getMessage());
                }

                return result;
            }
        }

        private class PackageInstaller implements Callable<CommandResult> {
            private PrePackageInstallCallable preInstallCallable;
            private InstallPackageTask installTask;

            private PackageInstaller(InstallPackageTask installPackageTask, PrePackageInstallCallable preInstallCallable) {
                this.installTask = installPackageTask;
                this.preInstallCallable = preInstallCallable;
            }

            private PackageInstaller(InstallPackageTask installPackageTask) {
                this(installPackageTask, null);
            }

            @Override
            public CommandResult call() throws Exception {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                // Same stop check as IscsiMapper: the task is not marked started if the deployment
                // was stopped.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                setTaskStarted(installTask);

                try {
                    if (preInstallCallable != null) {
                        boolean preInstallSucceeded = preInstallCallable.call();

                        if (!preInstallSucceeded) {
                            // A failed pre-install step aborts with PRE_INSTALLATION_HAS_FAILED
                            // only when its continue flag is false.
                            if (!preInstallCallable.continueIfFailed) {
                                log(LogLevel.ERROR, "PreInstallation for " + installTask.getRole().name() + " has failed. not continuing installation.");
                                result.setErrorCode(ErrorCode.PRE_INSTALLATION_HAS_FAILED);
                                return result;
                            }

                            log.warn("PreInstallation for " + installTask.getRole().name() + " has failed. Will continue installation.");
                        }
                    }

                    // Only the installation manager role needs Java. A failed Java install is
                    // logged and the package install is still attempted.
                    if (isRoleRequiresJava(installTask.getRole())) {
                        // Install java for this role in case it was not installed on the VM
                        try {
                            _sshService.installJava(installTask.getIp(), "root", generalConfig.getDecryptedOsPassword());
                        }
                        catch (PluginServiceException e) {
                            log(LogLevel.ERROR, "Failed to install java (requirement for " + installTask.getRole().name() + ", will try to continue installations anyway", e);
                        }
                    }

                    String mdmVersion = null;
                    if (generalConfig.getClusterId() != null) {
                        mdmVersion = _mdmService.getSystemVersion(Long.parseLong(generalConfig.getClusterId()));
                    }

                    // Each VM IP maps to a shared lock. With no entry, a fresh Object is used, and
                    // it excludes nothing, so installs on that VM are no longer serialized.
                    Object locker = InstallWizardServiceImpl.this.installationLocks.get(installTask.getIp());
                    if(locker == null){
                        log.warn(String.format("We have no shared locker for RPM installation on VM %s", installTask.getIp()));
                        locker = new Object();
                    }

                    // Package installations on the same VM share this VM's locker
                    synchronized (locker){
                        _sshService.installPackage(installTask.getIp(), "root", _persistenceService.getDecryptedSvmPassword(installTask.getIp()),
                                installTask.getRole(), installTask.getInstallParam(), installTask.getRole().equals(ScaleIORole.INSTALLATION_MANAGER) ? null : mdmVersion);
                    }

                    //Annotate the VM as SVM VM
                    updateSvmAnnotation(installTask.getIp(), installTask.getRole().toString());

                }
                catch (PluginServiceException e) {
                    result.setErrorCode(e.getErrorCode());
                    result.setEventData(e.getMessage());
                    log(LogLevel.ERROR, "Install package failed", e);
                }
                catch (Throwable e) {
                    result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    result.setEventData(e.getMessage());
                    log(LogLevel.ERROR, "Received runtime exception when installing rpm package", e);
                }

                return result;
            }

            private boolean isRoleRequiresJava(ScaleIORole role) {
                return role == ScaleIORole.INSTALLATION_MANAGER;
            }
        }

        /**
         * PackageInstaller reads continueIfFailed to decide whether a false return stops the
         * install.
         */
        private abstract class PrePackageInstallCallable implements Callable<Boolean> {
            public static final boolean CONTINUE_TASK_IF_FAILED = true;
            private boolean continueIfFailed;

            protected PrePackageInstallCallable(boolean continueIfFailed) {
                this.continueIfFailed = continueIfFailed;
            }
        }
    }

    public enum LogLevel {
        INFO,
        DEBUG,
        ERROR
    }
    
}
