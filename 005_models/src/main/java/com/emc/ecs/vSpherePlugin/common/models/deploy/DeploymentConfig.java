/*
 * Holds every step of a storage-system deployment onto ESX hosts: per-VM deployment, cluster
 * setup, pool/device creation, package installs and configuration tasks. getAllTasks flattens the
 * single tasks and task lists into one list in a fixed order, and the status queries scan that
 * list to decide success, failure, running work, rollback state and progress counts. The per-host
 * helpers group tasks by hostname. Every list returned holds the same task objects this config
 * owns, so status changes made through them, such as hasRunningTasks(true), change this config.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeploymentConfig {
	/**
	 * One entry per VM to deploy; entries whose getExistingVm() is true are skipped by the success
	 * check and the progress counters.
	 */
	private List<VmDeploymentTask> vmDeploymentTasks;
	/**
	 * Not a DeployTask, so getAllTasks and the status queries never look at it.
	 */
	private GeneralConfig generalConfig;
	/**
	 * Single cluster-setup tasks stay null until set; getAllTasks leaves out any that are null.
	 */
	private AddPrimaryMdmTask addPrimaryMdmTask;
	private AddSecondaryMdmTask addSecondaryMdmTask;
	private AddTBTask addTBTask;
	private SwitchToClusterModeTask switchToClusterModeTask;
	/**
	 * Per-kind task lists; the no-arg constructor makes them empty, but the copying constructor
	 * and the setters can leave them null.
	 */
	private List<CreatePDTask> createPDTasks;
	private List<CreateSPTask> createSPTasks;
	private List<CreateFSTask> createFsTasks;
	private List<CreateDSTask> createDSTasks;
	private List<CreateVmdkTask> createVmdkTasks;
	private List<AddSdsDeviceTask> addSdsDeviceTasks;
	private List<InstallPackageTask> installPackageTasks;
	private List<CreateRdmTask> createRdmTasks;
	private List<ChangeCredentialsTask> changeCredentialsTasks;
	private List<RemoveDefaultSPTask> removeDefaultSPTasks;
	private SetSystemNameTask setSystemNameTask;
	private CallHomeConfigurationTask callHomeConfigTask;
	private SyslogConfigurationTask syslogConfigurationTask;
	private List<AddExistingVmdkTask> addExistingVmdkTasks;
	private List<IscsiMapTask> iscsiMapTasks;
	private List<InstallVibTask> installVibTasks;
	private List<HotAddMemoryTask> hotAddMemoryTasks;
	
	/**
	 * Starts every list empty so the filters and iterating helpers can run at once; the single
	 * tasks and generalConfig stay null until set.
	 */
	public DeploymentConfig() {
		vmDeploymentTasks = new ArrayList<VmDeploymentTask>();
		createPDTasks = new ArrayList<>();
		createSPTasks = new ArrayList<>();
		createDSTasks = new ArrayList<>();
		createVmdkTasks = new ArrayList<>();
		addSdsDeviceTasks = new ArrayList<>();
		installPackageTasks = new ArrayList<>();
		createRdmTasks = new ArrayList<>();
		changeCredentialsTasks = new ArrayList<>();
		createFsTasks = new ArrayList<>();
		removeDefaultSPTasks = new ArrayList<>();
		addExistingVmdkTasks = new ArrayList<>();
		iscsiMapTasks = new ArrayList<>();
		installVibTasks = new ArrayList<>();
		hotAddMemoryTasks = new ArrayList<>();
	}
	
	/**
	 * Copies each present list element by element through that task type's own copying
	 * constructor, so the new config gets its own task objects. A null cfg leaves every field
	 * null. A list that is null in cfg stays null here instead of becoming empty as in the no-arg
	 * constructor.
	 */
	public DeploymentConfig(DeploymentConfig cfg) {
		if (cfg == null) {
			return;
		}
		if (cfg.getVmDeploymentTasks() != null) {
			vmDeploymentTasks = new ArrayList<>();
			for (VmDeploymentTask task : cfg.getVmDeploymentTasks()) {
				vmDeploymentTasks.add(new VmDeploymentTask(task));
			}
		}
		if (cfg.getGeneralConfig() != null) {
			this.generalConfig = new GeneralConfig(cfg.getGeneralConfig());
		}
		if (cfg.getAddPrimaryMdmTask() != null) {
			this.addPrimaryMdmTask = new AddPrimaryMdmTask(cfg.getAddPrimaryMdmTask());
		}
		if (cfg.getAddSecondaryMdmTask() != null) {
			this.addSecondaryMdmTask = new AddSecondaryMdmTask(cfg.getAddSecondaryMdmTask());
		}
		if (cfg.getAddTBTask() != null) {
			this.addTBTask = new AddTBTask(cfg.getAddTBTask());
		}
		if (cfg.getSwitchToClusterModeTask() != null) {
			this.switchToClusterModeTask = new SwitchToClusterModeTask(cfg.getSwitchToClusterModeTask());
		}
		if (cfg.getCreatePDTasks() != null) {
			createPDTasks = new ArrayList<>();
			for (CreatePDTask task : cfg.getCreatePDTasks()) {
				createPDTasks.add(new CreatePDTask(task));
			}
		}
		if (cfg.getCreateSPTasks() != null) {
			createSPTasks = new ArrayList<>();
			for (CreateSPTask task : cfg.getCreateSPTasks()) {
				createSPTasks.add(new CreateSPTask(task));
			}
		}
		if (cfg.getCreateFsTasks() != null) {
			createFsTasks = new ArrayList<>();
			for (CreateFSTask task : cfg.getCreateFsTasks()) {
				createFsTasks.add(new CreateFSTask(task));
			}
		}
		if (cfg.getCreateDSTasks() != null) {
			createDSTasks = new ArrayList<>();
			for (CreateDSTask task : cfg.getCreateDSTasks()) {
				createDSTasks.add(new CreateDSTask(task));
			}
		}
		if (cfg.getCreateVmdkTasks() != null) {
			createVmdkTasks = new ArrayList<>();
			for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
				createVmdkTasks.add(new CreateVmdkTask(task));
			}
		}
		if (cfg.getAddExistingVmdkTasks() != null) {
			addExistingVmdkTasks = new ArrayList<>();
			for (AddExistingVmdkTask task : cfg.getAddExistingVmdkTasks()) {
				addExistingVmdkTasks.add(new AddExistingVmdkTask(task));
			}
		}
		if (cfg.getAddSdsDeviceTasks() != null) {
			addSdsDeviceTasks = new ArrayList<>();
			for (AddSdsDeviceTask task : cfg.getAddSdsDeviceTasks()) {
				addSdsDeviceTasks.add(new AddSdsDeviceTask(task));
			}
		}
		if (cfg.getInstallPackageTasks() != null) {
			installPackageTasks = new ArrayList<>();
			for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
				installPackageTasks.add(new InstallPackageTask(task));
			}
		}
		if (cfg.getCreateRdmTasks() != null) {
			createRdmTasks = new ArrayList<>();
			for (CreateRdmTask task : cfg.getCreateRdmTasks()) {
				createRdmTasks.add(new CreateRdmTask(task));
			}
		}
		if (cfg.getChangeCredentialsTasks() != null) {
			changeCredentialsTasks = new ArrayList<>();
			for (ChangeCredentialsTask task : cfg.getChangeCredentialsTasks()) {
				changeCredentialsTasks.add(new ChangeCredentialsTask(task));
			}
		}
		if (cfg.getRemoveDefaultSPTasks() != null) {
			removeDefaultSPTasks = new ArrayList<>();
			for (RemoveDefaultSPTask task : cfg.getRemoveDefaultSPTasks()) {
				removeDefaultSPTasks.add(new RemoveDefaultSPTask(task));
			}
		}
		if (cfg.getSetSystemNameTask() != null) {
			setSystemNameTask = new SetSystemNameTask(cfg.getSetSystemNameTask());
		}
		if (cfg.getCallHomeConfigTask() != null) {
			callHomeConfigTask = new CallHomeConfigurationTask(cfg.getCallHomeConfigTask());
		}
		if (cfg.getSyslogConfigurationTask() != null) {
			syslogConfigurationTask = new SyslogConfigurationTask(cfg.getSyslogConfigurationTask());
		}
		if (cfg.getIscsiMapTasks() != null) {
			iscsiMapTasks = new ArrayList<IscsiMapTask>();
			for (IscsiMapTask iscsiMapTask : cfg.getIscsiMapTasks()) {
				iscsiMapTasks.add(new IscsiMapTask(iscsiMapTask));
			}
		}
		if (cfg.getInstallVibTasks() != null) {
			installVibTasks = new ArrayList<InstallVibTask>();
			for (InstallVibTask installVibTask : cfg.getInstallVibTasks()) {
				installVibTasks.add(new InstallVibTask(installVibTask));
			}
		}
		if (cfg.getHotAddMemoryTasks() != null) {
			hotAddMemoryTasks = new ArrayList<HotAddMemoryTask>();
			for (HotAddMemoryTask hotAddMemoryTask : cfg.getHotAddMemoryTasks()) {
				hotAddMemoryTasks.add(new HotAddMemoryTask(hotAddMemoryTask));
			}
		}
	}
	
	/**
	 * Joins the three device-adding kinds in this order: created VMDKs, RDMs, then existing VMDKs.
	 * All three lists must be non-null, because addAll is called on each without a check.
	 */
	public List<AddDeviceTask> getAllAddDeviceTasks() {
		List<AddDeviceTask> retList = new ArrayList<>();
		retList.addAll(createVmdkTasks);
		retList.addAll(createRdmTasks);
		retList.addAll(addExistingVmdkTasks);
		return retList;
	}
	
	/**
	 * A config with no tasks counts as successful. For example, one existing VM, three SUCCEEDED
	 * tasks and one FAILED task with HAS_UNBOUND_VMKERNELS give true.
	 */
	public boolean isDeploymentSuccessful() {
		List<DeployTask> allTasks = getAllTasks(); 
		for (DeployTask task : allTasks) {
			// Existing VMs are not deployed by this run, so their status does not count.
			if (task instanceof VmDeploymentTask && ((VmDeploymentTask) task).getExistingVm()) {
				continue;
			}
			// A task carrying HAS_UNBOUND_VMKERNELS passes whatever its status is, which matches
			// how getTasksNum counts it as completed.
			if (task.getStatus() != TaskStatus.SUCCEEDED && !(task.getErrorCode() == ErrorCode.HAS_UNBOUND_VMKERNELS)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Decides whether the deployment has stopped for good with a failure. Any STARTED task means
	 * it is still running (false). A failed switch to cluster mode, or a critical failure on a
	 * host that gets an MDM or TB install, ends it at once (true). Otherwise it has ended only
	 * when every named host is fully finished. With no tasks it returns true.
	 */
	public boolean isDeploymentFailed() {
		List<DeployTask> allTasks = getAllTasks();
		Map<String,List<DeployTask>> stuckHosts = new HashMap<String,List<DeployTask>>();
		List<String> clusterHosts = new ArrayList<String>(3);
		
		for (DeployTask task : allTasks) {
			// Cluster hosts are the hosts of install tasks whose role is PRIMARY_MDM,
			// SECONDARY_MDM or TB.
			if (isClusterTask(task)) {
				clusterHosts.add(task.getHostname());
			}
			// Returns during the scan, so tasks earlier in getAllTasks order can already have
			// returned true for a failed SwitchToClusterModeTask.
			if (task.getStatus() == TaskStatus.STARTED) {
				return false;
			}
			if (task instanceof SwitchToClusterModeTask && task.getStatus() == TaskStatus.FAILED) {
				return true;
			}
			// Tasks with a null hostname are general tasks and join no host group.
			if (task.getHostname() != null) {
				if (!stuckHosts.containsKey(task.getHostname())) {
					stuckHosts.put(task.getHostname(), new LinkedList<DeployTask>());
				}
				stuckHosts.get(task.getHostname()).add(task);
			}
		}
		// Any critical failure on a cluster host fails the whole deployment, even if other hosts
		// are still unfinished.
		for (String clusterHost : clusterHosts) {
			if (hostCriticalFailed(stuckHosts.get(clusterHost))) {
				return true;
			}
		}
		for (String host : stuckHosts.keySet()) {
			// Empty and "UNKNOWN" hostnames are not real hosts, so they never keep the deployment
			// counted as unfinished.
			if(host == null || host.isEmpty() || host.equals("UNKNOWN")) {
				continue;
			}
			if (!hostFullyFinished(stuckHosts.get(host))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only InstallPackageTask can count; other task kinds never mark a cluster host.
	 */
	private boolean isClusterTask(DeployTask task) {
		if (task instanceof InstallPackageTask) {
			InstallPackageTask installTask = (InstallPackageTask) task;
			if (installTask.getRole() == ScaleIORole.PRIMARY_MDM || 
					installTask.getRole() == ScaleIORole.SECONDARY_MDM || 
					installTask.getRole() == ScaleIORole.TB) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether any critical task of the host failed
	 * @param deployTasks : DeployTasks of the host
	 * @return true in case a critical task of the host failed
	 */
	private boolean hostCriticalFailed(List<DeployTask> deployTasks) {
		// The list comes from the same grouping in isDeploymentFailed, so a cluster host with a
		// non-null hostname has at least its install task here.
		for (DeployTask task : deployTasks) {
			if (task.isCriticalTask() && task.getStatus() == TaskStatus.FAILED) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the host is done, either by a critical failure or by finishing its SDC and device work
	 * @param deployTasks : DeployTasks of the host
	 * @return true in case the host has nothing left to deploy
	 */
	private boolean hostFullyFinished(List<DeployTask> deployTasks) {
		// A host is finished when both its SDC side and its device side are done. The SDC side is
		// done when an SDC or iSCSI-target install, an iSCSI mapping or a VIB install failed, or
		// an iSCSI mapping succeeded. The device side is done when the SDS install failed, or when
		// every distinct device ID has failed or succeeded.
		boolean sdcFailed = false, sdcFinished = false, sdsFailed = false;
		Set<String> failedDevices = new HashSet<String>();
		Set<String> allDevices = new HashSet<String>();
		Set<String> successDevices = new HashSet<String>();
		for (DeployTask task : deployTasks) {
			if (task instanceof DeviceTask) {
				// Every device ID seen on the host, counted once however many tasks name it.
				allDevices.add(((DeviceTask) task).getDeviceId());
			}
			if (task.getStatus() == TaskStatus.FAILED) {
				if (task.isCriticalTask()) {
					// A critical failure ends the host's work at once, whatever else is pending.
					return true;
				} else if (task instanceof InstallPackageTask) {
					if (((InstallPackageTask)task).getRole() == ScaleIORole.SDC || ((InstallPackageTask)task).getRole() == ScaleIORole.ISCSI_TARGET) {
						sdcFailed = true;
					} else if (((InstallPackageTask)task).getRole() == ScaleIORole.SDS) {
						sdsFailed = true;
					}
				} else if (task instanceof IscsiMapTask || task instanceof InstallVibTask) {
					sdcFailed = true;
				} else if (task instanceof DeviceTask) {
					// A failure of any DeviceTask settles that device. Only an AddSdsDeviceTask
					// success settles it on the success side.
					failedDevices.add(((DeviceTask)task).getDeviceId());
				}
			} else if (task.getStatus() == TaskStatus.SUCCEEDED) {
				if (task instanceof IscsiMapTask) {
					sdcFinished = true;
				} else if (task instanceof AddSdsDeviceTask) {
					successDevices.add(((AddSdsDeviceTask)task).getDeviceId());
				}
			}
		}
		
		// Example: devices d1, d2, d3; d1's VMDK creation FAILED, d2 and d3 AddSdsDevice
		// SUCCEEDED, iSCSI map SUCCEEDED. That gives 1 + 2 == 3, so the host is finished. With no
		// iSCSI success and no SDC-side failure, it stays unfinished.
		if (sdcFailed || sdcFinished) {
			if (sdsFailed || failedDevices.size() + successDevices.size() == allDevices.size()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With setStartedToFailed true, scans every task and marks each STARTED one FAILED on the
	 * shared task object. With false, it stops at the first STARTED task. Either way it returns
	 * whether any task was STARTED before the call.
	 */
	public boolean hasRunningTasks(boolean setStartedToFailed) {
		boolean hasRunningTask = false;
		List<DeployTask> allTasks = getAllTasks();
		for (DeployTask task : allTasks) {
			if (task.getStatus() == TaskStatus.STARTED) {
				hasRunningTask = true;
				if (setStartedToFailed) {
					task.setStatus(TaskStatus.FAILED);
				} else {
					break;
				}
			}
		}
		return hasRunningTask;
	}
	
	/**
	 * Same exemption as the success check: a FAILED task with HAS_UNBOUND_VMKERNELS is not treated
	 * as a failure.
	 */
	public boolean hasFailedTasks() {
		List<DeployTask> allTasks = getAllTasks();
		for (DeployTask task : allTasks) {
			if (task.getStatus() == TaskStatus.FAILED && task.getErrorCode() != ErrorCode.HAS_UNBOUND_VMKERNELS) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only tasks already in a rollback status count. Among them, ROLLBACK_NOT_STARTED or
	 * ROLLBACK_STARTED means not finished. With no task in rollback, this returns true.
	 */
	public boolean isRollbackFinished() {
		List<DeployTask> allTasks = getAllTasks();
		for (DeployTask task : allTasks) {
			if (TaskStatus.isRollbackStatus(task.getStatus())) {
				if (task.getStatus() == TaskStatus.ROLLBACK_NOT_STARTED || task.getStatus() == TaskStatus.ROLLBACK_STARTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True as soon as any task carries a rollback status, whether that rollback is done or not.
	 */
	public boolean isInRollbackProcess() {
		List<DeployTask> allTasks = getAllTasks();
		for (DeployTask task : allTasks) {
			if (TaskStatus.isRollbackStatus(task.getStatus())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a new list on each call, in this fixed order: VMs, cluster setup, PD/SP/FS/DS, VMDKs,
	 * SDS devices, installs, RDMs, credentials, default-SP removal, call-home, existing VMDKs,
	 * syslog, system name, iSCSI maps, VIBs, memory. Null tasks and null lists are skipped. The
	 * order matters to the early returns in isDeploymentFailed.
	 */
	public List<DeployTask> getAllTasks() {
		List<DeployTask> retList = new ArrayList<DeployTask>();
		if (vmDeploymentTasks != null && !vmDeploymentTasks.isEmpty()) {
			retList.addAll(vmDeploymentTasks);
		}
		if (addPrimaryMdmTask != null) {
			retList.add(addPrimaryMdmTask);
		}
		if (addSecondaryMdmTask != null) {
			retList.add(addSecondaryMdmTask);
		}
		if (addTBTask != null) {
			retList.add(addTBTask);
		}
		if (switchToClusterModeTask != null) {
			retList.add(switchToClusterModeTask);
		}
		if (createPDTasks != null && !createPDTasks.isEmpty()) {
			retList.addAll(createPDTasks);
		}
		if (createSPTasks != null && !createSPTasks.isEmpty()) {
			retList.addAll(createSPTasks);
		}
		if (createFsTasks != null && !createFsTasks.isEmpty()) {
			retList.addAll(createFsTasks);
		}
		if (createDSTasks != null && !createDSTasks.isEmpty()) {
			retList.addAll(createDSTasks);
		}
		if (createVmdkTasks != null && !createVmdkTasks.isEmpty()) {
			retList.addAll(createVmdkTasks);
		}
		if (addSdsDeviceTasks != null && !addSdsDeviceTasks.isEmpty()) {
			retList.addAll(addSdsDeviceTasks);
		}
		if (installPackageTasks != null && !installPackageTasks.isEmpty()) {
			retList.addAll(installPackageTasks);
		}
		if (createRdmTasks != null && !createRdmTasks.isEmpty()) {
			retList.addAll(createRdmTasks);
		}
		if (changeCredentialsTasks != null && !changeCredentialsTasks.isEmpty()) {
			retList.addAll(changeCredentialsTasks);
		}
		if (removeDefaultSPTasks != null && !removeDefaultSPTasks.isEmpty()) {
			retList.addAll(removeDefaultSPTasks);
		}
		if (callHomeConfigTask != null) {
			retList.add(callHomeConfigTask);
		}
		if (addExistingVmdkTasks != null) {
			retList.addAll(addExistingVmdkTasks);
		}
		if (syslogConfigurationTask != null) {
			retList.add(syslogConfigurationTask);
		}
		if (setSystemNameTask != null) {
			retList.add(setSystemNameTask);
		}
		if (iscsiMapTasks != null && !iscsiMapTasks.isEmpty()) {
			retList.addAll(iscsiMapTasks);
		}
		if (installVibTasks != null && !installVibTasks.isEmpty()) {
			retList.addAll(installVibTasks);
		}
		if (hotAddMemoryTasks != null && !hotAddMemoryTasks.isEmpty()) {
			retList.addAll(hotAddMemoryTasks);
		}
		return retList;
	}
	
	/**
	 * Collects one management IP per VM that has any of the PRIMARY_MDM, SECONDARY_MDM or TB
	 * roles, even when it has more than one of them.
	 */
	public List<String> getIpsToSetInstallIdOnClusterLIAs(){
		List<String> clusterMgmtIps = new ArrayList<String>();
		
		for(VmDeploymentTask task : getVmDeploymentTasks()){
			if(task.getScaleioRoles().contains(ScaleIORole.PRIMARY_MDM) ||
			   task.getScaleioRoles().contains(ScaleIORole.SECONDARY_MDM) ||
			   task.getScaleioRoles().contains(ScaleIORole.TB)){
				clusterMgmtIps.add(task.getMgmtIp());
			}
		}
		
		return clusterMgmtIps;
	}
	
	/**
	 * Picks VMs with an SDS, SDC or INSTALLATION_MANAGER role. A VM that also has a cluster role
	 * is returned here as well as by getIpsToSetInstallIdOnClusterLIAs.
	 */
	public List<VmDeploymentTask> getNonClusterDeploymentTasks(){
		List<VmDeploymentTask> tasksToReturn = new ArrayList<VmDeploymentTask>();
		
		for(VmDeploymentTask vmDeployTask : getVmDeploymentTasks()){
			if(vmDeployTask.getScaleioRoles().contains(ScaleIORole.SDS) ||
			   vmDeployTask.getScaleioRoles().contains(ScaleIORole.SDC) ||
			   vmDeployTask.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)){
				tasksToReturn.add(vmDeployTask);
			}
		}
		
		return tasksToReturn;
	}
	
	/**
	 * Returns the first VM task whose hostname equals the argument, or null if there is none.
	 * Every VM task must have a non-null hostname, because equals is called on it.
	 */
	public VmDeploymentTask getDeployTaskForHost(String hostname) {
		for (VmDeploymentTask deployTask : vmDeploymentTasks) {
			if (deployTask.getHostname().equals(hostname)) {
				return deployTask;
			}
		}
		return null;
	}
	
	/**
	 * Keeps the install tasks of one host in list order; the result is empty if the host has none.
	 */
	public List<InstallPackageTask> getInstallTasksForHost(String hostname) {
		List<InstallPackageTask> retList = new LinkedList<InstallPackageTask>();
		for (InstallPackageTask installTask : installPackageTasks) {
			if (installTask.getHostname().equals(hostname)) {
				retList.add(installTask);
			}
		}
		return retList;
	}

	/**
	 * Groups install tasks by hostname and keeps list order within each host. A null hostname
	 * becomes its own key.
	 */
	public Map<String,List<InstallPackageTask>> getEsxToInstallTasksMap() {
		Map<String,List<InstallPackageTask>> retVal = new HashMap<String,List<InstallPackageTask>>();
		for (InstallPackageTask installTask : installPackageTasks) {
			List<InstallPackageTask> tasksForHost = retVal.get(installTask.getHostname());
			if (tasksForHost == null) {
				tasksForHost = new LinkedList<InstallPackageTask>();
				retVal.put(installTask.getHostname(), tasksForHost);
			}
			tasksForHost.add(installTask);
		}
		return retVal;
	}
	
	/**
	 * Same grouping as getEsxToInstallTasksMap, for the add-SDS-device tasks.
	 */
	public Map<String,List<AddSdsDeviceTask>> getEsxToAddSdsDevTasks() {
		Map<String,List<AddSdsDeviceTask>> retVal = new HashMap<String,List<AddSdsDeviceTask>>();
		for (AddSdsDeviceTask task : addSdsDeviceTasks) {
			List<AddSdsDeviceTask> tasksList = retVal.get(task.getHostname());
			if (tasksList == null) {
				tasksList = new LinkedList<AddSdsDeviceTask>();
				retVal.put(task.getHostname(), tasksList);
			}
			tasksList.add(task);
		}
		return retVal;
	}
	
	/**
	 * Maps each host to whether none of its add-SDS-device tasks SUCCEEDED; STARTED or not-yet-run
	 * tasks count as failed. Example: three tasks with one SUCCEEDED give failed = 2, not 3, so
	 * false.
	 */
	public Map<String, Boolean> getEsxToAllAddSdsFailedMap() {
		Map<String, Boolean> retMap = new HashMap<String,Boolean>();
		Map<String,List<AddSdsDeviceTask>> esxToSdsTasksMap = getEsxToAddSdsDevTasks();
		for (List<AddSdsDeviceTask> addDeviceTasks : esxToSdsTasksMap.values()) {
			// Checks the whole field, not the host's list. Each list from getEsxToAddSdsDevTasks
			// holds at least one task, so get(0) below finds the host key.
			if (addSdsDeviceTasks.size() == 0) {
				continue;
			}
			int failed = 0;
			for (AddSdsDeviceTask task : addDeviceTasks) {
				if (task.getStatus() != TaskStatus.SUCCEEDED) {
					failed++;
				}
			}
			boolean allFailed = (addDeviceTasks.size() == failed);
			retMap.put(addDeviceTasks.get(0).getHostname(), allFailed);
		}
		return retMap;
	}
	
	/**
	 * Returns the first SDS install task of the host, or null if there is none.
	 */
	public InstallPackageTask getSdsInstallTaskForHost(String hostname) {
		for (InstallPackageTask task : getInstallPackageTasks()) {
			if (task.getHostname().equals(hostname) && task.getRole() == ScaleIORole.SDS) {
				return task;
			}
		}
		return null;
	}
	
	public List<InstallPackageTask> getSdsInstallTasks() {
		return getInstallTasks(ScaleIORole.SDS);
	}
	
	public List<InstallPackageTask> getSdcInstallTasks() {
		return getInstallTasks(ScaleIORole.SDC);
	}
	
	/**
	 * Filters the live install list by exact role; the result is a new list holding the same task
	 * objects.
	 */
	private List<InstallPackageTask> getInstallTasks(ScaleIORole role) {
		List<InstallPackageTask> result = new ArrayList<>();
		for (InstallPackageTask task : getInstallPackageTasks()) {
			if (task.getRole() == role) {
				result.add(task);
			}
		}
		return result;
		
	}
	
	/**
	 * Looks up the same thing as getDeployTaskForHost, going through the getter.
	 */
	public VmDeploymentTask getVmDeploymentTask(String hostname) {
		for (VmDeploymentTask task : getVmDeploymentTasks()) {
			if (task.getHostname().equals(hostname)) {
				return task;
			}
		}
		return null;
	}
	
	/**
	 * Groups every task with a non-null hostname by host. Because sets are used, tasks equal under
	 * DeployTask's equality collapse into one.
	 */
	public Map<String,Set<DeployTask>> getEsxToTasksMap(){
		Map<String,Set<DeployTask>> retMap = new HashMap<>();
		
		for(DeployTask task : getAllTasks()){
			if(task.getHostname() != null){
				if(retMap.get(task.getHostname()) == null){
					retMap.put(task.getHostname(), new HashSet<DeployTask>());
				}
				retMap.get(task.getHostname()).add(task);
			}
		}
		return retMap;
	}
	
	/**
	 * Gives the tasks that getEsxToTasksMap leaves out: those with a null hostname.
	 */
	public Set<DeployTask> getGeneralDeployTasks(){
		Set<DeployTask> retSet = new HashSet<>();
		for(DeployTask task : getAllTasks()){
			if(task.getHostname() == null){
				retSet.add(task);
			}
		}
		return retSet;
	}
	
	public SwitchToClusterModeTask getSwitchToClusterModeTask() {
		return switchToClusterModeTask;
	}

	/**
	 * The setters store the given reference as is. A null list is skipped by getAllTasks but
	 * breaks the helpers that iterate the field directly.
	 */
	public void setSwitchToClusterModeTask(SwitchToClusterModeTask switchToClusterModeTask) {
		this.switchToClusterModeTask = switchToClusterModeTask;
	}

	public List<ChangeCredentialsTask> getChangeCredentialsTasks() {
		return changeCredentialsTasks;
	}

	public void setChangeCredentialsTasks(List<ChangeCredentialsTask> changeCredentialsTasks) {
		this.changeCredentialsTasks = changeCredentialsTasks;
	}
	
	/**
	 * return the host's tasks, leaving out succeeded ones unless showSucceededTasks is set
	 * @param hostname 
	 * @return CreateRdmTask Lists
	 */
	public List<CreateRdmTask> getCreateRdmTasks(String hostname, boolean showSucceededTasks) {
		// hostname must be non-null because equals is called on it; tasks with a null hostname
		// simply never match.
		List<CreateRdmTask> tasks = new LinkedList<>();
		for (CreateRdmTask task : createRdmTasks) {
			if (showSucceededTasks || task.getStatus() != TaskStatus.SUCCEEDED) {
				if (hostname.equals(task.getHostname())) {
					tasks.add(task);
				}
			}
		}
		return tasks;		
	}
	
	/**
	 * The default leaves out RDM tasks that already SUCCEEDED.
	 */
	public List<CreateRdmTask> getCreateRdmTasks(String hostname) {
		return getCreateRdmTasks(hostname, false);
	}

	public List<CreateRdmTask> getCreateRdmTasks() {
		return createRdmTasks;
	}

	public void setCreateRdmTasks(List<CreateRdmTask> createRdmTasks) {
		this.createRdmTasks = createRdmTasks;
	}

	public List<InstallPackageTask> getInstallPackageTasks() {
		// Returns the live list, so adding to it changes this config.
		return installPackageTasks;
	}

	public void setInstallPackageTasks(List<InstallPackageTask> installPackageTasks) {
		this.installPackageTasks = installPackageTasks;
	}

	public List<IscsiMapTask> getIscsiMapTasks() {
		return iscsiMapTasks;
	}

	public void setIscsiMapTasks(List<IscsiMapTask> iscsiMapTasks) {
		this.iscsiMapTasks = iscsiMapTasks;
	}
	
	public List<AddSdsDeviceTask> getAddSdsDeviceTasks() {
		return addSdsDeviceTasks;
	}

	public void setAddSdsDeviceTasks(List<AddSdsDeviceTask> addSdsDeviceTasks) {
		this.addSdsDeviceTasks = addSdsDeviceTasks;
	}

	/**
	 * Live list; getNonClusterDeploymentTasks and the other VM helpers iterate it and need it
	 * non-null.
	 */
	public List<VmDeploymentTask> getVmDeploymentTasks() {
		return vmDeploymentTasks;
	}

	public void setVmDeploymentTasks(List<VmDeploymentTask> vmDeploymentTasks) {
		this.vmDeploymentTasks = vmDeploymentTasks;
	}

	public GeneralConfig getGeneralConfig() {
		return generalConfig;
	}

	public void setGeneralConfig(GeneralConfig generalConfig) {
		this.generalConfig = generalConfig;
	}

	public AddPrimaryMdmTask getAddPrimaryMdmTask() {
		return addPrimaryMdmTask;
	}

	public void setAddPrimaryMdmTask(AddPrimaryMdmTask addPrimaryMdmTask) {
		this.addPrimaryMdmTask = addPrimaryMdmTask;
	}

	public AddSecondaryMdmTask getAddSecondaryMdmTask() {
		return addSecondaryMdmTask;
	}

	public void setAddSecondaryMdmTask(AddSecondaryMdmTask addSecondaryMdmTask) {
		this.addSecondaryMdmTask = addSecondaryMdmTask;
	}

	public AddTBTask getAddTBTask() {
		return addTBTask;
	}

	public void setAddTBTask(AddTBTask addTBTask) {
		this.addTBTask = addTBTask;
	}

	public List<CreatePDTask> getCreatePDTasks() {
		return createPDTasks;
	}

	public void setCreatePDTasks(List<CreatePDTask> createPDTasks) {
		this.createPDTasks = createPDTasks;
	}

	public List<CreateSPTask> getCreateSPTasks() {
		return createSPTasks;
	}

	public void setCreateSPTasks(List<CreateSPTask> createSPTasks) {
		this.createSPTasks = createSPTasks;
	}

	public List<CreateDSTask> getCreateDSTasks() {
		return createDSTasks;
	}

	public void setCreateDSTasks(List<CreateDSTask> createDSTasks) {
		this.createDSTasks = createDSTasks;
	}

	public List<CreateVmdkTask> getCreateVmdkTasks() {
		return createVmdkTasks;
	}

	public void setCreateVmdkTasks(List<CreateVmdkTask> createVmdkTasks) {
		this.createVmdkTasks = createVmdkTasks;
	}

	public List<CreateFSTask> getCreateFsTasks() {
		return createFsTasks;
	}

	public void setCreateFsTasks(List<CreateFSTask> createFsTasks) {
		this.createFsTasks = createFsTasks;
	}

	public List<RemoveDefaultSPTask> getRemoveDefaultSPTasks() {
		return removeDefaultSPTasks;
	}

	public void setRemoveDefaultSPTasks(List<RemoveDefaultSPTask> removeDefaultSPTasks) {
		this.removeDefaultSPTasks = removeDefaultSPTasks;
	}

	public SetSystemNameTask getSetSystemNameTask() {
		return setSystemNameTask;
	}

	public void setSetSystemNameTask(SetSystemNameTask setSystemNameTask) {
		this.setSystemNameTask = setSystemNameTask;
	}

	public CallHomeConfigurationTask getCallHomeConfigTask() {
		return callHomeConfigTask;
	}

	public void setCallHomeConfigTask(CallHomeConfigurationTask callHomeConfigTask) {
		this.callHomeConfigTask = callHomeConfigTask;
	}
	
	public SyslogConfigurationTask getSyslogConfigurationTask() {
		return syslogConfigurationTask;
	}

	public void setSyslogConfigurationTask(SyslogConfigurationTask syslogConfigurationTask) {
		this.syslogConfigurationTask = syslogConfigurationTask;
	}

	public List<AddExistingVmdkTask> getAddExistingVmdkTasks() {
		return addExistingVmdkTasks;
	}
	
	/**
	 * return the host's tasks, leaving out succeeded ones unless showSucceededTasks is set
	 * @param hostname 
	 * @return AddExistingVmdkTask Lists 
	 */
	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) {
		// Same filter as getCreateRdmTasks, applied to the existing-VMDK tasks.
		List<AddExistingVmdkTask> tasks = new LinkedList<>();
		for (AddExistingVmdkTask task : addExistingVmdkTasks) {
			if (showSucceededTasks || task.getStatus() != TaskStatus.SUCCEEDED) {
				if (hostname.equals(task.getHostname())) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) {
		return getAddExistingVmdkTasks(hostname, false);
	}
	
	/**
	 * Same filter again for created VMDKs; succeeded tasks are kept only when showSucceededTasks
	 * is true.
	 */
	public List<CreateVmdkTask> getCreateVmdkTasks( String hostname, boolean showSucceededTasks) {
		List<CreateVmdkTask> tasks = new LinkedList<>();
		for (CreateVmdkTask task : createVmdkTasks) {
			if (showSucceededTasks || task.getStatus() != TaskStatus.SUCCEEDED) {
				if (hostname.equals(task.getHostname())) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	public List<CreateVmdkTask> getCreateVmdkTasks(String hostname) {
		return getCreateVmdkTasks(hostname, false);
	}
	
	/**
	 * Same filter again for datastore creation tasks.
	 */
	public List<CreateDSTask> getCreateDSTasks( String hostname, boolean showSuccededTasks) {
		List<CreateDSTask> tasks = new LinkedList<>();
		for (CreateDSTask task : createDSTasks) {
			if (showSuccededTasks || task.getStatus() != TaskStatus.SUCCEEDED) {
				if (hostname.equals(task.getHostname())) {
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	public List<CreateDSTask> getCreateDSTasks(String hostname) {
		return getCreateDSTasks(hostname, false);
	}
	
	public void setAddExistingVmdkTasks(List<AddExistingVmdkTask> addExistingVmdkTasks) {
		this.addExistingVmdkTasks = addExistingVmdkTasks;
	}

	public List<InstallVibTask> getInstallVibTasks() {
		return installVibTasks;
	}

	public void setInstallVibTasks(List<InstallVibTask> installVibTasks) {
		this.installVibTasks = installVibTasks;
	}
	
	/**
	 * Uses the same exclusion as getTasksNum, so completed plus failed never counts existing VMs
	 * that the total leaves out.
	 */
	public int getTotalTasksNum() {
		int num = 0;
		for (DeployTask task : getAllTasks()) {
			if (task instanceof VmDeploymentTask && ((VmDeploymentTask)task).getExistingVm()) {
				continue;
			}
			num++;
		}
		return num;
	}
	
	public int getCompletedTasksNum() {
		return getTasksNum(TaskStatus.SUCCEEDED);
	}
	
	public int getFailedTasksNum() {
		return getTasksNum(TaskStatus.FAILED);
	}
	
	/**
	 * A FAILED task with HAS_UNBOUND_VMKERNELS counts as SUCCEEDED and never as FAILED. Example: 7
	 * SUCCEEDED, 2 such failures and 1 other failure give 9 completed and 1 failed. When asked for
	 * any other status, that task is not counted.
	 */
	public int getTasksNum(TaskStatus status) {
		int retVal = 0;
		for (DeployTask task : getAllTasks()) {
			if (task instanceof VmDeploymentTask && ((VmDeploymentTask)task).getExistingVm()) {
				continue;
			}
			if (task.getStatus() == TaskStatus.FAILED && task.getErrorCode() == ErrorCode.HAS_UNBOUND_VMKERNELS) {
				if (status == TaskStatus.FAILED) {
					continue;
				} else if (status == TaskStatus.SUCCEEDED) {
					retVal++;
					continue;
				}
			}
			if (task.getStatus() == status) {
				retVal++;
			}
		}
		return retVal;
	}

	public List<HotAddMemoryTask> getHotAddMemoryTasks() {
		return hotAddMemoryTasks;
	}

	public void setHotAddMemoryTasks(List<HotAddMemoryTask> hotAddMemoryTasks) {
		this.hotAddMemoryTasks = hotAddMemoryTasks;
	}

	/**
	 * Looks only at the first VM task: a null getExistingVm() makes it false. A null or empty VM
	 * list gives true.
	 */
	public boolean isDeploymentCfgCompatibleWith1_31() {
		boolean retVal = true;
		if (getVmDeploymentTasks() != null && !getVmDeploymentTasks().isEmpty() &&
			getVmDeploymentTasks().get(0).getExistingVm() == null) {
				retVal = false;
		}
		return retVal;
	}
}
