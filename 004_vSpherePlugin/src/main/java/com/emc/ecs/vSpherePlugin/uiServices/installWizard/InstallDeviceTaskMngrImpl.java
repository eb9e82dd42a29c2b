/*
 * Implements DeviceTasksMngr by forwarding every call to the PersistenceService given at
 * construction. Some lookups call matching persistence methods directly. The create-datastore, RDM
 * and VMDK task lists are instead taken from a deployment config fetched again on each call, then
 * filtered by hostname and the showSucceededTasks flag. Overloads without the flag pass false.
 * getAllAddDeviceTasks combines the three device task kinds for one host into a single new list.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;

import java.util.LinkedList;
import java.util.List;

/**
 * this class manages the info we store as part of the install process.
 */
public class InstallDeviceTaskMngrImpl implements DeviceTasksMngr {

    /**
     * The class's only state, set once in the constructor.
     */
    private final PersistenceService persistenceService;

    public InstallDeviceTaskMngrImpl(PersistenceService service) {
        this.persistenceService = service;
    }

    public CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException {
        return persistenceService.getCreateVmdkTaskForDs(task);
    }

    public List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask task) throws PluginServiceException {
        return persistenceService.getCreateSvmDeviceInitTaskForDeployment(task);
    }

    @Override
    public List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask vmDeploymentTask) throws PluginServiceException {
        return persistenceService.getAddSdsDeviceTasksForHost(vmDeploymentTask);
    }

    @Override
    public void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> tasks) throws PluginServiceException {
        persistenceService.updateDeviceDisplayNameAndPathInTasks(tasks);
    }

    @Override
    public void updateTaskStatus(DeployTask task) throws PluginServiceException {
        persistenceService.updateTaskStatus(task);
    }

    @Override
    public void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException {
        persistenceService.updateTasksStatus(tasks);
    }

    @Override
    public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException {
        // Unlike the DS, RDM and VMDK single-argument forms, this one calls the persistence
        // service's own one-argument method instead of passing false through the two-argument
        // overload.
        return persistenceService.getAddExistingVmdkTasks(hostname);
    }

    public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
        return  persistenceService.getAddExistingVmdkTasks(hostname, showSucceededTasks);
    }

    @Override
    public List<CreateDSTask> getCreateDsTasks(String hostname) throws PluginServiceException {
        return getCreateDsTasks(hostname, false);
    }

    @Override
    public List<CreateRdmTask> getCreateRdmTasks(String hostname) throws PluginServiceException {
        return getCreateRdmTasks(hostname, false);
    }

    @Override
    public List<CreateVmdkTask> getCreateVmdkTasks(String hostname) throws PluginServiceException {
        return getCreateVmdkTasks(hostname, false);
    }

    /**
     * Each call fetches the deployment config again and applies the hostname and flag filter
     * there; this and the next two methods differ only in which task list they read.
     */
    public List<CreateDSTask> getCreateDsTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
        return persistenceService.getDeploymentConfig().getCreateDSTasks(hostname, showSucceededTasks);
    }

    public List<CreateRdmTask> getCreateRdmTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
        return persistenceService.getDeploymentConfig().getCreateRdmTasks(hostname, showSucceededTasks);
    }

    public List<CreateVmdkTask> getCreateVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
        return persistenceService.getDeploymentConfig().getCreateVmdkTasks(hostname, showSucceededTasks);
    }

    @Override
    public List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask) throws PluginServiceException {
        // Passes false for showSucceededTasks.
        return getAllAddDeviceTasks(sdsVmDeploymentTask, false);
    }

    @Override
    public List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask,
                                                    boolean showSucceededTasks) throws PluginServiceException {
        // Makes three separate lookups for the host in a fixed order; an exception from any of
        // them ends the call with no partial list.
        List<CreateRdmTask> createRdmTasks = getCreateRdmTasks(sdsVmDeploymentTask.getHostname(), showSucceededTasks);
        List<CreateVmdkTask> createVmdkTasks = getCreateVmdkTasks(sdsVmDeploymentTask.getHostname(),  showSucceededTasks);
        List<AddExistingVmdkTask> addExistingVmdkTasks = getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname(), showSucceededTasks);
        // A new list, so the caller may change it without touching the three source lists. Order
        // is RDM tasks, then new VMDK tasks, then existing-VMDK tasks: for example, 2 RDM, 1 VMDK
        // and 0 existing tasks give a 3-element list with the two RDM tasks first.
        List<AddDeviceTask> allTasks = new LinkedList<>();
        allTasks.addAll(createRdmTasks);
        allTasks.addAll(createVmdkTasks);
        allTasks.addAll(addExistingVmdkTasks);
        return allTasks;
    }

}
