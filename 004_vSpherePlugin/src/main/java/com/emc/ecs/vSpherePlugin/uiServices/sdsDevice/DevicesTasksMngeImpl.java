package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.TaskWrapper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

// This class manages the task lists and allows us to modify/update them.
public class DevicesTasksMngeImpl implements DeviceTasksMngr {
	private final List<CreateDSTask> dsTasks;
	private final List<CreateVmdkTask> vmdkTasks;
	private final List<CreateRdmTask> rdmTasks;
	private final List<AddExistingVmdkTask> existingVmdkTasks;
	private final List<AddSdsDeviceTask> addSdsDeviceTasks;
	private final IVMwareService vmwareService;
	/**
	 * Null until setReconfigureTask is called. While it is null, getPercentFinished reports only
	 * the 10% datastore share and never counts the SDS tasks.
	 */
	private TaskWrapper reconfigureTask; // Made of 70% of the progress

	public DevicesTasksMngeImpl(List<CreateDSTask> dsTask, List<CreateVmdkTask> vmdkTasks,
			List<CreateRdmTask> rdmTasks, List<AddExistingVmdkTask> existingVmdkTasks,
			List<AddSdsDeviceTask> addSdsDeviceTasks, IVMwareService vmwareService) {
		// The given lists are stored as they are. Later changes to them by the caller change this
		// manager's state.
		this.dsTasks = dsTask;
		this.vmdkTasks = vmdkTasks;
		this.rdmTasks = rdmTasks;
		this.existingVmdkTasks = existingVmdkTasks;
		this.addSdsDeviceTasks = addSdsDeviceTasks;
		this.vmwareService = vmwareService;
	}

	private List<? extends DeployTask> getAllTasks() {
		List<DeployTask> allTasks = new ArrayList<DeployTask>();
		// Existing-VMDK tasks are included here, so updateTasksStatus can update them even though
		// progress counts skip them.
		allTasks.addAll(dsTasks);
		allTasks.addAll(vmdkTasks);
		allTasks.addAll(rdmTasks);
		allTasks.addAll(existingVmdkTasks);
		allTasks.addAll(addSdsDeviceTasks);
		return allTasks;
	}

	// Find the createVmdk task that uses the same datastore as the given createDS task.
	public CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException {
		for (CreateVmdkTask createVmdkTask : vmdkTasks) {
			// The first matching task in list order is returned.
			if (createVmdkTask.getDsName().equals(task.getDsName()))
				return createVmdkTask;
		}

		return null;
	}

	/*
	 * Returns a single list that contains the DS, RDM, Vmdk and existing Vmdk tasks (in this order).
	 * Vmdk tasks whose datastore already has a DS task are skipped.
	 */
	public List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask task) throws PluginServiceException {
		// The result is a new list, but it holds the same task objects as the fields.
		List<DeployTask> retList = new ArrayList<DeployTask>();

		retList.addAll(dsTasks);
		retList.addAll(rdmTasks);
		for (CreateVmdkTask createVmdkTask : vmdkTasks) {
			boolean addTask = true;
			// make sure it will be added only once
			for (CreateDSTask dsTask : dsTasks) {
				if (dsTask.getDsName().equals(createVmdkTask.getDsName())) {
					addTask = false;
					break;
				}
			}
			
			if (addTask)
				retList.add(createVmdkTask);
		}

		retList.addAll(existingVmdkTasks);

		return retList;
	}

	/**
	 * @param vmDeploymentTask the SVM deployment task (not used)
	 * @return the AddSdsDevice tasks whose matching add-device task succeeded
	 * @throws PluginServiceException
	 */
	@Override
	public List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask vmDeploymentTask) throws PluginServiceException {
		List<AddSdsDeviceTask> retList = new ArrayList<AddSdsDeviceTask>();	
		// getAllAddDeviceTasks ignores its argument, so null is passed.
		List<AddDeviceTask> allAddDevTasks = getAllAddDeviceTasks(null);

		for (AddSdsDeviceTask addSdsDevTask : addSdsDeviceTasks) {
			for (AddDeviceTask addDevTask : allAddDevTasks) {
				// One entry is added per matching succeeded add-device task. Several matches for
				// the same host and device add the same task more than once.
				if (addSdsDevTask.getHostname().equals(addDevTask.getHostname()) && addSdsDevTask.getDeviceId().equals(addDevTask.getDeviceId()) &&
						addDevTask.getStatus() == TaskStatus.SUCCEEDED) {
					retList.add(addSdsDevTask);
				}
			}
		}

		return retList;
	}
	
	public int getTotalTasks() {
		// Existing-VMDK tasks are not counted here. getCompletedTasks leaves them out in the same
		// way, so both figures cover the same lists.
		return dsTasks.size() + vmdkTasks.size() + rdmTasks.size() + addSdsDeviceTasks.size();
	}

	// count how many tasks are not in status "not started" and "started"
	public int getCompletedTasks() {
		int retVal = 0;
		List<DeployTask> allTasks = new ArrayList<DeployTask>();

		allTasks.addAll(dsTasks);
		allTasks.addAll(vmdkTasks);
		allTasks.addAll(rdmTasks);
		allTasks.addAll(addSdsDeviceTasks);

		for (DeployTask task : allTasks) {
			// FAILED and any other finished status count as completed.
			if (task.getStatus() != TaskStatus.NOT_STARTED && task.getStatus() != TaskStatus.STARTED)
				retVal++;
		}

		return retVal;
	}

	@Override
	public void updateTaskStatus(DeployTask task) throws PluginServiceException {
		List<DeployTask> wrapperList = new ArrayList<DeployTask>();

		wrapperList.add(task);
		updateTasksStatus(wrapperList);
	}

	@Override
	public void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException {
		for (DeployTask receivedTask : tasks) {
			// Every stored task equal to the received one is updated, not just the first. Received
			// tasks with no equal stored task are ignored.
			for (DeployTask existingTask : getAllTasks()) {
				if (receivedTask.equals(existingTask))
					updateTaskStatus(existingTask, receivedTask);
			}
		}
	}

	private void updateTaskStatus(DeployTask taskToUpdate, DeployTask newTask) {
		taskToUpdate.setStatus(newTask.getStatus());

		// Remove error code and details if not failed
		if (newTask.getStatus() != TaskStatus.FAILED) {
			taskToUpdate.setErrorCode(null);
			taskToUpdate.setErrorDetails(null);
		}
		// Only keep error code and details for failed tasks
		else {
			taskToUpdate.setErrorCode(newTask.getErrorCode());
			taskToUpdate.setErrorDetails(newTask.getErrorDetails());
		}
	}
	
	@Override
	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) {
		// TODO: filter also successful tasks
		return existingVmdkTasks;
	}

	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
		// TODO: filter also successful tasks
		return getAddExistingVmdkTasks(hostname);
	}
	
	@Override
	public List<CreateDSTask> getCreateDsTasks(String hostname) {
		// TODO: filter also successful tasks
		return dsTasks;
	}
	
	@Override
	public List<CreateRdmTask> getCreateRdmTasks(String hostname) {
		// TODO: filter also successful tasks
		return rdmTasks;
	}
	
	@Override
	public List<CreateVmdkTask> getCreateVmdkTasks(String hostname) {
		// TODO: filter also successful tasks
		return vmdkTasks;
	}
	
	public List<CreateDSTask> getCreateDsTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
		// TODO: filter also successful tasks
		return getCreateDsTasks(hostname);
	}
	
	public List<CreateRdmTask> getCreateRdmTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
		// TODO: filter also successful tasks
		return getCreateRdmTasks(hostname);
	}
	
	public List<CreateVmdkTask> getCreateVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
		// TODO: filter also successful tasks
		return getCreateVmdkTasks(hostname);
	}

	@Override
	public List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask) throws PluginServiceException {
		List<AddDeviceTask> retList = new ArrayList<AddDeviceTask>();

		// Existing Vmdk's first, then RDMs and finally the Vmdk's
		retList.addAll(existingVmdkTasks);
		retList.addAll(rdmTasks);
		retList.addAll(vmdkTasks);

		return retList;
	}
	
	@Override
	public List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask sdsVmDeploymentTask, boolean showSucceededTasks) throws PluginServiceException {
		// TODO: filter also successful tasks
		return getAllAddDeviceTasks(sdsVmDeploymentTask);
	}

	public List<CreateDSTask> getDsTasks() {
		// Returns the field itself, so the caller's edits affect progress and status lookups.
		return dsTasks;
	}

	public List<CreateVmdkTask> getVmdkTasks() {
		return vmdkTasks;
	}

	public List<CreateRdmTask> getRdmTasks() {
		return rdmTasks;
	}

	public List<AddExistingVmdkTask> getExistingVmdkTasks() {
		return existingVmdkTasks;
	}

	public List<AddSdsDeviceTask> getAddSdsDeviceTasks() {
		return addSdsDeviceTasks;
	}

	public void setReconfigureTask(TaskWrapper reconfigureTask) {
		this.reconfigureTask = reconfigureTask;
	}
	
	/*
	 * Returns a number between 0 and 100 that represents the overall Add SDS Device progress.
	 * The DS tasks make 10%, the reconfigure task 70% and the SDS adding tasks 20%;
	 * the last two are only counted once the reconfigure task exists.
	 * @returns a cumulative number between 0 and 100
	 */
	public int getPercentFinished(VMwareClient client) throws PluginServiceException {
		float taskProgress = 0;
		
		// Example: 2 DS tasks with 1 finished gives 5. A reported reconfigure progress of 50 gives
		// 35. 4 SDS tasks with 1 finished gives 5. The total is 45.
		taskProgress += getIncrementForTasks(dsTasks, 10);
		if (reconfigureTask != null) {
			try {
				taskProgress += 0.7F * vmwareService.getTaskProgress(client, reconfigureTask);
			} catch (RemoteException e) {
				throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_GET_TASK_STATUS, e);
			} catch (TaskException e) {
				throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_GET_TASK_STATUS, e);
			}
			taskProgress += getIncrementForTasks(addSdsDeviceTasks, 20);
		}

		// The cast truncates rather than rounds, so 44.9 becomes 44.
		return (int) taskProgress;
	}

	// Generic method for getting the progress increment for a task list. An empty or missing list counts as complete.
	private float getIncrementForTasks(List<? extends DeployTask> tasks, float incrementBy) {
		// Each finished task adds incrementBy / size as a float. With 3 tasks and 10, each adds
		// 3.333..., and the sum is rounded in float.
		float progressToInc = 0;
		
		if (tasks != null && !tasks.isEmpty()) {
			for (DeployTask dsTask : tasks) {
				// Any status other than STARTED or NOT_STARTED counts as finished, FAILED
				// included.
				if (dsTask.getStatus() != TaskStatus.STARTED && dsTask.getStatus() != TaskStatus.NOT_STARTED)
					progressToInc += incrementBy / tasks.size(); // TODO: handle situations where the value is not by 100
			}
		}
		else
			progressToInc += incrementBy;
		
		return progressToInc;
	}
	
	// For every task in "tasks" argument - find the matching task and update it's display name and path(if needed)
	@Override
	public void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> tasks) throws PluginServiceException {
		for (AddDeviceTask newTask : tasks) {
			boolean foundVmdkOrRdmTask = false;
			
			// Only the first task with a matching device id in each list is updated.
			for (CreateVmdkTask vmdkTask : vmdkTasks) {
				if (vmdkTask.getDeviceId().equals(newTask.getDeviceId())) {
					vmdkTask.setDeviceDisplayName(newTask.getDeviceDisplayName());
					foundVmdkOrRdmTask = true;
					break;
				}
			}
			
			// The flag is set only by a VMDK match. After an RDM match, the existing-VMDK lists
			// are still searched.
			if (!foundVmdkOrRdmTask) {
				for (CreateRdmTask rdmTask : rdmTasks) {
					if (rdmTask.getDeviceId().equals(newTask.getDeviceId())) {
						rdmTask.setDeviceDisplayName(newTask.getDeviceDisplayName());
						break;
					}
				}
			}
			
			if (!foundVmdkOrRdmTask) {
				for (AddExistingVmdkTask addExistingVmdkTask : existingVmdkTasks) {
					if (addExistingVmdkTask.getDeviceId().equals(newTask.getDeviceId())) {
						addExistingVmdkTask.setDeviceDisplayName(newTask.getDeviceDisplayName());
						break;
					}
				}
			}
			
			// Updated regardless of the task status
			for (AddSdsDeviceTask addSdsDevTask : addSdsDeviceTasks) {
				if (addSdsDevTask.getDeviceId().equals(newTask.getDeviceId())) {
					addSdsDevTask.setDeviceDisplayName(newTask.getDeviceDisplayName());
					addSdsDevTask.setDevicePath(newTask.getDevicePath());
					break;
				}
			}
		}
	}
}
