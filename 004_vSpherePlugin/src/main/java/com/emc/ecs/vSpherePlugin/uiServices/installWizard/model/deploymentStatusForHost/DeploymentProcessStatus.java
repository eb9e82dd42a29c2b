/*
 * Turns a deployment configuration into a status model for the install wizard. It holds overall
 * task counters, rollback counters and one status entry per host, each with the tasks filed under
 * that host. The config constructor copies the counters, adds up rollback counts by status, then
 * walks each task collection of the config. Each task is wrapped in a host-level view object and
 * filed under its hostname; tasks that belong to the whole cluster go under the "General"
 * pseudo-host. When every task is filed, each host gets its overall status from the deployment
 * state and is copied into the list.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains the full status info about the deployment process
 */
public class DeploymentProcessStatus {
    /**
     * Map key for cluster-wide tasks such as pools, domains, system name and syslog. A real host
     * whose name equals this string would share the same entry and merge with these tasks.
     */
    public static final String HOST_GENERAL = "General"; //NON-NLS
    /**
     * Status text used in place of an iSCSI mapping task's own status when its error code is
     * HAS_UNBOUND_VMKERNELS. The UI then shows a warning instead of a failure.
     */
    public static final String WARNING =  "WARNING"; //NON-NLS

    /**
     * Filled once by the config constructor. Its order follows HashMap iteration, so hosts come in
     * no set order.
     */
    private List<HostDeploymentStatus> hostsStatusList;
    /**
     * The three task counters are copied as the config reports them. They are not counted again
     * from the per-host tasks built below.
     */
    private int totalTasks;
    private int completedTasks;
    private int failedTasks;
    private boolean isNewSystem;
    private String vCenterName;
    /**
     * The three rollback counters are worked out in updateRollbackTasksNum from the count of tasks
     * in each rollback status.
     */
    private int totalRollbackTasks;
    private int completedRollbackTasks;
    private int failedRollbackTasks;

    

    public int getFailedRollbackTasks() {
        return failedRollbackTasks;
    }

    public void setFailedRollbackTasks(int failedRollbackTasks) {
        this.failedRollbackTasks = failedRollbackTasks;
    }

    public int getCompletedRollbackTasks() {
        return completedRollbackTasks;
    }

    public void setCompletedRollbackTasks(int completedRollbackTasks) {
        this.completedRollbackTasks = completedRollbackTasks;
    }

    public int getTotalRollbackTasks() {
        return totalRollbackTasks;
    }

    public void setTotalRollbackTasks(int totalRollbackTasks) {
        this.totalRollbackTasks = totalRollbackTasks;
    }

    /**
     * Leaves every counter at zero and the host list empty but not null, so callers can fill the
     * object through its setters.
     */
    public DeploymentProcessStatus() {hostsStatusList = new LinkedList<>(); }


    /**
     * Builds the per-host status from the deployment configuration
     */
    public DeploymentProcessStatus(DeploymentConfig cfg, DeploymentState deploymentState){
        // The list must exist before the loop at the end of the constructor adds hosts to it.
        this.hostsStatusList = new LinkedList<>();
        this.isNewSystem = cfg.getGeneralConfig().getIsNewSystem();
        this.vCenterName = cfg.getGeneralConfig().getvCenterName();
        totalTasks = cfg.getTotalTasksNum();
        completedTasks = cfg.getCompletedTasksNum();
        failedTasks = cfg.getFailedTasksNum();

        // Must run on the same config as the counters above, so the forward and rollback numbers
        // describe one snapshot.
        updateRollbackTasksNum(cfg);

        // Keyed by hostname, so tasks of different kinds for one host end up in a single
        // HostDeploymentStatus.
        Map<String, HostDeploymentStatus> hostsMap = new HashMap<>();
        createDeploymentTasksForHosts(cfg, hostsMap);

        // This runs only after createDeploymentTasksForHosts has filed every task, so each host
        // already holds all its tasks when its overall status is set from deploymentState.
        for (HostDeploymentStatus host : hostsMap.values()) {
            host.setOverallHostStatus(deploymentState);
            hostsStatusList.add(host);
        }
    }

    /**
     * Example: 2 not started, 1 started, 3 succeeded and 1 failed give total 7, completed 4 and
     * failed 1. Succeeded and failed rollbacks are both finished, so both count as completed;
     * started and not-started ones count only toward the total.
     */
    private void updateRollbackTasksNum(DeploymentConfig cfg) {
        int notStarted = cfg.getTasksNum(TaskStatus.ROLLBACK_NOT_STARTED);
        int started = cfg.getTasksNum(TaskStatus.ROLLBACK_STARTED);
        int succeeded = cfg.getTasksNum(TaskStatus.ROLLBACK_SUCCEEDED);
        int failed = cfg.getTasksNum(TaskStatus.ROLLBACK_FAILED);

        totalRollbackTasks = notStarted + started + succeeded + failed;
        completedRollbackTasks = succeeded + failed;
        failedRollbackTasks = failed;

    }

    /**
     * Each task collection is checked for null first, and a null or empty collection adds nothing.
     * Every task's status is turned into text with toString and no null check, so a status must be
     * set. An error code becomes text or stays null. A host entry appears only once a task names
     * it, through getEntry.
     */
    private void createDeploymentTasksForHosts(DeploymentConfig cfg, Map<String, HostDeploymentStatus> hostsMap) {

            // Tasks flagged as existing VMs are skipped, so they add no wizard step and no host
            // entry.
            if (cfg.getVmDeploymentTasks() != null) {
                for (VmDeploymentTask task : cfg.getVmDeploymentTasks()) {
                    //if task is marked as existing, don't add it as step to wizard
                    if (task.getExistingVm())
                        continue;

                    // The VM view carries the task name. It is appended to the host's list, so
                    // several VMs on one host each show up.
                    VmDeploymentTaskForHost vmDeployTask = new VmDeploymentTaskForHost(
                            task.getName(),
                            task.getStatus().toString(),
                            task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                            task.getErrorDetails() != null ? task.getErrorDetails() : null);
                    //add to host
                    HostDeploymentStatus hostDeployment = getEntry(hostsMap, task.getHostname());
                    hostDeployment.getVmDeploymentTasks().add(vmDeployTask);
                }
            }

            if (cfg.getHotAddMemoryTasks() != null) {
                for (HotAddMemoryTask task : cfg.getHotAddMemoryTasks()) {
                    // The view is labelled by the task's IP but filed under its hostname, so two
                    // IPs on one host both land in that host's list.
                    HotAddMemoryTaskForHost hotAddMemoryTask = new HotAddMemoryTaskForHost(
                            task.getIp(),
                            task.getStatus().toString(),
                            task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                            task.getErrorDetails() != null ? task.getErrorDetails() : null);

                    HostDeploymentStatus hostDeployment = getEntry(hostsMap, task.getHostname());
                    hostDeployment.getHotAddMemoryTasks().add(hotAddMemoryTask);
                }
            }

            if (cfg.getChangeCredentialsTasks() != null && !cfg.getChangeCredentialsTasks().isEmpty()) {
                for (ChangeCredentialsTask task : cfg.getChangeCredentialsTasks()) {
                    // Change-credential tasks are also labelled by IP and filed by hostname.
                    ChangeCredsTaskForHost credsTask = new ChangeCredsTaskForHost(
                            task.getIp(),
                            task.getStatus().toString(),
                            task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                            task.getErrorDetails() != null ? task.getErrorDetails() : null);
                    HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                    host.getChangeCredsTasks().add(credsTask);
                }
            }

            if (cfg.getInstallPackageTasks() != null) {
                for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
                    // Install tasks are labelled by their role, so a host that installs several
                    // roles lists one entry per role.
                    InstallTaskForHost install = new InstallTaskForHost(
                            task.getRole().toString(),
                            task.getStatus().toString(),
                            task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                            task.getErrorDetails() != null ? task.getErrorDetails() : null);
                    HostDeploymentStatus host =  getEntry(hostsMap, task.getHostname());
                    host.getInstallTasks().add(install);
                }
            }

            // The add-MDM and add-TB tasks are single objects, not lists. The role label comes
            // from a fixed ScaleIORole constant, not from the task. All three are appended to one
            // shared add-component list in the order primary, secondary, TB. A host holding both
            // the primary MDM and the TB therefore shows two entries.
            if (cfg.getAddPrimaryMdmTask() != null) {
                AddComponentTaskForHost addPrimaryMdm = new AddComponentTaskForHost(ScaleIORole.PRIMARY_MDM.toString(),
                        cfg.getAddPrimaryMdmTask().getStatus().toString(),
                        cfg.getAddPrimaryMdmTask().getErrorCode() != null ? cfg.getAddPrimaryMdmTask().getErrorCode().toString() : null,
                        cfg.getAddPrimaryMdmTask().getErrorDetails() != null ? cfg.getAddPrimaryMdmTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, cfg.getAddPrimaryMdmTask().getHostname());
                hostDeployment.getAddComponentTasks().add(addPrimaryMdm);
            }

            if (cfg.getAddSecondaryMdmTask() != null){
                AddComponentTaskForHost addSecondaryMdm = new AddComponentTaskForHost(ScaleIORole.SECONDARY_MDM.toString(),
                        cfg.getAddSecondaryMdmTask().getStatus().toString(),
                        cfg.getAddSecondaryMdmTask().getErrorCode() != null ? cfg.getAddSecondaryMdmTask().getErrorCode().toString() : null,
                        cfg.getAddSecondaryMdmTask().getErrorDetails() != null ? cfg.getAddSecondaryMdmTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, cfg.getAddSecondaryMdmTask().getHostname());
                hostDeployment.getAddComponentTasks().add(addSecondaryMdm);
            }

            if (cfg.getAddTBTask() != null){
                AddComponentTaskForHost addTB = new AddComponentTaskForHost(ScaleIORole.TB.toString(),
                        cfg.getAddTBTask().getStatus().toString(),
                        cfg.getAddTBTask().getErrorCode() != null ? cfg.getAddTBTask().getErrorCode().toString() : null,
                        cfg.getAddTBTask().getErrorDetails() != null ? cfg.getAddTBTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, cfg.getAddTBTask().getHostname());
                hostDeployment.getAddComponentTasks().add(addTB);
            }

            // The switch-to-cluster, system-name, call-home and syslog tasks are set on the
            // General entry, not appended. Each holds one task, and setting it again would replace
            // it.
            if (cfg.getSwitchToClusterModeTask() != null){
                SwitchToClusterModeTaskForHost switchTask = new SwitchToClusterModeTaskForHost(
                        cfg.getSwitchToClusterModeTask().getStatus().toString(),
                        cfg.getSwitchToClusterModeTask().getErrorCode() != null ? cfg.getSwitchToClusterModeTask().getErrorCode().toString() : null,
                        cfg.getSwitchToClusterModeTask().getErrorDetails() != null ? cfg.getSwitchToClusterModeTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, HOST_GENERAL);
                hostDeployment.setSwitchToClusterModeTask(switchTask);
            }

            if (cfg.getSetSystemNameTask() != null){
                // The view takes the system name from the task, then its status and error fields.
                SetSystemNameTaskForHost setSystemNameTask = new SetSystemNameTaskForHost(cfg.getSetSystemNameTask().getName(),
                        cfg.getSetSystemNameTask().getStatus().toString(),
                cfg.getSetSystemNameTask().getErrorCode() != null ? cfg.getSetSystemNameTask().getErrorCode().toString() : null,
                cfg.getSetSystemNameTask().getErrorDetails() != null ? cfg.getSetSystemNameTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, HOST_GENERAL);
                hostDeployment.setSetSystemNameTask(setSystemNameTask);
            }

            if (cfg.getCallHomeConfigTask() != null){
                ConfigureCallHomeTaskForHost callHomeTask = new ConfigureCallHomeTaskForHost(
                        cfg.getCallHomeConfigTask().getStatus().toString(),
                        cfg.getCallHomeConfigTask().getErrorCode() != null ? cfg.getCallHomeConfigTask().getErrorCode().toString() : null,
                        cfg.getCallHomeConfigTask().getErrorDetails() != null ? cfg.getCallHomeConfigTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, HOST_GENERAL);
                hostDeployment.setConfigureCallHomeTask(callHomeTask);
            }

            if (cfg.getSyslogConfigurationTask() != null){
                ConfigureSyslogTaskForHost syslogTask = new ConfigureSyslogTaskForHost(
                        cfg.getSyslogConfigurationTask().getStatus().toString(),
                        cfg.getSyslogConfigurationTask().getErrorCode() != null ? cfg.getSyslogConfigurationTask().getErrorCode().toString() : null,
                        cfg.getSyslogConfigurationTask().getErrorDetails() != null ? cfg.getSyslogConfigurationTask().getErrorDetails() : null);
                HostDeploymentStatus hostDeployment = getEntry(hostsMap, HOST_GENERAL);
                hostDeployment.setConfigureSyslogTask(syslogTask);
            }


        // File-system tasks are filed under General whatever host ran them, and they keep both the
        // domain and file-system names.
        if (cfg.getCreateFsTasks() != null) {
            for (CreateFSTask task : cfg.getCreateFsTasks()) {
                CreateFsTaskForHost createFs = new CreateFsTaskForHost(task.getPdName(),
                        task.getFsName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, HOST_GENERAL);
                host.getCreateFsTasks().add(createFs);
            }

        }

        if (cfg.getCreatePDTasks() != null) {
            for (CreatePDTask task : cfg.getCreatePDTasks()) {
                // Protection-domain creation tasks also go under General, one list entry per
                // domain.
                CreatePdTaskForHost createPd = new CreatePdTaskForHost(task.getPdName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, HOST_GENERAL);
                host.getCreatePdTasks().add(createPd);
            }

        }

        if (cfg.getCreateSPTasks() != null) {
            for (CreateSPTask task : cfg.getCreateSPTasks()) {
                // Storage-pool tasks carry the domain name and the pool name, so pools of the same
                // name in different domains stay apart.
                CreateSpTaskForHost createSp = new CreateSpTaskForHost(
                        task.getPdName(),
                        task.getSpName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, HOST_GENERAL);
                host.getCreateSpTasks().add(createSp);
            }
        }

        if (cfg.getRemoveDefaultSPTasks() != null) {
            for (RemoveDefaultSPTask task : cfg.getRemoveDefaultSPTasks()) {
                // Tasks that remove the default pool are filed under General by domain name.
                RemoveDefaultSpTaskForHost removeSp = new RemoveDefaultSpTaskForHost(
                        task.getPdName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, HOST_GENERAL);
                host.getRemoveDefaultSpTasks().add(removeSp);
            }
        }

        if (cfg.getCreateDSTasks() != null) {
            for (CreateDSTask task : cfg.getCreateDSTasks()) {
                // Datastore tasks are filed by hostname and carry the device id as the last
                // argument, after the error fields.
                CreateDsTaskForHost createDs = new CreateDsTaskForHost(task.getDsName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString(): null,
                        task.getErrorDetails()  != null ? task.getErrorDetails() : null,
                        task.getDeviceId());

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getCreateDSTasks().add(createDs);
            }
        }

        if (cfg.getCreateVmdkTasks() != null) {
            for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
                // The VMDK, existing-VMDK and RDM blocks pass the same seven arguments in the same
                // order and go to separate lists on the host.
                CreateVmdkTaskForHost createVmdk = new CreateVmdkTaskForHost(task.getDsName(),
                        task.getVmdkName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString(): null,
                        task.getErrorDetails()  != null ? task.getErrorDetails() : null,
                        task.getDeviceId(),
                        task.getDeviceDisplayName());

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getCreateVmdkTasks().add(createVmdk);
            }
        }

        if (cfg.getAddExistingVmdkTasks() != null) {
            for (AddExistingVmdkTask task : cfg.getAddExistingVmdkTasks()) {
                // Existing VMDKs added to the deployment go to their own list on the host, not the
                // create-VMDK list.
                AddVmdkTaskForHost addVmdk = new AddVmdkTaskForHost(task.getDsName(),
                        task.getVmdkName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString(): null,
                        task.getErrorDetails()  != null ? task.getErrorDetails() : null,
                        task.getDeviceId(),
                        task.getDeviceDisplayName());

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getAddVmdkTasks().add(addVmdk);
            }
        }

        if (cfg.getCreateRdmTasks() != null) {
            for (CreateRdmTask task : cfg.getCreateRdmTasks()) {
                // RDM tasks take the VMDK name from getVmdkName, just as the two VMDK blocks above
                // do.
                CreateRdmTaskForHost createRdm = new CreateRdmTaskForHost(task.getDsName(),
                        task.getVmdkName(),
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString(): null,
                        task.getErrorDetails()  != null ? task.getErrorDetails() : null,
                        task.getDeviceId(),
                        task.getDeviceDisplayName());

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getCreateRdmTasks().add(createRdm);
            }
        }

        if (cfg.getAddSdsDeviceTasks() != null) {
            for (AddSdsDeviceTask task : cfg.getAddSdsDeviceTasks()) {
                // The argument order differs from the other blocks: the device display name comes
                // before the error code and details. Keep it in step with the
                // AddSdsDeviceTaskForHost constructor when editing.
                AddSdsDeviceTaskForHost addSdsDevice = new AddSdsDeviceTaskForHost(
                        task.getDeviceId(),
                        task.getSpName(),
                        task.getStatus().toString(),
                        task.getDeviceDisplayName(),
                        task.getErrorCode() != null ? task.getErrorCode().toString(): null,
                        task.getErrorDetails()  != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getAddSdsDeviceTasks().add(addSdsDevice);
            }
        }
        // Only the status text changes for the warning case. Example: a task with error code
        // HAS_UNBOUND_VMKERNELS shows the status "WARNING" but still passes that error code as
        // text. The == check on the enum is false for a null code. The task is set on the host,
        // not appended, so if a host has several iSCSI tasks the last one wins.
        if (cfg.getIscsiMapTasks() != null) {
            for (IscsiMapTask task : cfg.getIscsiMapTasks()) {
                //in case that ErrorCode is HAS_UNBOUND_VMKERNELS - we don't display error, we need to display warning
                String taskStatus = (task.getErrorCode() == ErrorCode.HAS_UNBOUND_VMKERNELS ? WARNING : task.getStatus().toString());
                IscsiMappingTaskForHost taskForHost = new IscsiMappingTaskForHost(
                        task.getLocalSdcIp1(),
                        task.getLocalSdcIp2(),
                        task.getRemoteSdcIp1(),
                        task.getRemoteSdcIp2(),
                        taskStatus,
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.setIscsiMappingTask(taskForHost);
            }
        }

        if (cfg.getInstallVibTasks() != null) {
            for (InstallVibTask task : cfg.getInstallVibTasks()) {
                // VIB install views carry only status and error fields; the host they belong to
                // shows through the entry they are filed under.
                InstallVibTaskForHost installVib = new InstallVibTaskForHost(
                        task.getStatus().toString(),
                        task.getErrorCode() != null ? task.getErrorCode().toString() : null,
                        task.getErrorDetails() != null ? task.getErrorDetails() : null);

                HostDeploymentStatus host = getEntry(hostsMap, task.getHostname());
                host.getInstallVibTasks().add(installVib);
            }
        }

    }

    /**
     * Creates and stores an empty HostDeploymentStatus the first time a name is looked up, then
     * returns the stored one. HashMap accepts a null key, so tasks whose hostname is null are
     * grouped under one entry created with a null name.
     */
    private HostDeploymentStatus getEntry(Map<String, HostDeploymentStatus> hostsMap, String hostname) {
        if ( ! hostsMap.containsKey(hostname)) {
            hostsMap.put(hostname, new HostDeploymentStatus(hostname));
        }
        HostDeploymentStatus hostDeployment = hostsMap.get(hostname);
        return hostDeployment;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers show up in this object.
     */
    public List<HostDeploymentStatus> getHostsStatusList() {
        return hostsStatusList;
    }

    public void setHostsStatusList(List<HostDeploymentStatus> hostsStatusList) {
        this.hostsStatusList = hostsStatusList;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    public void setCompletedTasks(int completedTasks) {
        this.completedTasks = completedTasks;
    }

    public boolean getIsNewSystem() {
        return isNewSystem;
    }

    public void setIsNewSystem(boolean isNewSystem) {
        this.isNewSystem = isNewSystem;
    }

    public int getFailedTasks() {
        return failedTasks;
    }

    public void setFailedTasks(int failedTasks) {
        this.failedTasks = failedTasks;
    }

    /**
     * Taken from the general config in the config constructor. The no-arg constructor leaves it
     * null.
     */
    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }
}
