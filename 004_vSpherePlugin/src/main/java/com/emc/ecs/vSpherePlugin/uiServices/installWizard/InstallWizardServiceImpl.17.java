package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.PluginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.RollbackDataSummary;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class InstallWizardServiceImpl implements InstallWizardService {

	private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

	//Services instances
	private final MdmService          _mdmService;
	private final PersistenceService  _persistenceService;
	private final UserSessionService  _userSessionService;
	private final IVMwareService      _vmwareService;
	private final SshService          _sshService;
	private final EsxSshService       esxSshService;

	// vars used for wizard thread synchronization
	private static final Object  deployStateLock = new Object();
	private volatile DeploymentState deploymentState = null;
	private static final Object wizardRunningLock = new Object();
	/**
	 * Static, so every instance shares it. A non-empty hash marks a running wizard.
	 */
	private static String wizardHash = "";

	List<Future<CommandResult>> createNetworkFutures = null;

	@Override
	public CommandResult startRollback(String vCenterUsername, String vCenterPassword, boolean fullRollback, boolean deleteVmdks, boolean uninstallVibs) {

		final CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		log(LogLevel.INFO, "Received startRollback() call");

		//Atomically change deployment state
		DeploymentState prevDeployState = null;
		DeploymentConfig config = null;
		PluginVmwareService pluginVmwareService;
		// The state check and the switch to RUNNING_ROLLBACK happen under one lock, so two
		// concurrent calls cannot both start a rollback.
		synchronized (deployStateLock) {
			prevDeployState = deploymentState;
			if (deploymentState == DeploymentState.RUNNING_ROLLBACK) {
				log(LogLevel.INFO,"The rollback process is already running - do nothing");
				return result;
			}
			else if (deploymentState == DeploymentState.PAUSED ||
					 deploymentState == DeploymentState.NOT_RUNNING) {

				deploymentState = DeploymentState.RUNNING_ROLLBACK;
				log(LogLevel.INFO,"Changing deployment state to RUNNING_ROLLBACK");
			}
			else {
				result.setErrorCode(ErrorCode.CANNOT_START_ROLLBACK_IN_CURRENT_STATE);
				log(LogLevel.INFO,String.format("The deployment state is %s - cannot start rollback in current deployment state",deploymentState));
				return result;
			}
			//Retrieve deployment configuration from file
			try {
				config = _persistenceService.getDeploymentConfig();
			} catch (final PluginServiceException e) {
				log(LogLevel.ERROR, "Failed to read deployment configuration from the file");
				result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
				//Revert progress state as we failed to retrieve the tasks
				synchronized (deployStateLock) {
					deploymentState = prevDeployState;
				}
				return result;
			}
			pluginVmwareService = null;
		}
		try {

			final String vCenterUrl = getVcenterUrl(config.getGeneralConfig().getvCenterName());

			final ServerConfig serverConfig= _persistenceService.getServerConfig();
			pluginVmwareService = new PluginVmwareService(_vmwareService, vCenterUrl, vCenterUsername, vCenterPassword, serverConfig.getParalellismLimit(), serverConfig.getVmwareTimeoutInMinutes());

		} catch (final PluginServiceException e) {
			e.printStackTrace();
			return result;
		}

		// Errors thrown by the rollback itself are returned through the result's error code and
		// message rather than thrown.
		final RollbackMngr rollbackMngr = new RollbackMngrImpl(_persistenceService, pluginVmwareService, _sshService, esxSshService, _mdmService, deleteVmdks, uninstallVibs);

		try {
			rollbackMngr.startRollback(fullRollback);
		} catch (final PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
			result.setEventData(e.getMessage());
		}

		return result;
	}

	@Override
	public CommandResult cancelNetworkCreation() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		// Until futures have been assigned there is nothing to cancel, and this is reported as a
		// failure.
		if (createNetworkFutures == null) {
			result.setErrorCode(ErrorCode.FAILED_TO_CANCEL_NETWORK_CREATION);
			return result;
		}
		for (final Future<CommandResult> future : createNetworkFutures) {
			// cancel(true) may interrupt tasks that are already running. Futures that have already
			// completed are unaffected.
			future.cancel(true);
		}
		return result;
	}


	@Override
	public CommandResult getNetworkCreationLogs() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		String logs;
		try {
			logs = _persistenceService.getNetworkCreationLog();
			result.setEventData(logs);
		} catch (final PluginServiceException e) {
			result.setErrorCode(ErrorCode.ERROR);
		}

		return result;
	}


	@Override
	public CommandResult isWizardRunning() {

		CommandResult result;
		synchronized (wizardRunningLock) {
			result = new CommandResult(ErrorCode.SUCCESS);
			result.setEventData(wizardHash.length() > 0);
		}

		return result;
	}

	@Override
	public CommandResult setWizardRunning(String hash) {
		CommandResult result;
		synchronized(wizardRunningLock) {
			result = new CommandResult(ErrorCode.SUCCESS);
			// Overwrites whatever hash was registered, with no check.
			wizardHash = hash;
		}
		return result;
	}

	@Override
	public CommandResult setWizardFinished(String hash) {
		CommandResult result;
		synchronized(wizardRunningLock) {
			result = new CommandResult(ErrorCode.SUCCESS);
			//check if the wizard that finished was the one that is actually running
			if (wizardHash.equals(hash)) {
				wizardHash = "";
			}
		}
		return result;
	}

	@Override
	public CommandResult getPluginVersion() {

		final CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		final VMwareClient client;
		try {
			client = connectToFirstVCenter();
		} catch (final PluginServiceException serviceException) {
			result.setErrorCode(serviceException.getErrorCode());
			return result;
		}

		try {
			final String pluginVersion = _vmwareService.getPluginVersion(client);

			//get iscsi initiators
			final PluginInfo pi = new PluginInfo();
			// Only RemoteException is caught here. Other exceptions from this block propagate to
			// the caller.
			pi.setHasIscsiInitiator(_mdmService.hasIscsiInitiatorsInAllSystems());
			pi.setPluginVersion(pluginVersion);
			result.setEventData(pi);
		} catch (final RemoteException e) {
			log.error("failed to retrieve plugin version", e);
			result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_EXTENSION_VERSION);
		}
		return result;
	}

	private Map<Integer, List<Integer>> getControllersMap(final boolean isInstallProcess, final PluginVmwareService pluginVmwareService, final String vmIp) throws PluginServiceException {

		final String vmMorId = getVmMorId(pluginVmwareService, vmIp);
		final Map<Integer, List<Integer>> controllersMap;
		try {
			controllersMap = pluginVmwareService.getScsiControllersFreeUnits(vmMorId);
		} catch (final Exception e) {
			log.error("", e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
		}

		log(LogLevel.INFO, "Got SCSI controllers info for vm " + vmIp);
		return controllersMap;
	}

	/**
	 * Returns an available (controllerNumber, slotNum) pair on VM.
	 *
	 * @param map                   - (scsiControllerId, List of free slots on controller) map,
	 *                              can be received from getControllersMap() method.
	 *                              Should represent a VM's configuration.
	 *                              Is going to be modified by the method - the slot that is going
	 *                              to be returned will be removed from the income map.
	 * @param startFromController   - controller, from which available slot should be searched.
	 *                              Get's into recursion with incremented startFromController.
	 * @param endInController       - controller, after which available slot should not be searched.
	 * @return                      - (controllerId, slotNumber) pair, or null if no slot is free.
	 */
	public static AbstractMap.SimpleEntry<Integer, Integer> getDevicePlacement(final Map<Integer, List<Integer>> map, final int startFromController, final int endInController) {

		for (int controllerNum = startFromController; controllerNum <= endInController; controllerNum++) {

			final List<Integer> availableSlots = map.get(controllerNum);
			if ((availableSlots!=null) && (!availableSlots.isEmpty())) {

				final int slotIdx = getMinimalSlotIdx(availableSlots);
				final int slotNum = availableSlots.get(slotIdx);

				// If the recursive search finds nothing, control falls through and this
				// controller's lowest slot is used after all. From controller 3 up, the lowest
				// free slot is taken without looking further.
				if (controllerNum < 3 && slotNum > 0) { // if we're using not SCSI controller #3, and slot 0 is not free
					final AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(map, controllerNum + 1, endInController);
					if (devicePlacement != null) {
						return devicePlacement;
					}
				}

				// Remove by index, not by value, so the slot just chosen is what leaves the list.
				availableSlots.remove(slotIdx);
				if (availableSlots.isEmpty()) {
					map.remove(controllerNum);
				}

				return new AbstractMap.SimpleEntry<>(controllerNum, slotNum);
			}
		}

		return null;
	}

	/**
	 * Retrieves the morId of the VM with the given IP
	 */
	private String getVmMorId(final PluginVmwareService pluginVmwareService, final String vmIp) throws PluginServiceException {

		log(LogLevel.INFO, "Retrieveing VM morId for the deployed vm: " + vmIp + "...");
		final VM vm = pluginVmwareService.getVirtualMachineInfo(vmIp);
		if (vm != null) {
			final String morId = vm.getId();
			log(LogLevel.INFO, "The morId for " + vmIp + " is: " + morId);
			return morId;
		}
		throw new PluginServiceException("Retrieved VM is null", ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_MOR_ID);
	}


	/**
	 * @return index of the minimal int value in the list.
	 */
	public static int getMinimalSlotIdx(final List<Integer> slots) {

		int min = slots.get(0);
		int minIdx = 0;

		for (int i=0; i<slots.size(); i++) {
			final int slotNum = slots.get(i);
			if (slotNum < min) {
				min = slotNum;
				minIdx = i;
			}
		}
		return minIdx;
	}

	private String getVcenterUrl(final String vCenterName) throws PluginServiceException {

		String url = null;

		final UserSession session = _userSessionService.getUserSession();
		final ServerInfo[] serversInfo = session.serversInfo;
		for (final ServerInfo serverInfo : serversInfo) {
			// The name match ignores case, and the first matching server is used.
			if (vCenterName.equalsIgnoreCase(serverInfo.name)) {
				url = serverInfo.serviceUrl;
				break;
			}
		}

		// No matching server name in the user session means no URL, and this is an error.
		if (url == null) {
			throw new PluginServiceException(ErrorCode.CANNOT_RETRIEVE_VCENTER_URL);
		}

		return url;
	}

	@Override
	public CommandResult tryConnectToVcenter(final String vCenterName, final String username, final String password) {

		final CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		String vCenterUrl = null;
		try {
			vCenterUrl = getVcenterUrl(vCenterName);
			PluginVmwareService.tryConnection(_vmwareService, vCenterUrl, username, password);
		} catch (final PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
			return result;
		}

		return result;
	}

	public static enum LogLevel {
		INFO,
		DEBUG,
		ERROR
	}

	/**
	 * Logger method that is wrapping the logger methods <code>log.info([msg])</code>.
	 * Format the passed message to include the hostname.
	 * @param vmDeploymentTask  the deployment task. Used to log the host name.
	 *                          Can be null. <code>vmDeploymentTask.getHostname()</code> is used for getting the hostname.
	 * @param level             <code>LogLevel</code> to specify on what level to log the message.
	 * @param msg               message to log
	 * @param t                 <code>Throwable</code> to log. Can be null.
	 */
	public static void log(final VmDeploymentTask vmDeploymentTask, final LogLevel level, String msg, final Throwable t) {

		String host = "";
		if (vmDeploymentTask != null) {
			host = vmDeploymentTask.getHostname() + ": ";
		}

		msg = host + msg;

		if (t == null) {
			if (level == LogLevel.INFO) {
				log.info(msg);
			} else if (level == LogLevel.DEBUG) {
				log.debug(msg);
			} else if (level == LogLevel.ERROR) {
				log.error(msg);
			}
		} else {

			if (level == LogLevel.INFO) {
				log.info(msg, t);
			} else if (level == LogLevel.DEBUG) {
				log.debug(msg, t);
			} else if (level == LogLevel.ERROR) {
				log.error(msg, t);
			}
		}
	}


	/**
	 * See {@link #log(VmDeploymentTask, LogLevel, String, Throwable)}
	 * Calls that method with {@code vmDeploymentTask=null}.
	 */
	public static void log(final LogLevel level, final String msg, final Throwable t) {
		log(null, level, msg, t);
	}

	/**
	 * See {@link #log(VmDeploymentTask, LogLevel, String, Throwable)}
	 * Calls that method with {@code vmDeploymentTask=null} and {@code t=null}
	 */
	public static void log(final LogLevel level, final String msg) {
		log(null, level, msg, null);
	}

	/**
	 * See {@link #log(VmDeploymentTask, LogLevel, String, Throwable)}
	 * Calls that method with {@code t=null}
	 */
	public static void log(final VmDeploymentTask vmDeploymentTask, final LogLevel level, final String msg) {
		log(vmDeploymentTask, level, msg, null);
	}

	public static enum ConfigureDevicesStage {
		CreateDs,
		CreateDevs,
		AddSdsDevs,
		SetSpareCapacities
	}

	@Override
	public CommandResult clearDeploymentCache() {
		_persistenceService.clearDeploymentCache();
		return new CommandResult(ErrorCode.SUCCESS);
	}

	@Override
	public CommandResult getDataForRollbackDialog() {
		final CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		DeploymentConfig cfg;
		try {
			cfg = _persistenceService.getDeploymentConfig();
			final RollbackDataSummary data = new RollbackDataSummary();
			// A null task list and an empty one both count as having no tasks.
			data.setIsInstallVibTaskExists((cfg.getInstallVibTasks() != null && !cfg.getInstallVibTasks().isEmpty()) ? true : false);
			data.setIsCreateVmdkTaskExists((cfg.getCreateVmdkTasks() != null && !cfg.getCreateVmdkTasks().isEmpty()) ? true : false);
			result.setEventData(data);
		} catch (final PluginServiceException e) {
			log.error("failed to get data for rollback dialog", e);
			result.setErrorCode(e.getErrorCode());
		}
		return result;
	}
}
