/*
 * Tracks one host's deployment tasks, grouped by kind into lists and single-task fields, and
 * reduces them to one overall status string. getAllTasksForHost gathers every task into a set, and
 * the status queries scan that set by status. setOverallHostStatus picks a status from the current
 * task statuses in a fixed order of priority. updateRollbackStatus copies rollback statuses onto
 * the task objects in place. Because of that, setOverallHostStatus sees the copied statuses only
 * if updateRollbackStatus has run first.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HostDeploymentStatus {
    public static final String OVERALL_STATUS_SUCCESS = "SUCCESS";
    public static final String OVERALL_STATUS_ERROR = "ERROR";
    public static final String OVERALL_STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String OVERALL_STATUS_WARNING = "WARNING";
    public static final String OVERALL_STATUS_PAUSED = "PAUSED";
    public static final String OVERALL_STATUS_IN_ROLLBACK = "IN_ROLLBACK";
    public static final String OVERALL_STATUS_ROLLBACK_SUCCESS = "ROLLBACK_SUCCESS";
    public static final String OVERALL_STATUS_ROLLBACK_ERROR = "ROLLBACK_ERROR";
    /**
     * In updateRollbackStatus, a VM deployment task whose name contains this suffix rolls back
     * only the INSTALLATION_MANAGER install tasks, not every task.
     */
    private static final String IM_HOSTNAME_SUFFIX = "-GW";

    private String hostname;
    /**
     * Holds one of the OVERALL_STATUS_* values once setOverallHostStatus runs. The hostname
     * constructor starts it at TaskStatus.UNDEFINED as a string, and the setter accepts any
     * string.
     */
    private String overallDeploymentStatus;

    private ArrayList<VmDeploymentTaskForHost> vmDeploymentTasks;
    private ArrayList<InstallTaskForHost> installTasks;
    private ArrayList<AddComponentTaskForHost> addComponentTasks;
    private ArrayList<CreateDsTaskForHost> createDSTasks;
    private ArrayList<CreateVmdkTaskForHost> createVmdkTasks;
    private ArrayList<AddVmdkTaskForHost> addVmdkTasks;
    private ArrayList<CreateRdmTaskForHost> createRdmTasks;
    private ArrayList<AddSdsDeviceTaskForHost> addSdsDeviceTasks;
    private ArrayList<ChangeCredsTaskForHost> changeCredsTasks;
    /**
     * The single-task fields stay null until they are set, and getAllTasksForHost skips them while
     * they are null.
     */
    private IscsiMappingTaskForHost iscsiMappingTask;
    private ArrayList<InstallVibTaskForHost> installVibTasks;
    private ArrayList<HotAddMemoryTaskForHost> hotAddMemoryTasks;
    private SwitchToClusterModeTaskForHost switchToClusterModeTask;
    private SetSystemNameTaskForHost setSystemNameTask;
    private ConfigureCallHomeTaskForHost configureCallHomeTask;
    private ConfigureSyslogTaskForHost configureSyslogTask;
    private ArrayList<CreateFsTaskForHost> createFsTasks;
    private ArrayList<CreatePdTaskForHost> createPdTasks;
    private ArrayList<CreateSpTaskForHost> createSpTasks;
    private ArrayList<RemoveDefaultSpTaskForHost> removeDefaultSpTasks;

    /**
     * Leaves every list null, so each list must be set before getAllTasksForHost or any status
     * query runs. Otherwise addAll on a null list throws.
     */
    public HostDeploymentStatus(){

    }

    /**
     * Creates an empty list for each list field but leaves the five single-task fields null. With
     * no tasks, setOverallHostStatus gives SUCCESS for any state except RUNNING_ROLLBACK.
     */
    public HostDeploymentStatus(String hostname) {
        this.hostname = hostname;
        this.overallDeploymentStatus = TaskStatus.UNDEFINED.toString();
        this.vmDeploymentTasks = new ArrayList<>();
        this.installTasks = new ArrayList<>();
        this.addComponentTasks = new ArrayList<>();
        this.createDSTasks = new ArrayList<>();
        this.createVmdkTasks = new ArrayList<>();
        this.addVmdkTasks = new ArrayList<>();
        this.createRdmTasks = new ArrayList<>();
        this.addSdsDeviceTasks = new ArrayList<>();
        this.changeCredsTasks = new ArrayList<>();
        this.createFsTasks = new ArrayList<>();
        this.createPdTasks = new ArrayList<>();
        this.createSpTasks = new ArrayList<>();
        this.removeDefaultSpTasks = new ArrayList<>();
        this.installVibTasks = new ArrayList<>();
        this.hotAddMemoryTasks = new ArrayList<>();
    }

    /**
     * Checks apply in priority order: rollback running, rollback finished, any FAILED, any
     * running, iSCSI warning, and SUCCESS otherwise. For example, with one FAILED task and one
     * STARTED task the result is ERROR. A null state skips the rollback and PAUSED branches.
     */
    public void setOverallHostStatus(DeploymentState deploymentState) {
        if (deploymentState == DeploymentState.RUNNING_ROLLBACK) {
            this.overallDeploymentStatus = OVERALL_STATUS_IN_ROLLBACK;
        } else if (deploymentState == DeploymentState.FINISHED_ROLLBACK && isRollbackTaskExists()) {
            if (isFailedRollbackTaskExists()) {
                this.overallDeploymentStatus = OVERALL_STATUS_ROLLBACK_ERROR;
            } else {
                this.overallDeploymentStatus = OVERALL_STATUS_ROLLBACK_SUCCESS;
            }
        } else if (isFailedTaskExist()) {
            this.overallDeploymentStatus = OVERALL_STATUS_ERROR;
        } else if (isRunningTaskExist()) {
            if (deploymentState != null && deploymentState == DeploymentState.PAUSED) {
                this.overallDeploymentStatus = OVERALL_STATUS_PAUSED;
            } else {
                this.overallDeploymentStatus = OVERALL_STATUS_IN_PROGRESS;
            }
        } else if (isWarningExist()) {
            this.overallDeploymentStatus = OVERALL_STATUS_WARNING;
        } else {
            this.overallDeploymentStatus = OVERALL_STATUS_SUCCESS;
        }
    }

    /**
     * Synchronizes the rollback statuses of the tasks in this host.
     */
    public void updateRollbackStatus() {
        // The set is built once. Statuses are set on the shared task objects, so the changes also
        // show in the typed lists read by the later passes.
        Set<TaskForHost> allTasks = getAllTasksForHost();
        boolean rollbackAllTasks = false;
        for (VmDeploymentTaskForHost deploymentTask : vmDeploymentTasks) {
            if (TaskStatus.isRollbackStatus(deploymentTask.getTaskStatus())) {
                // A rolled-back VM without the suffix copies its status to every non-VM task. If
                // several such VMs are in rollback, the last one in list order decides the status.
                if (!deploymentTask.getVmName().contains(IM_HOSTNAME_SUFFIX)) {
                    //One of the VMs rollback all the other VMs
                    rollbackAllTasks = true;
                    for (TaskForHost task : allTasks) {
                        if (!(task instanceof VmDeploymentTaskForHost)) {
                            if (task instanceof InstallTaskForHost) {
                                InstallTaskForHost installTask = (InstallTaskForHost) task;
                                // Each install task must have a non-null module, because equals is
                                // called on it.
                                if (!installTask.getModule().equals("INSTALLATION_MANAGER")) {
                                    task.setTaskStatus(deploymentTask.getTaskStatus());
                                }
                            } else {
                                task.setTaskStatus(deploymentTask.getTaskStatus());
                            }
                        }
                    }
                } else {
                    // IM vm rollbacked, so only IM InstallTaskForHost rollback
                    for (InstallTaskForHost installTask : installTasks) {
                        if (installTask.getModule().equals("INSTALLATION_MANAGER")) {
                            installTask.setTaskStatus(deploymentTask.getTaskStatus());
                        }
                    }
                }
            }
        }

        //A rolled back SDS install sets its status on all device tasks.
        if (rollbackAllTasks) {
            // Once a VM's rollback has reached every task, the SDS pass and the per-device pass
            // are skipped.
            return;
        }
        boolean rollbackSds = false;
        // For each SDS install task in a rollback status, its status is copied to every RDM, VMDK
        // create, VMDK add and SDS device task. If there are several, the last one in list order
        // decides.
        for (InstallTaskForHost installTask : installTasks) {
            if (!TaskStatus.isRollbackStatus(installTask.getTaskStatus()) || !(installTask.getModule().equals("SDS"))) {
                continue;
            }

            for (CreateRdmTaskForHost task : createRdmTasks) {
                task.setTaskStatus(installTask.getTaskStatus());
            }
            for (CreateVmdkTaskForHost task : createVmdkTasks) {
                task.setTaskStatus(installTask.getTaskStatus());
            }
            for (AddVmdkTaskForHost task : addVmdkTasks) {
                task.setTaskStatus(installTask.getTaskStatus());
            }

            for (AddSdsDeviceTaskForHost task : addSdsDeviceTasks) {
                task.setTaskStatus(installTask.getTaskStatus());
            }
        }

        //Device tasks take the rollback status of the create task with the same deviceId.
        if (rollbackSds) {
            return;
        }
        // Maps deviceId to rollback status from the three create or add lists, read in the order
        // RDM, create VMDK, add VMDK. A later put replaces an earlier one for the same deviceId.
        // For example, an RDM task on "d1" with ROLLBACK_FAILED followed by an add-VMDK task on
        // "d1" with ROLLBACK_SUCCEEDED leaves ROLLBACK_SUCCEEDED for "d1".
        Map<String, String> deviceIdToStatusMap = new HashMap<>();

        for (CreateRdmTaskForHost task : createRdmTasks) {
            if (!TaskStatus.isRollbackStatus(task.getTaskStatus())) {
                continue;
            }
            deviceIdToStatusMap.put(task.getDeviceId(), task.getTaskStatus());
        }
        for (CreateVmdkTaskForHost task : createVmdkTasks) {
            if (!TaskStatus.isRollbackStatus(task.getTaskStatus())) {
                continue;
            }
            deviceIdToStatusMap.put(task.getDeviceId(), task.getTaskStatus());
        }
        for (AddVmdkTaskForHost task : addVmdkTasks) {
            if (!TaskStatus.isRollbackStatus(task.getTaskStatus())) {
                continue;
            }
            deviceIdToStatusMap.put(task.getDeviceId(), task.getTaskStatus());
        }

        // SDS device tasks whose deviceId has no rolled-back create task keep their own status.
        for (AddSdsDeviceTaskForHost task : addSdsDeviceTasks) {
            if (!deviceIdToStatusMap.containsKey(task.getDeviceId())) {
                continue;
            }
            task.setTaskStatus(deviceIdToStatusMap.get(task.getDeviceId()));
        }
    }

    private void addIfNotNull(TaskForHost task, Set<TaskForHost> set) {
        if (task != null) {
            set.add(task);
        }
    }

    /**
     * Builds a new HashSet on every call, so callers get no fixed order. The single-task fields
     * are added only when set.
     */
    public Set<TaskForHost> getAllTasksForHost() {
        // Each list must be non-null here, because addAll on a null collection throws. The status
        // queries call this method once per status checked, so the set is rebuilt on every check.
        Set<TaskForHost> set = new HashSet<>();
        addIfNotNull(configureCallHomeTask, set);
        addIfNotNull(configureSyslogTask, set);
        addIfNotNull(setSystemNameTask, set);
        addIfNotNull(switchToClusterModeTask, set);
        addIfNotNull(iscsiMappingTask, set);
        set.addAll(addComponentTasks);
        set.addAll(addSdsDeviceTasks);
        set.addAll(changeCredsTasks);
        set.addAll(createDSTasks);
        set.addAll(createFsTasks);
        set.addAll(createPdTasks);
        set.addAll(createRdmTasks);
        set.addAll(createSpTasks);
        set.addAll(createVmdkTasks);
        set.addAll(addVmdkTasks);
        set.addAll(installTasks);
        set.addAll(installVibTasks);
        set.addAll(removeDefaultSpTasks);
        set.addAll(vmDeploymentTasks);
        set.addAll(hotAddMemoryTasks);

        return set;
    }

    private boolean isFailedTaskExist() {
        return (isTaskWithStatusExist(TaskStatus.FAILED));
    }

    /**
     * Used by setOverallHostStatus to choose between ROLLBACK_ERROR and ROLLBACK_SUCCESS.
     */
    public boolean isFailedRollbackTaskExists() {
        return (isTaskWithStatusExist(TaskStatus.ROLLBACK_FAILED));
    }

    public boolean isRunningTaskExist() {
        return (isTaskWithStatusExist(TaskStatus.STARTED) ||
                isTaskWithStatusExist(TaskStatus.NOT_STARTED));
    }

    /**
     * True if any task has one of the four rollback statuses, whether it finished or not.
     */
    private boolean isRollbackTaskExists() {
        return (isTaskWithStatusExist(TaskStatus.ROLLBACK_FAILED) ||
                isTaskWithStatusExist(TaskStatus.ROLLBACK_NOT_STARTED) ||
                isTaskWithStatusExist(TaskStatus.ROLLBACK_STARTED) ||
                isTaskWithStatusExist(TaskStatus.ROLLBACK_SUCCEEDED));
    }

    /**
     * Only the iSCSI mapping task can raise a warning, and only when its error code equals
     * HAS_UNBOUND_VMKERNELS. A null task or a null error code gives false.
     */
    public boolean isWarningExist() {
        if (null == getIscsiMappingTask()) {
            return false;
        } else {
            return getIscsiMappingTask().getErrorCode() != null &&
                    getIscsiMappingTask().getErrorCode().equals(ErrorCode.HAS_UNBOUND_VMKERNELS.toString());
        }
    }

    /**
     * Compares each task's status string with the enum's toString value. Tasks with a null status
     * never match.
     */
    private boolean isTaskWithStatusExist(TaskStatus status) {
        for (TaskForHost task : getAllTasksForHost()) {
            if (task.getTaskStatus() != null &&
                    task.getTaskStatus().equals(status.toString())) {
                return true;
            }
        }
        return false;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getOverallDeploymentStatus() {
        return overallDeploymentStatus;
    }

    public void setOverallDeploymentStatus(String overallDeploymentStatus) {
        this.overallDeploymentStatus = overallDeploymentStatus;
    }

    /**
     * The getters return the live lists, so a caller's additions or removals change later status
     * results.
     */
    public ArrayList<VmDeploymentTaskForHost> getVmDeploymentTasks() {
        return vmDeploymentTasks;
    }

    /**
     * The list setters store the given list as is. A null list makes getAllTasksForHost throw.
     */
    public void setVmDeploymentTasks(ArrayList<VmDeploymentTaskForHost> vmDeploymentTasks) {
        this.vmDeploymentTasks = vmDeploymentTasks;
    }

    public ArrayList<InstallTaskForHost> getInstallTasks() {
        return installTasks;
    }

    public void setInstallTasks(ArrayList<InstallTaskForHost> installTasks) {
        this.installTasks = installTasks;
    }

    public ArrayList<AddComponentTaskForHost> getAddComponentTasks() {
        return addComponentTasks;
    }

    public void setAddComponentTasks(ArrayList<AddComponentTaskForHost> addComponentTasks) {
        this.addComponentTasks = addComponentTasks;
    }

    public ArrayList<CreateDsTaskForHost> getCreateDSTasks() {
        return createDSTasks;
    }

    public void setCreateDSTasks(ArrayList<CreateDsTaskForHost> createDSTasks) {
        this.createDSTasks = createDSTasks;
    }

    public ArrayList<CreateVmdkTaskForHost> getCreateVmdkTasks() {
        return createVmdkTasks;
    }

    public void setCreateVmdkTasks(ArrayList<CreateVmdkTaskForHost> createVmdkTasks) {
        this.createVmdkTasks = createVmdkTasks;
    }

    public ArrayList<AddSdsDeviceTaskForHost> getAddSdsDeviceTasks() {
        return addSdsDeviceTasks;
    }

    public void setAddSdsDeviceTasks(ArrayList<AddSdsDeviceTaskForHost> addSdsDeviceTasks) {
        this.addSdsDeviceTasks = addSdsDeviceTasks;
    }

    public ArrayList<CreateRdmTaskForHost> getCreateRdmTasks() {
        return createRdmTasks;
    }

    public void setCreateRdmTasks(ArrayList<CreateRdmTaskForHost> createRdmTasks) {
        this.createRdmTasks = createRdmTasks;
    }

    public ArrayList<ChangeCredsTaskForHost> getChangeCredsTasks() {
        return changeCredsTasks;
    }

    public void setChangeCredsTasks(ArrayList<ChangeCredsTaskForHost> changeCredsTasks) {
        this.changeCredsTasks = changeCredsTasks;
    }

    public IscsiMappingTaskForHost getIscsiMappingTask() {
        return iscsiMappingTask;
    }

    /**
     * Replacing or clearing this task changes whether isWarningExist can report a warning.
     */
    public void setIscsiMappingTask(IscsiMappingTaskForHost iscsiMappingTask ) {
        this.iscsiMappingTask = iscsiMappingTask;
    }

    public ArrayList<AddVmdkTaskForHost> getAddVmdkTasks() {
        return addVmdkTasks;
    }

    public void setAddVmdkTasks(ArrayList<AddVmdkTaskForHost> addVmdkTasks) {
        this.addVmdkTasks = addVmdkTasks;
    }

    public SwitchToClusterModeTaskForHost getSwitchToClusterModeTask() {
        return switchToClusterModeTask;
    }

    public void setSwitchToClusterModeTask(SwitchToClusterModeTaskForHost switchToClusterModeTask) {
        this.switchToClusterModeTask = switchToClusterModeTask;
    }

    public SetSystemNameTaskForHost getSetSystemNameTask() {
        return setSystemNameTask;
    }

    public void setSetSystemNameTask(SetSystemNameTaskForHost setSystemNameTask) {
        this.setSystemNameTask = setSystemNameTask;
    }

    public ConfigureCallHomeTaskForHost getConfigureCallHomeTask() {
        return configureCallHomeTask;
    }

    public void setConfigureCallHomeTask(ConfigureCallHomeTaskForHost configureCallHomeTask) {
        this.configureCallHomeTask = configureCallHomeTask;
    }

    public ConfigureSyslogTaskForHost getConfigureSyslogTask() {
        return configureSyslogTask;
    }

    public void setConfigureSyslogTask(ConfigureSyslogTaskForHost configureSyslogTask) {
        this.configureSyslogTask = configureSyslogTask;
    }

    public ArrayList<CreateFsTaskForHost> getCreateFsTasks() {
        return createFsTasks;
    }

    public void setCreateFsTasks(ArrayList<CreateFsTaskForHost> createFsTasks) {
        this.createFsTasks = createFsTasks;
    }

    public ArrayList<CreatePdTaskForHost> getCreatePdTasks() {
        return createPdTasks;
    }

    public void setCreatePdTasks(ArrayList<CreatePdTaskForHost> createPdTasks) {
        this.createPdTasks = createPdTasks;
    }

    public ArrayList<CreateSpTaskForHost> getCreateSpTasks() {
        return createSpTasks;
    }

    public void setCreateSpTasks(ArrayList<CreateSpTaskForHost> createSpTasks) {
        this.createSpTasks = createSpTasks;
    }

    public ArrayList<RemoveDefaultSpTaskForHost> getRemoveDefaultSpTasks() {
        return removeDefaultSpTasks;
    }

    public void setRemoveDefaultSpTasks(ArrayList<RemoveDefaultSpTaskForHost> removeDefaultSpTasks) {
        this.removeDefaultSpTasks = removeDefaultSpTasks;
    }

    public ArrayList<InstallVibTaskForHost> getInstallVibTasks() {
        return installVibTasks;
    }

    public void setInstallVibTasks(ArrayList<InstallVibTaskForHost> installVibTasks) {
        this.installVibTasks = installVibTasks;
    }

    public ArrayList<HotAddMemoryTaskForHost> getHotAddMemoryTasks() {
        return hotAddMemoryTasks;
    }

    public void setHotAddMemoryTasks(ArrayList<HotAddMemoryTaskForHost> hotAddMemoryTasks) {
        this.hotAddMemoryTasks = hotAddMemoryTasks;
    }



}
