package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.MDM_USER_ALREADY_DEFINED_WITH_ANOTHER_PASSWORD;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.RUNTIME_EXCEPTION;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.SUCCESS;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.USER_ALREADY_EXIST;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.FAILED;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.STARTED;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.SUCCEEDED;
import static java.lang.String.format;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SyslogConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class InstallWizardServiceImpl implements InstallWizardService
{

    public enum LogLevel
    {
        INFO,
        DEBUG,
        ERROR
    }


    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    /**
     * *****************************************************************************************************************
     * CLASS FIELDS
     * *****************************************************************************************************************
     */
    private final MdmService _mdmService;
    private final PersistenceService _persistenceService;
    private final MdmCmdService _mdmCmdService;
    private final SshService _sshService;
    /**
     * Lock objects keyed by VM IP, used by updateSvmAnnotation.
     */
    Map<String, Object> annotationLocks;

    /**
     * Runs the deployment steps. Each step reads its tasks from the persistence service, skips
     * tasks already SUCCEEDED so a rerun resumes where it stopped, and stores the resulting
     * statuses.
     */
    public class Installer implements Runnable
    {
        private GeneralConfig generalConfig;
        private PluginVmwareService pluginVmwareService;

        /**
         * Configures call home on the cluster. The steps are: find the MDM cluster, add the MDM
         * user (or verify an existing one), configure it over SSH, then tag the management VMs.
         * Each step runs only if the earlier ones succeeded.
         */
        private boolean configureCallHome(String osUser, String osPassword)
        {
            // The OS password is masked so it never reaches the log.
            InstallWizardServiceImpl.log.info("configureCallHome(" +
                    ":osUser = [" + osUser + "]" +
                    ", osPassword = [" + "****" + "]" +
                    ")");


            // This returns true when there is no call home task or it already SUCCEEDED, so a
            // rerun skips it.
            boolean retVal = true;

            if (!canContinueDeployment())
            {
                return false;
            }
            CallHomeConfigurationTask callHomeTask;
            try
            {
                callHomeTask = _persistenceService.getDeploymentConfig().getCallHomeConfigTask();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to get configureCallHome task", e);
                return false;
            }

            // The task should exists and status is not SUCCEDDED.
            if (callHomeTask != null && callHomeTask.getStatus() != SUCCEEDED)
            {
                log(LogLevel.INFO, "Start configuring call home");
                setTaskStarted(callHomeTask);
                try
                {
                    // The cluster id must be a decimal long. Anything else throws and fails the
                    // task through the Throwable handler.
                    Long systemId = Long.parseLong(generalConfig.getClusterId());

                    // Assume success; any failing step below overrides the status
                    callHomeTask.setStatus(SUCCEEDED);
                    // Check that new user can be added (or already exists)
                    MdmCluster cluster = null;
                    try
                    {
                        cluster = _mdmService.getMdmClusterById(systemId);
                    }
                    catch (PluginServiceException e)
                    {
                        // The cluster id is logged in hexadecimal, for example 255 is logged as
                        // "ff".
                        log.error(format("Failed to get Mdm cluster by Id %s", Long.toHexString(systemId)), e);
                        callHomeTask.setStatus(FAILED);
                        callHomeTask.setErrorCode(e.getErrorCode());
                        retVal = false;
                    }

                    // The retVal guards keep cluster non-null wherever it is dereferenced below.
                    if (retVal)
                    {
                        log(LogLevel.INFO, "Start adding new user to ScaleIO system");
                        try
                        {
                            _mdmCmdService.addUser(systemId, callHomeTask.getMdmUsername(),
                                    callHomeTask.getMdmDecryptedPassword());
                            log(LogLevel.INFO, "Successfully added a new user to ScaleIO system");
                        }
                        catch (PluginServiceException e)
                        {
                            // An existing user is accepted only if the supplied password logs in
                            // to the MDM management IPs. Any other add failure fails the task with
                            // that error code.
                            if (e.getErrorCode() != USER_ALREADY_EXIST)
                            {
                                callHomeTask.setStatus(FAILED);
                                callHomeTask.setErrorCode(e.getErrorCode());
                                retVal = false;
                            }
                            else
                            {
                                if (!_mdmCmdService
                                        .testMdmUser(cluster.getMdmManagementIps(), callHomeTask.getMdmUsername(),
                                                callHomeTask.getMdmDecryptedPassword()))
                                {
                                    log.error(
                                            format("Call home username %s for existing user does not suits provided password",
                                                    callHomeTask.getMdmUsername()));
                                    callHomeTask.setStatus(FAILED);
                                    callHomeTask.setErrorCode(MDM_USER_ALREADY_DEFINED_WITH_ANOTHER_PASSWORD);
                                    retVal = false;
                                }
                            }
                        }
                    }

                    if (retVal)
                    {
                        try
                        {
                            _sshService
                                    .configureCallHome(callHomeTask, cluster.getMdmManagementIps(), osUser, osPassword);
                            // VM annotations are tagged only after the SSH configuration returns
                            // without an exception.
                            setCallHomeConfiguredAnnotations(cluster.getMdmManagementIps());
                        }
                        catch (PluginServiceException e)
                        {
                            if (callHomeTask.getStatus() == FAILED)
                            {
                                retVal = false;
                            }
                            callHomeTask.setStatus(FAILED);
                            callHomeTask.setErrorCode(e.getErrorCode());
                            retVal = false;
                        }
                    }
                    // The status is stored whatever the outcome. A storage failure is only logged
                    // and does not change the returned result.
                    try
                    {
                        _persistenceService.updateTaskStatus(callHomeTask);
                    }
                    catch (PluginServiceException e)
                    {
                        log(LogLevel.ERROR,
                                String.format("Failed to store status for Configure Call Home task: %s",
                                        callHomeTask.getStatus()));
                    }
                }
                catch (Throwable e)
                {
                    setTaskFailed(callHomeTask, RUNTIME_EXCEPTION, e.getMessage());
                    retVal = false;
                }
            }
            return retVal;
        }

        private void setCallHomeConfiguredAnnotations(List<String> mgmtIps)
        {
            for (String ip : mgmtIps)
            {
                updateSvmAnnotation(ip, "CONFIG_CALL_HOME");
            }
        }

        private void updateSvmAnnotation(String vmIp, String annotationToAdd)
        {

            // The map is keyed by VM IP. Every thread that edits the same VM's annotation must
            // lock the same object, or concurrent read-modify-write updates can overwrite each
            // other's tags.
            Object locker = annotationLocks.get(vmIp);
            if (locker == null)
            {
                // if we have no shared locker then at least protect with local unique one
                log.warn(format("We have no shared locker for annotation changes on VM %s", vmIp));
                // A fresh object only serializes this one call. It gives no exclusion against
                // other threads updating the same IP.
                locker = new Object();
            }
            // The annotation read and the later write happen under one lock, so a tag added by
            // another thread between them is not lost.
            synchronized (locker)
            { // assuming that all threads using same ip => same locker

                log.debug(format("Adding annotation for VM %s for role %s", vmIp, annotationToAdd));

                VM vm = null;
                try
                {
                    vm = pluginVmwareService.getVirtualMachineInfo(vmIp);
                }
                catch (PluginServiceException e)
                {
                    log.error(format("Annotation %s for vm %s won't be updated", annotationToAdd,
                            vmIp));
                }

                // A failed lookup leaves vm null, and the update is skipped without raising an
                // error.
                if (vm != null && vm.getId() != null)
                {
                    // prepare annotation to update
                    String newAnnotation = "";
                    String existingAnnotation = vm.getAnnotation();
                    if (existingAnnotation != null)
                    {
                        if (existingAnnotation.contains("ScaleIO VM:"))
                        {
                            newAnnotation = existingAnnotation;
                            // If the tag is already present, the annotation is written back
                            // unchanged, so repeating the call is harmless.
                            if (!existingAnnotation.contains(annotationToAdd))
                            {
                                if (!existingAnnotation.equals("ScaleIO VM:"))
                                {
                                    //has more than prefix - new tags are already exists
                                    newAnnotation = newAnnotation + ",";
                                }
                                newAnnotation = newAnnotation + annotationToAdd;
                            }
                        }
                        else
                        {
                            // must prepend prefix
                            newAnnotation = "ScaleIO VM:";
                            newAnnotation = newAnnotation + annotationToAdd;
                        }
                    }

                    log.debug(format("Adding annotation for VM %s. Old annotation: %s  new annotation: %s", vmIp,
                            existingAnnotation, newAnnotation));
                    // setting it
                    try
                    {
                        pluginVmwareService.setVmAnnotation(vm.getId(), newAnnotation);
                    }
                    catch (PluginServiceException e)
                    {
                        log.error(format("Annotation %s for vm %s won't be updated", annotationToAdd,
                                vmIp));
                    }
                }
            }
        }

        /**
         * Statuses are always set in memory, but stored only when savePersistent is true. A
         * storage failure is logged and not propagated.
         */
        private void setTasksStatus(List<? extends DeployTask> tasks, TaskStatus taskStatus, boolean savePersistent)
        {
            for (DeployTask task : tasks)
            {
                task.setStatus(taskStatus);
            }
            if (savePersistent)
            {
                try
                {
                    _persistenceService.updateTasksStatus(tasks);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update tasks status", e);
                }
            }
        }

        private void setTaskStatus(DeployTask task, TaskStatus taskStatus, boolean savePersistent)
        {
            task.setStatus(taskStatus);
            if (savePersistent)
            {
                try
                {
                    _persistenceService.updateTaskStatus(task);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update task status", e);
                }
            }
        }

        private void setTaskSucceeded(DeployTask task)
        {
            setTaskStatus(task, SUCCEEDED, true);
        }

        /**
         * The error code and details are set before the status, so the stored FAILED record
         * carries them.
         */
        private void setTaskFailed(DeployTask task, ErrorCode errorCode, String errorDetails)
        {
            task.setErrorCode(errorCode);
            task.setErrorDetails(errorDetails);
            setTaskStatus(task, FAILED, true);
        }

        private void setTasksStarted(List<? extends DeployTask> tasks, boolean savePersistent)
        {
            setTasksStatus(tasks, STARTED, savePersistent);
        }

        private void setTaskStarted(DeployTask task)
        {
            setTaskStatus(task, STARTED, true);
        }

        /**
         * Returns true when there is no syslog task or it already SUCCEEDED. It returns false only
         * when the task cannot be read or configuration fails.
         */
        private boolean configureSyslog()
        {
            log(LogLevel.INFO, "Start configuring syslog");
            if (!canContinueDeployment())
            {
                return false;
            }

            boolean retVal = true;
            SyslogConfigurationTask task;
            try
            {
                task = _persistenceService.getDeploymentConfig().getSyslogConfigurationTask();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to get configureSyslog task", e);
                return false;
            }

            // The task should exists and status is not SUCCEDDED.
            if (task != null && task.getStatus() != SUCCEEDED)
            {
                setTaskStarted(task);
                try
                {
                    Long systemId = Long.parseLong(generalConfig.getClusterId());
                    _mdmCmdService.startRemoteSyslog(systemId, task.getSyslogServer(),
                            task.getSyslogPort(), task.getSyslogFacility());
                    log(LogLevel.INFO, "Successfully configured syslog");
                    setTaskSucceeded(task);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to configure syslog", e);
                    setTaskFailed(task, e.getErrorCode(), e.getMessage());
                    retVal = false;
                }
                catch (Throwable e)
                {
                    log(LogLevel.ERROR, "Received runtime exception when configuring syslog", e);
                    setTaskFailed(task, RUNTIME_EXCEPTION, e.getMessage());
                    retVal = false;
                }
            }
            return retVal;
        }

        /**
         * Each pending fault set is tried once, and its outcome is recorded on its own task. The
         * result reports only whether the statuses were stored, not whether every fault set was
         * created, so callers must check task statuses.
         */
        private boolean createFaultSets()
        {
            List<CreateFSTask> createFsTasks;
            try
            {
                createFsTasks = _persistenceService.getDeploymentConfig().getCreateFsTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateFaultSet tasks from the deployment.cfg", e);
                return false;
            }

            // Tasks go straight to SUCCEEDED or FAILED with no STARTED status in between. A FAILED
            // task is retried on the next run.
            for (CreateFSTask task : createFsTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createFaultSet(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            try
            {
                _persistenceService.updateTasksStatus(createFsTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateFaultSet tasks status in deployment.cfg", e);
            }
            return false;
        }

        /**
         * No result is returned. Failures show only in the stored task statuses and the log.
         */
        private void createProtectionDomains()
        {
            List<CreatePDTask> createPdTasks;
            try
            {
                createPdTasks = _persistenceService.getDeploymentConfig().getCreatePDTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateProtectionDomain tasks from the deployment.cfg", e);
                return;
            }

            for (CreatePDTask task : createPdTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createProtectionDomain(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }
            try
            {
                _persistenceService.updateTasksStatus(createPdTasks);
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateProtectionDomain tasks status in deployment.cfg", e);
            }
        }

        /**
         * As with fault sets, true means only that the statuses were stored. Individual pools may
         * still be FAILED.
         */
        private boolean createStoragePools()
        {
            List<CreateSPTask> createSpTasks;
            try
            {
                createSpTasks = _persistenceService.getDeploymentConfig().getCreateSPTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateStoragePool tasks from the deployment.cfg", e);
                return false;
            }

            for (CreateSPTask task : createSpTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createStoragePool(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            // Update status in persistent storage
            try
            {
                _persistenceService.updateTasksStatus(createSpTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateStoragePool tasks status in deployment.cfg", e);
            }

            return false;
        }

        /**
         * True means only that the statuses were stored. Individual removals may still be FAILED.
         */
        private boolean removeDefaultStoragePools()
        {

            List<RemoveDefaultSPTask> removeSpTasks;
            try
            {
                removeSpTasks = _persistenceService.getDeploymentConfig().getRemoveDefaultSPTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read RemoveDefaultStoragePool tasks from the deployment.cfg", e);
                return false;
            }

            for (RemoveDefaultSPTask task : removeSpTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = removeDefaultStoragePool(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            try
            {
                _persistenceService.updateTasksStatus(removeSpTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update RemoveDefaultStoragePool tasks status in deployment.cfg", e);
            }
            return false;
        }

        /**
         * VMs marked as existing are never deployed, whatever their status. If every VM already
         * exists, no deployment runs and the result is true.
         */
        private boolean runClsuterVmsDeployment(ExecutorService executor)
        {
            boolean success = true;
            List<VmDeploymentTask> clusterTasks;
            try
            {
                clusterTasks = _persistenceService.getClusterDeploymentTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Could not retrieve cluster deployment tasks", e);
                return false;
            }

            List<Callable<CommandResult>> callables = new ArrayList<>();
            for (VmDeploymentTask task : clusterTasks)
            {
                if (!task.getExistingVm())
                {
                    callables.add(new VMDeployer(task));
                }
            }
            if(!callables.isEmpty())
            {
                // The full task list is passed, not just the tasks being deployed.
                success = runAndUpdateTasks(executor, callables, clusterTasks, false);
            }
            return success;
        }

        /**
         * Only tasks not yet SUCCEEDED are run. The full list is still stored, so earlier results
         * are kept.
         */
        private boolean runClusterInstallers(ExecutorService executor)
        {
            boolean success = true;

            List<InstallPackageTask> clusterInstallTasks;
            try
            {
                clusterInstallTasks = _persistenceService.getClusterInstallTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Cannot read deployment.cfg to get ClusterInstallTasks", e);
                return false;
            }
            List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
            for (InstallPackageTask task : clusterInstallTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    callables.add(new PackageInstaller(task));
                }
            }
            if(!callables.isEmpty())
            {
                success = runAndUpdateTasks(executor, callables, clusterInstallTasks, true);
                try
                {
                    _persistenceService.updateTasksStatus(clusterInstallTasks);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update cluster install tasks in deployment.cfg", e);
                    // Failing to store statuses fails the whole step, even when every install
                    // succeeded.
                    return false;
                }
            }
            // Call home packages are installed only after all cluster installs have succeeded.
            if (success)
            {
                List<InstallPackageTask> callHomeInstallTasks;
                try
                {
                    callHomeInstallTasks = _persistenceService.getCallHomeInstallTasks();
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to read CallHomeInstall tasks from the deplyoment.cfg", e);
                    return false;
                }

                callables = new ArrayList<>();
                for (InstallPackageTask task : callHomeInstallTasks)
                {
                    if (task.getStatus() != SUCCEEDED)
                    {
                        callables.add(new PackageInstaller(task));
                    }
                }
                if(!callables.isEmpty())
                {
                    // The outcome of the call home installs does not affect the result. Only a
                    // failure to store their statuses does.
                    runAndUpdateTasks(executor, callables, callHomeInstallTasks, true);
                    try
                    {
                        _persistenceService.updateTasksStatus(callHomeInstallTasks);
                    }
                    catch (PluginServiceException e)
                    {
                        log(LogLevel.ERROR, "Failed to update CallHomeInstall tasks status in deployment.cfg", e);
                        return false;
                    }
                }
            }
            return success;
        }

        /**
         * Returns true when there is no SDS install task or it already SUCCEEDED.
         */
        private boolean runSdsInstaller(VmDeploymentTask sdsVmDeploymentTask)
        {
            boolean success = true;
            log(sdsVmDeploymentTask, LogLevel.INFO, "runSdsInstaller()");
            InstallPackageTask sdsInstallTask;
            try
            {
                sdsInstallTask = _persistenceService.getSdsInstallTask(sdsVmDeploymentTask);
            }
            catch (PluginServiceException e1)
            {
                log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to read sds install task from the deployment.cfg", e1);
                return false;
            }
            if (sdsInstallTask != null && sdsInstallTask.getStatus() != SUCCEEDED)
            {
                success = runAndUpdateTask(new PackageInstaller(sdsInstallTask), sdsInstallTask, true);

                try
                {
                    _persistenceService.updateTaskStatus(sdsInstallTask);
                }
                catch (PluginServiceException e)
                {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to update task status", e);
                }

                // The cache limit is removed over SSH as root after any install attempt, whether
                // or not the install succeeded. Its failure never changes the returned result.
                try
                {
                    SdsRmCachePreConfig.removeRmCacheLimit(_sshService, sdsInstallTask.getIp(), "root",
                            generalConfig.getDecryptedOsPassword());
                }
                catch (PluginServiceException e)
                {
                    // removing the cache limit is best effort; failures are ignored
                }
            }
            return success;
        }
    }
}
