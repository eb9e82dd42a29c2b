package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs a deployment; the nested SDSDeployer reads the shared config, VMware service, task manager
 * and vmdk list held here.
 */
public class InstallWizardServiceImpl implements InstallWizardService {
	private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

	public class Installer implements Runnable {
		private GeneralConfig generalConfig;
		/**
		 * Guards availableVmdks; take this lock for every read or write of the list.
		 */
		private Object availableVmdksLock = new Object();
		private List<String> availableVmdks = new ArrayList<>();
		private PluginVmwareService pluginVmwareService;
		private DeviceTasksMngr deviceTasksMngr;

		public class SDSDeployer implements Runnable {
			private VmDeploymentTask sdsVmDeploymentTask;
			private boolean isInstallProcess;

			/**
			 * Throws if any existing-vmdk addition for this host names a vmdk missing from
			 * availableVmdks, or if those additions cannot be read. Before throwing it marks every
			 * add-device and create-datastore task of the host as FAILED.
			 */
			private void checkForUsedExistingVmdks() throws MethodInterruptedException {
				CommandResult result = new CommandResult(ErrorCode.SUCCESS);

				log(sdsVmDeploymentTask, LogLevel.INFO, "Checking if existing vmdk additions are in use by other VMs.");

				boolean vmdkAlreadyUsed = false;
				List<AddExistingVmdkTask> addExistingVmdkTasks = null;
                // A lookup failure leaves the list null and the error in result, so control falls
                // through to the fail-all branch below.
                try {
                    addExistingVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname());
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to retrieve existing vmdk tasks", e);
                    result.setErrorCode(e.getErrorCode());
                }
				if (addExistingVmdkTasks != null) {

					// No additions means nothing to conflict with, so the check passes without
					// failing any task.
					if (addExistingVmdkTasks.isEmpty()) {
						log(sdsVmDeploymentTask, LogLevel.INFO, "no addExistingVmdk tasks. no need to check for usages.");
						return;
					}

					synchronized (availableVmdksLock) {
						for (AddExistingVmdkTask task : addExistingVmdkTasks) {
							log(sdsVmDeploymentTask, LogLevel.INFO, "checking " + task.getVmdkName() + " usage");
							// A vmdk counts as used when it is absent from availableVmdks. The
							// loop stops at the first such vmdk, so later ones are not logged.
							vmdkAlreadyUsed = !availableVmdks.contains(task.getVmdkName());
							if (vmdkAlreadyUsed) {
								log.warn(task.getVmdkName() + " is used. breaking.");
								break;
							}
							log.info(task.getVmdkName() + " is not used.");
						}
					}


					if (vmdkAlreadyUsed) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "existing vmdk already in use");
						result.setErrorCode(ErrorCode.VMWARE_EXSTING_VMDK_IS_IN_USE);
					}
				}
				// Reached for either a lookup error or an in-use vmdk; both fail every task of the
				// host.
				if (result.getErrorCode() != ErrorCode.SUCCESS) {
					List<AddDeviceTask> allTasks;
					List<CreateDSTask> allDsTasks;
					log.info("getting all add device tasks.");
					try {
						allTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
						allDsTasks = deviceTasksMngr.getCreateDsTasks(sdsVmDeploymentTask.getHostname());
					} catch (PluginServiceException e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to get tasks", e);
						// If the task lists cannot be read, nothing is marked failed, but the
						// original error is still raised.
						throw new MethodInterruptedException(result);
					}
					log.info("failing all tasks.");
					setTasksStatus(allTasks, TaskStatus.FAILED, isInstallProcess);
					setTasksStatus(allDsTasks, TaskStatus.FAILED, isInstallProcess);
					for (DeployTask task : allTasks) {
						task.setErrorCode(result.getErrorCode());
					}
					for (CreateDSTask task : allDsTasks) {
						task.setErrorCode(result.getErrorCode());
					}
					try {
						deviceTasksMngr.updateTasksStatus(allTasks);
						deviceTasksMngr.updateTasksStatus(allDsTasks);
					} catch (PluginServiceException e) {
						// A save failure is only logged; the method still throws below.
						log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to save tasks status", e);
					}
					throw new MethodInterruptedException(result);
				}
			}

			private List<String> getDevicePathsFromVm() throws MethodInterruptedException {
				CommandResult result = new CommandResult(ErrorCode.SUCCESS);
				String ip = sdsVmDeploymentTask.getMgmtIp();
				log(sdsVmDeploymentTask, LogLevel.INFO, "Retrieving available devices from " + ip);
				try {
					// Any credentials or SSH failure is reported as
					// SSH_CANNOT_RETRIEVE_AVAILABLE_OS_DEVICES, whatever the underlying code.
					SvmCredentials creds = _persistenceService.getCredsForSvm(ip);
					List<String> availableOsDevs = _sshService.getAvailableOsDevices(ip, creds.getUsername(), creds.getDecryptedPassword());
					log(sdsVmDeploymentTask, LogLevel.INFO, "Got devices for " + ip + ": " + availableOsDevs);
					return availableOsDevs;
				} catch (PluginServiceException e) {
					result.setErrorCode(ErrorCode.SSH_CANNOT_RETRIEVE_AVAILABLE_OS_DEVICES);
					log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't retrieve available OS devices for " + ip, e);
					throw new MethodInterruptedException(result);
				}
			}

			/**
			 * Matches each successful add-device task to an OS path through its vmdk's
			 * controller/unit slot and stores the path and display name.
			 */
			private void updateDevicePathsAndNames(List<String> allDevicePaths) throws MethodInterruptedException {
				CommandResult result = new CommandResult(ErrorCode.SUCCESS);
				log.info("updateDevicePathsAndNames(" +
						":allDevicePaths = [" + allDevicePaths + "]" +
						")");
				String ip = sdsVmDeploymentTask.getMgmtIp();
				boolean failedToGetInfo = true;
				Map<String, AbstractMap.SimpleEntry<Integer, Integer>> vmdkNameToControllerUnitMap = null;
				List<AddDeviceTask> addDeviceTasks = null;
				Map<AbstractMap.SimpleEntry<Integer, Integer>, String> controllerUnitToPathMap = null;
				try {
					SvmCredentials creds = _persistenceService.getCredsForSvm(ip);
					controllerUnitToPathMap = getControllerUnitToPathMap(allDevicePaths, ip, creds);
					vmdkNameToControllerUnitMap = VmDevicesService.getVmdkNameToControllerUnitMap(pluginVmwareService, ip);
					addDeviceTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask, true);

					// Set only after all three lookups succeed, so the maps and task list are
					// non-null past the check below.
					failedToGetInfo = false;
				} catch (PluginServiceException e) {
					log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't start setting device paths", e);
					result.setErrorCode(e.getErrorCode());
				}

				if (failedToGetInfo) {
					log(sdsVmDeploymentTask, LogLevel.ERROR, "failing all add sds device tasks");
					try {
						List<AddSdsDeviceTask> addSdsDeviceTasks = deviceTasksMngr.getAddSdsDeviceTasksForHost(sdsVmDeploymentTask);
						setTasksStatus(addSdsDeviceTasks, TaskStatus.FAILED, isInstallProcess);
					} catch (PluginServiceException e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "couldn't fail add sds device tasks", e);
					}

					throw new MethodInterruptedException(result);
				}


				// Keyed by device id, so if two tasks share an id only the last one is saved.
				Map<String, AddDeviceTask> tasksToUpdate = new HashMap<>();

				// find each task path
				for (AddDeviceTask task : addDeviceTasks) {
					// Only devices created successfully get a path; other tasks are left untouched
					// and not saved.
					if (task.getStatus() != TaskStatus.SUCCEEDED) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "device " + task.getDeviceId() + " creation status is not successful.. skipping add sds device");
						continue;
					}
					AbstractMap.SimpleEntry<Integer, Integer> controllerUnitForVmdk = vmdkNameToControllerUnitMap.get(task.getVmdkName());
					log(sdsVmDeploymentTask, LogLevel.INFO, "controllerUnitFor vmdk " + task.getVmdkName() + " is " + controllerUnitForVmdk);
					String path = controllerUnitToPathMap.get(controllerUnitForVmdk);
					log(sdsVmDeploymentTask, LogLevel.INFO, "path for " + controllerUnitForVmdk + " is " + path);

					// A null path covers both a vmdk with no slot and a slot with no matching OS
					// device. The task is failed but still saved, so its error code is stored.
					if (path == null) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "could not detect path of added device");
						task.setErrorCode(ErrorCode.CANNOT_DETECT_PATH_OF_ADDED_DEVICE);
						setTaskStatus(task, TaskStatus.FAILED, isInstallProcess);
						tasksToUpdate.put(task.getDeviceId(), task);
						continue;
					}

					task.setDevicePath(path);
					try {
						pluginVmwareService.setHostDeviceDisplayName(task.getHostname(), task.getDeviceId(), task.getDeviceDisplayName());
					} catch (Exception e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to set host device display name", e);
						// fall back to the last 31 characters of the device id
						String deviceDispName = task.getDeviceId();
						// For example, a 40-character id gives startIdx 9, leaving its last 31
						// characters; an id of 31 or fewer characters is kept whole.
						int startIdx = deviceDispName.length() > 31 ?
								deviceDispName.length() - 31 : 0;
						deviceDispName = deviceDispName.substring(startIdx);
						task.setDeviceDisplayName(deviceDispName);
					}
					tasksToUpdate.put(task.getDeviceId(), task);
				}

				try {
					log(sdsVmDeploymentTask, LogLevel.INFO, "updating add sds device tasks with proper device path..");
					deviceTasksMngr.updateDeviceDisplayNameAndPathInTasks(new LinkedList<>(tasksToUpdate.values()));
					log(sdsVmDeploymentTask, LogLevel.INFO, "successfully updated pathes");
				} catch (PluginServiceException e) {
					// Save failures are only logged; the method does not throw.
					log(sdsVmDeploymentTask, LogLevel.ERROR, "couldn't update pathes for add sds device tasks", e);
				}
			}

			private Map<AbstractMap.SimpleEntry<Integer, Integer>, String> getControllerUnitToPathMap(List<String> paths, String ip, SvmCredentials creds) throws PluginServiceException {
				log(sdsVmDeploymentTask, LogLevel.INFO, "getControllerUnitToPathMap(" +
						":paths = [" + paths + "]" +
						", ip = [" + ip + "]" +
						", user = [" + (creds != null ? creds.getUsername() : null) + "]" +
						")");
				Map<AbstractMap.SimpleEntry<Integer, Integer>, String> controllerUnitToPathMap = new HashMap<>();
				// map each device path on the SVM to its controller/unit slot
				ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> devBusSlots = _sshService.getDevBusSlots(ip, creds.getUsername(), creds.getDecryptedPassword(), paths);
				Iterator<String> iterator = paths.iterator();
				for (AbstractMap.SimpleEntry<Integer, Integer> devBusSlot : devBusSlots) {
					String path = iterator.next();
					log(sdsVmDeploymentTask, LogLevel.INFO, "got controller/slot for path " + path + ": " + devBusSlot);
					// One unresolved slot fails the whole map, not just that path.
					if (devBusSlot != null)
						controllerUnitToPathMap.put(devBusSlot, path);
					else {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "couldn't retrieve dev/bus slot for path " + path);
						throw new PluginServiceException(ErrorCode.CANNOT_DETECT_PATH_OF_ADDED_DEVICE);
					}
				}
				return controllerUnitToPathMap;
			}


			private void interruptIfProcessStopped() throws MethodInterruptedException {
				// Only an install can be stopped this way; other runs never throw here.
				if (isInstallProcess && !canContinueDeployment()) {
					log(sdsVmDeploymentTask, LogLevel.ERROR, "deployment stopped");
					throw new MethodInterruptedException(new CommandResult(ErrorCode.DEPLOYMENT_STOPPED));
				}
			}

			private void setSpareCapacities() throws MethodInterruptedException {
				log(sdsVmDeploymentTask, LogLevel.INFO, "setSpareCapacities()");
				interruptIfProcessStopped();
				// Skipped outside an install or when no cluster id is set. Failures are logged and
				// do not stop the deployment.
				if (isInstallProcess && generalConfig.getClusterId() != null && generalConfig.getClusterId().length() > 0) {
					Long clusterId = null;
					try {
						clusterId = Long.parseLong(generalConfig.getClusterId());
						_mdmCmdService.setSystemSpareCapacities(clusterId);
					} catch (PluginServiceException e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't set spare capacities for cluster " + clusterId, e);
					}
				}
			}


			private void addSdsDevices() throws MethodInterruptedException {
				log(sdsVmDeploymentTask, LogLevel.INFO, "addSdsDevices()");
				CommandResult result = new CommandResult(ErrorCode.SUCCESS);
				interruptIfProcessStopped();
				log(sdsVmDeploymentTask, LogLevel.INFO, "Starting to add sds devices");
				List<AddSdsDeviceTask> addDeviceTasks;
                try {
                    addDeviceTasks = deviceTasksMngr.getAddSdsDeviceTasksForHost(sdsVmDeploymentTask);
                    // With no tasks the method adds nothing and returns without throwing.
                    if (addDeviceTasks.isEmpty()){
                    	log(sdsVmDeploymentTask, LogLevel.ERROR, "addDeviceTasks is empty");
                        result.setErrorCode(ErrorCode.NO_DEVICE_WAS_ADDED_TO_SDS);
                    }
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to add sds device tasks for host", e);
					result.setErrorCode(e.getErrorCode());
					throw new MethodInterruptedException(result);
                }
				if (!addDeviceTasks.isEmpty()) {
					setTasksStarted(addDeviceTasks, isInstallProcess);
					Long clusterId = Long.parseLong(generalConfig.getClusterId());
					try {
						_mdmCmdService.addSdsWithDevices(addDeviceTasks, clusterId);
						log(sdsVmDeploymentTask, LogLevel.INFO, "finished adding sds devices");
						for (AddSdsDeviceTask task : addDeviceTasks) {
							// Only tasks still STARTED are promoted, so a task given another
							// status during the call keeps it.
							if (task.getStatus() == TaskStatus.STARTED) {
								task.setStatus(TaskStatus.SUCCEEDED);
							}
						}
					} catch (PluginServiceException e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't add sds devices: ", e);
						// One failed call fails every task of the host with the same error code.
						for (AddSdsDeviceTask task : addDeviceTasks) {
							task.setStatus(TaskStatus.FAILED);
							task.setErrorCode(e.getErrorCode());
						}
					}
					// Runs on both success and failure so the stored statuses match; a save
					// failure is only logged.
					try {
						deviceTasksMngr.updateTasksStatus(addDeviceTasks);
					} catch (PluginServiceException e) {
						log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't update tasks status", e);
					}
				}
			}
		}

	}

	public enum LogLevel {
		INFO, DEBUG, ERROR
	}

	private final PersistenceService _persistenceService;
	private final MdmCmdService _mdmCmdService;
	private final SshService _sshService;

}
