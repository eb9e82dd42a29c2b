package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.util.List;

/**
 * The device tasks of a deployment or of an add-devices command (datastores, VMDKs, RDMs, SDS
 * devices), read per host and updated as they run.
 */
public interface DeviceTasksMngr {

    List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> tasks) throws PluginServiceException;

    void updateTaskStatus(DeployTask task) throws PluginServiceException;

    void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException;

    List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException;

    List<CreateDSTask> getCreateDsTasks(String hostname) throws PluginServiceException;

    List<CreateRdmTask> getCreateRdmTasks(String hostname) throws PluginServiceException;

    List<CreateVmdkTask> getCreateVmdkTasks(String hostname) throws PluginServiceException;

    List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask) throws PluginServiceException;

    List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask, boolean showSucceededTasks) throws PluginServiceException;
}
