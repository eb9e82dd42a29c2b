/*
 * Drives the SDC driver setup on ESX hosts as part of deployment. startProcess reads the stored
 * deployment config, looks up the MDM cluster's primary and secondary actor IPs, and submits one
 * VibInstaller per install task that has not yet succeeded to the injected executor. Each runner
 * configures the SDC driver through EsxSshUtil. It can then disable LUN number comparison and
 * rescans the host's storage adapters, and writes each status change back through the persistence
 * service. The IP lists are filled once, before any runner is created, and the same two list
 * objects are then shared by every runner, which may run in parallel.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.uiServices.util.EsxSshUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class EsxSdcInstaller {

    /**
     * User name handed to EsxSshUtil.configureSdcDriver for every host.
     */
    public static final String ROOT = "root";
    private static final EcsLogger log = ECSLogFactory.getLogger(EsxSdcInstaller.class);


    private PluginVmwareService pluginVmwareService;
    private MdmService mdmService;

    private MdmCmdService mdmCmdService;
    private PersistenceService persistenceService;

    /**
     * Null until startProcess reads it, and replaced on each call.
     */
    private DeploymentConfig cfg;
    private EsxSshService esxSshService;

    private ExecutorService executor;

    public EsxSdcInstaller(PluginVmwareService pluginVmwareService, MdmService mdmService,  PersistenceService persistenceService, EsxSshService esxSshService, MdmCmdService mdmCmdService, ExecutorService executor) {
        this.pluginVmwareService = pluginVmwareService;
        this.mdmService = mdmService;
        this.persistenceService = persistenceService;
        this.esxSshService = esxSshService;
        this.mdmCmdService = mdmCmdService;
        this.executor = executor;
    }

    /**
     * Returns as soon as the tasks are submitted and does not wait for them. If the config can't
     * be read, it logs and submits nothing.
     */
    public void startProcess() {
        log.info("startProcess()");

        try {
            cfg = persistenceService.getDeploymentConfig();
        } catch (PluginServiceException e) {
            log.error("Could not read deployment cfg", e);
            return;
        }

        log.info("getting mdm data ips... clusterId=" + cfg.getGeneralConfig().getClusterId());
        List<String> primaryMdmDataIps = new LinkedList<>();
        List<String> secondaryMdmDataIps = new LinkedList<>();
        // Long.parseLong throws NumberFormatException for a non-numeric cluster id, which escapes
        // startProcess before any task is queued. If the cluster lookup fails, both lists stay
        // empty and the tasks are still submitted with empty lists.
        getMdmDataIps(Long.parseLong(cfg.getGeneralConfig().getClusterId()), primaryMdmDataIps, secondaryMdmDataIps);
        log.info("primaryMdmDataIps=" + primaryMdmDataIps);
        log.info("secondaryMdmDataIps=" + secondaryMdmDataIps);

        // Tasks already marked SUCCEEDED are skipped, so calling startProcess again only resubmits
        // tasks that are pending, started or failed.
        for (InstallVibTask installVibTask : cfg.getInstallVibTasks()) {
            if (installVibTask.getStatus() != TaskStatus.SUCCEEDED) {
                executor.execute(new VibInstaller(installVibTask, Long.parseLong(cfg.getGeneralConfig().getClusterId()),
                        primaryMdmDataIps, secondaryMdmDataIps, cfg.getGeneralConfig().getDisableLunNumberComparison()));
            }
        }

    }


    /**
     * Fills the two caller-owned lists as output parameters instead of returning a value. A null
     * actor IP list on the cluster is skipped, and a failed lookup is logged and leaves both lists
     * untouched.
     */
    private void getMdmDataIps(Long mdmId, List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps) {
        MdmCluster system;
        try {
            system = mdmService.getMdmClusterById(mdmId);
        } catch (PluginServiceException e) {
            log.error("failed to get mdm cluster " + mdmId, e);
            return;
        }
        if (system.getPrimaryMdmActorIps() != null) {
            primaryMdmDataIps.addAll(system.getPrimaryMdmActorIps());
        }
        if (system.getSecondaryMdmActorIps() != null) {
            secondaryMdmDataIps.addAll(system.getSecondaryMdmActorIps());
        }
    }


    /**
     * One task's work, run on the executor thread; it reports its outcome only through updateTask
     * and never throws.
     */
    private class VibInstaller implements Runnable {
        private InstallVibTask task;
        private List<String> primaryMdmDataIps;
        private List<String> secondaryMdmDataIps;
        private Boolean disableLunNumberComparison;

        private Long systemId;


        private VibInstaller(InstallVibTask task, Long systemId, List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps, Boolean disableLunNumComparison) {
            this.task = task;
            this.primaryMdmDataIps = primaryMdmDataIps;
            this.secondaryMdmDataIps = secondaryMdmDataIps;
            this.disableLunNumberComparison = disableLunNumComparison;
            this.systemId = systemId;
        }

        @Override
        public void run() {
            // The task is marked STARTED and saved before any remote work begins.
            updateTask(task, TaskStatus.STARTED, null);
            boolean success = false;
            // The outer catch turns any other error or exception into FAILED with
            // ErrorCode.RUNTIME_EXCEPTION and the original message, then returns.
            try {
                try {
                    log.info("configuring sdc driver for esx " + task.getHostname());
                    EsxSshUtil.configureSdcDriver(esxSshService, pluginVmwareService, task.getHostname(), task.getEsxIps(), ROOT, task.getDecryptedPassword(),
                            systemId, primaryMdmDataIps, secondaryMdmDataIps, mdmCmdService);
                    success = true;
                } catch (PluginServiceException e) {
                    log.error("failed to configure sdc driver for esx " + task.getHostname(), e);
                    // After a driver failure, success stays false: the LUN step is skipped, but
                    // the rescan below still runs. If the rescan also fails, its error overwrites
                    // this one's code and details.
                    updateTask(task, TaskStatus.FAILED, e);

                }
                // Runs only when the driver was configured and the flag is set. A failure here
                // marks the task FAILED and returns before the rescan.
                if (success && disableLunNumberComparison) {
                    try {
                        pluginVmwareService.disableLunNumberComparison(task.getHostname());
                    } catch (PluginServiceException e) {
                        updateTask(task, TaskStatus.FAILED, e);
                        return;
                    }
                }

                try {
                    // Runs whether or not the driver step succeeded.
                    pluginVmwareService.rescanStorageAdapters(task.getHostname());
                } catch (PluginServiceException e) {
                    updateTask(task, TaskStatus.FAILED, e);
                    return;
                }
            } catch (Throwable e) {
                updateTask(task, TaskStatus.FAILED, new PluginServiceException(e.getMessage(), ErrorCode.RUNTIME_EXCEPTION));
                return;
            }
            // Reached only when no later step returned early. SUCCEEDED is written only if the
            // driver step worked; otherwise the FAILED status saved earlier stays and only a
            // warning is logged.
            if (success) {
                log.info("vib installation was successful on esx " + task.getHostname());
                updateTask(task, TaskStatus.SUCCEEDED, null);
            } else {
                log.warn("vib installation was not successful on esx " + task.getHostname());
            }
        }

        /**
         * Changes the task object in place, then saves it. Error code and details are set only for
         * FAILED with a non-null exception, so a STARTED or SUCCEEDED update leaves any earlier
         * error fields as they were. A failed save is only logged, so the stored status can lag
         * behind the in-memory one.
         */
        private void updateTask(InstallVibTask task, TaskStatus status, PluginServiceException e) {
            log.info(String.format("Updating task %s with status %s", task, status));
            task.setStatus(status);
            if (status == TaskStatus.FAILED && e != null) {
                log.error(String.format("Failed to perform the following task: %s. Error code: %s, error details: %s", task, e.getErrorCode(), e.getMessage()));
                task.setErrorCode(e.getErrorCode());
                task.setErrorDetails(e.getMessage());
            }

            try {
                persistenceService.updateTaskStatus(task);
            } catch (PluginServiceException e1) {
                log.error(String.format("Failed to update task for %s", task.toString()), e1);
            }
        }
    }
}
