package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmClusterInfo;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.ConfigureNetworkStatus;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class InstallWizardServiceImpl implements InstallWizardService {

	public enum LogLevel {
		INFO, DEBUG, ERROR
	}

	private static final EcsLogger log = ECSLogFactory
			.getLogger(InstallWizardServiceImpl.class);

	/**
	 * Bytes in one GB, 2^30.
	 */
	private static final long GB_VAL = 1073741824L;
	public static final String VM_PREFIX = "ScaleIO-";
	public static final String VMDK_PREFIX = "ScaleIO-VMDK-";
	public static final String RDM_PREFIX = "ScaleIO-RDM-";
	public static final String DS_PREFIX = "-ScaleIO_DS-";
	public static final String SIO_DEVICE_PREFIX = "ScaleIO-";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String DEFAULT_SCALEIO_USER = "admin";
	public static final String DEFAULT_OS_USER = "root";
	public static final String DEFAULT_OS_PASSWORD = "admin";
	public static final String VMDK_ALREADY_EXISTS = "vmdk already exists";
	public static final String DUMMY_IP = "10.0.0.1";
	public static final String DUMMY_IP_2 = "20.0.0.1";
	public static final String DUMMY_SUBNET = "255.255.255.0";
	public static final String VSWITCH_NAME_PREFIX = "vSwitch_sio";
	public static final String SP_DEFAULT = "default";
	public static final String ANNOTATION_SVM = "ScaleIO VM:";
	public static final String VMDK_ENDING = ".vmdk";
	public static final String SCINI_DRIVER_NAME = "scini";
	public static final String CONFIG_CALL_HOME = "CONFIG_CALL_HOME";

	private final MdmService _mdmService;
	private static final String IM_HOSTNAME_SUFFIX = "-GW";

	private final PersistenceService _persistenceService;
	private final UserSessionService _userSessionService;
	private final IVMwareService _vmwareService;
	private final MdmCmdService _mdmCmdService;
	private final SshService _sshService;
	private final EsxSshService esxSshService;

	/**
	 * The lock is static while deploymentState is per instance, so state changes in all instances
	 * are serialized on this one monitor.
	 */
	private static final Object deployStateLock = new Object();

	// keep tracking of deployment process state
	private volatile DeploymentState deploymentState = null;

	/**
	 * Static, like the deployment state lock, so all instances share it.
	 */
	private static Object configureNetworkStatusLock = new Object();
	private ConfigureNetworkStatus configureNetworkStatus = null;
	private static final Object wizardRunningLock = new Object();
	/**
	 * Static, so the value is shared by every instance of this service.
	 */
	private static String wizardHash = "";
	List<Future<CommandResult>> createNetworkFutures = null;
	Map<String, Object> annotationLocks;
	Map<String, Object> installationLocks;

	public InstallWizardServiceImpl(MdmService mdmService,
			PersistenceService persistenceService,
			UserSessionService userSessionService,
			IVMwareService vmwareService, MdmCmdService mdmCmdService,
			SshService sshService, EsxSshService esxSshService) {
		log.info("Creating InstallWizardServiceImpl...");
		log.info("InstallWizardServiceImpl(:mdmService = [" + mdmService + "],"
				+ " persistenceService = [" + persistenceService + "], "
				+ "userSessionService = [" + userSessionService
				+ "], vmwareService = [" + vmwareService + "], "
				+ "mdmCmdService = [" + mdmCmdService + "],"
				+ " sshService = [" + sshService + "], esxSshService = ["
				+ esxSshService + "]" + ")");
		_mdmService = mdmService;
		_persistenceService = persistenceService;
		_userSessionService = userSessionService;
		_vmwareService = vmwareService;
		_mdmCmdService = mdmCmdService;
		_sshService = sshService;
		this.esxSshService = esxSshService;
		// The state starts as NO_DEPLOYMENT_EXIST and turns PAUSED whenever a deployment process
		// is persisted, even if its config cannot be read, so a new start is refused until that
		// state is cleared.
		synchronized (deployStateLock) {
			deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
		}
		// an existing deployment process found on startup is resumed as paused
		if (_persistenceService.isDeploymentProcessExists()) {
			try {
				DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
				// The config is written back only when hasRunningTasks(true) returns true;
				// otherwise the stored file is left as is.
				if (cfg.hasRunningTasks(true)) {
					log.info("deployment has started tasks on init");
					_persistenceService.storeDeploymentConfig(cfg);
				}
				synchronized (deployStateLock) {
					deploymentState = DeploymentState.PAUSED;
				}
			} catch (PluginServiceException e) {
				log(LogLevel.ERROR,
						"Failed to read existing deployment config on init", e);
				synchronized (deployStateLock) {
					deploymentState = DeploymentState.PAUSED;
				}
				return;
			}
		}
	}

	@Override
	public CommandResult registerMdmCluster(MdmClusterInfo mdmClusterInfo) {
		log.info("registerMdmCluster(:mdmClusterInfo = [" + mdmClusterInfo
				+ "]" + ")");
		return registerMdmCluster(mdmClusterInfo, false);
	}

	private CommandResult registerMdmCluster(MdmClusterInfo mdmClusterInfo,
			boolean overrideExisting) {
		log.info("registerMdmCluster(:mdmClusterInfo = [" + mdmClusterInfo
				+ "]," + " overrideExisting = [" + overrideExisting + "]"
				+ ")");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS);
		try {
			// The list is used as an output parameter: registerSioSystem adds true when the
			// cluster was already known, and only the first element is read.
			List<Boolean> isAlreadyRegistered = new LinkedList<Boolean>();
			log.info("registering sio system...");
			Long clusterId = registerSioSystem(mdmClusterInfo,
					overrideExisting, isAlreadyRegistered);
			log.info("registered sio system, cluster id=" + clusterId);
			retVal.setEventData(clusterId);
			// An already registered cluster still returns its id as event data, but with the
			// MDM_ALREADY_REGISTERED code instead of SUCCESS.
			if (!isAlreadyRegistered.isEmpty()
					&& isAlreadyRegistered.get(0).booleanValue()) {
				log.warn("mdm is already registered");
				retVal.setErrorCode(ErrorCode.MDM_ALREADY_REGISTERED);
			}

		} catch (PluginServiceException e) {
			log.error("failed to register sio system", e);
			retVal.setErrorCode(e.getErrorCode());
		}
		return retVal;
	}

	private Long registerSioSystem(MdmClusterInfo mdmClusterInfo,
			boolean overrideExisting, List<Boolean> isAlreadyRegistered)
			throws PluginServiceException {
		log.info("registerSioSystem(:mdmClusterInfo = [" + mdmClusterInfo
				+ "], overrideExisting =" + " [" + overrideExisting
				+ "], isAlreadyRegistered = [" + isAlreadyRegistered + "]"
				+ ")");
		// A missing cluster info or IP is rejected before any lookup.
		if (mdmClusterInfo == null || mdmClusterInfo.getIp() == null) {
			log.error("register mdm cluster received wrong arguments");
			throw new PluginServiceException(
					ErrorCode.REGISTER_MDM_CLUSTER_BAD_ARGS);
		}

		List<MdmCluster> registeredClusters = _persistenceService
				.getAllMdmClustersFromFile();
		// A stored cluster matches when its management IPs contain the given IP. Without override
		// its stored id is returned and the MDM is never queried; with override the entry is
		// removed and the MDM is queried again.
		if (registeredClusters != null) {
			Iterator<MdmCluster> clusterIterator = registeredClusters.iterator();
			while (clusterIterator.hasNext()) {
				MdmCluster cluster = clusterIterator.next();
				if (cluster.getMdmManagementIps().contains(mdmClusterInfo.getIp())) {
					if (!overrideExisting) {
						if (isAlreadyRegistered != null) {
							isAlreadyRegistered.add(true);
						}
						return cluster.getId();
					} else {
						log.warn("found a cluster stored with same ip, overriding existing cluster");
						log.warn("existing cluster id was " + cluster.getId());
						_persistenceService
								.removeMdmClusterEntry(cluster.getId());
						// Only the first matching stored cluster is removed.
						break;
					}
				}
			}
		}

		try {
			log.info("querying from mdm - cluster " + mdmClusterInfo.getIp());
			MdmCluster cluster = _mdmService
					.getMdmClusterByIp(new MdmCluster(mdmClusterInfo.getIp(),
							mdmClusterInfo.getUsername(),
							mdmClusterInfo.getPassword(),
							mdmClusterInfo.getImIp()));
			log.info("successfully received cluster " + mdmClusterInfo.getIp());
			// The cluster fetched from the MDM is stored before its id is returned, so the next
			// call finds it in the stored list.
			_persistenceService.addMdmClusterEntryToFile(cluster, true);

			log.debug(String.format("Successfully registered mdm %s",
					mdmClusterInfo.getIp()));
			return cluster.getId();
		} catch (PluginServiceException e) {
			// For this error code the exception data is expected to hold the existing cluster id
			// as a Long; any other type makes the cast throw ClassCastException.
			if (e.getErrorCode() == ErrorCode.MDM_ALREADY_REGISTERED) {
				if (isAlreadyRegistered != null) {
					isAlreadyRegistered.add(true);
				}
				log.info(String.format(
						"The cluster with ip %s is already registered",
						mdmClusterInfo.getIp()));
				return (Long) e.getData();
			} else {
				log.error(String.format(
								"Cannot get MDM cluster by ip %s",
								mdmClusterInfo.getImIp()), e);
				throw e;
			}
		}
	}

	@Override
	public CommandResult getAllMdmClsuters() {
		log.info("getAllMdmClsuters(:)");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS, null);
		List<MdmCluster> clusters = _mdmService.getAllRegisteredClusters(true);
		log.info("received clusters=" + clusters);
		retVal.setEventData(clusters);
		return retVal;
	}

	@Override
	public CommandResult getConnectedVCenters() {
		log.info("getConnectedVCenters(:)");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS, null);
		UserSession session = _userSessionService.getUserSession();
		ServerInfo[] serversInfo = session.serversInfo;
		List<String> vCenters = new ArrayList<String>();
		// Entries with no name are skipped, so the list holds only named vCenters.
		for (ServerInfo serverInfo : serversInfo) {
			if (serverInfo == null || serverInfo.name == null) {
				continue;
			}
			vCenters.add(serverInfo.name);
		}
		log.info("found vCenters " + vCenters);
		retVal.setEventData(vCenters);
		return retVal;
	}

	private PluginVmwareService createPluginVmwareServiceFromCookie(
			String vCenterName) throws PluginServiceException {
		log.info("createPluginVmwareServiceFromCookie(:vCenterName = ["
				+ vCenterName + "]" + ")");

		UserSession session = _userSessionService.getUserSession();
		ServerInfo[] serversInfo = session.serversInfo;
		String url = null;
		String cookie = null;
		// The loop does not stop at the first hit: if several entries match the name ignoring
		// case, the last one's url and cookie are used.
		for (ServerInfo serverInfo : serversInfo) {
			boolean equalsIgnored = vCenterName
					.equalsIgnoreCase(serverInfo.name);
			if (equalsIgnored) {
				log.info("found vCenter " + serverInfo.name);
				url = serverInfo.serviceUrl;
				cookie = serverInfo.sessionCookie;
				log.info("url=" + url);
			}
		}
		// Both the service URL and the session cookie are needed to open the connection, so a
		// missing one counts as vCenter not found.
		if (url == null || cookie == null) {
			log.error("couldn't find vCenter " + vCenterName);
			throw new PluginServiceException(ErrorCode.VCENTER_NOT_FOUND);
		}
		ServerConfig serverConfig = _persistenceService.getServerConfig();
		// The parallelism limit is narrowed to int for the service.
		return new PluginVmwareService(_vmwareService, url, cookie,
				serverConfig.getParalellismLimit().intValue(),
				serverConfig.getVmwareTimeoutInMinutes());
	}

	@Override
	public CommandResult getAllHostsInVCenter(String vCenterName, String mdmId) {
		log.info("getAllHostsInVCenter(:vCenterName = [" + vCenterName + "], "
				+ "mdmId = [" + mdmId + "]" + ")");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS, null);
		try {
			PluginVmwareService pluginVmwareService = createPluginVmwareServiceFromCookie(vCenterName);
			WizardDataRetrivingService dataRetrieveService = new WizardDataRetrivingService(
					pluginVmwareService, _mdmService, _persistenceService);
			List<EsxForView> hostsList = dataRetrieveService
					.getHostsForWizard(mdmId, true);
			log.info("found hosts:" + hostsList);
			retVal.setEventData(hostsList);
		} catch (PluginServiceException e) {
			log.error("failed to get hosts for wizard", e);
			retVal.setErrorCode(e.getErrorCode());
			// On failure the event data holds the error message instead of the host list.
			retVal.setEventData(e.getMessage());
		}
		return retVal;
	}

	@Override
	public CommandResult getAllTemplates(String vCenterName) {
		log.info("getAllTemplates(:vCenterName = [" + vCenterName + "]" + ")");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS);
		VMwareClient client;
		try {
			client = connectToVCenter(vCenterName);
		} catch (PluginServiceException serviceException) {
			log.error("failed to connect to vCenter " + vCenterName,
					serviceException);
			retVal.setErrorCode(serviceException.getErrorCode());
			return retVal;
		}
		List<Template> templates;
		try {
			templates = _vmwareService.getAllTemplates(client,
					_persistenceService.getParallelismLimit());
		} catch (RemoteException e) {
			log.error("failed to retrieve templates from vCenter "
					+ vCenterName, e);
			retVal.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_TEMPLATES_FROM_VCENTER);
			return retVal;
		}
		List<Template> templatesToReturn = new ArrayList<Template>();
		for (Template template : templates) {
			// Only templates whose connection state is exactly "connected" are returned.
			if (template.getConnectionState().equals("connected")) {
				templatesToReturn.add(template);
			}
		}

		log.info("found connected templates: " + templatesToReturn);
		retVal.setEventData(templatesToReturn);
		return retVal;
	}

	@Override
	public CommandResult getPDsInfoForCluster(String clusterIp) {
		log.info("getPDsInfoForCluster(:clusterIp = [" + clusterIp + "]" + ")");
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS);

		Long clusterId;
		try {
			clusterId = getClusterIdFromIp(clusterIp);
			log.info("got cluster id from ip " + clusterIp + ": " + clusterId);
		} catch (PluginServiceException e) {
			log.error("failed to retrieve cluster id from ip " + clusterIp, e);
			retVal.setErrorCode(e.getErrorCode());
			return retVal;
		}

		List<ProtectionDomainForWizard> pds;
		try {
			pds = _mdmService.getProtectionDomainsForWizards(clusterId);
			log.info("got protection domains for cluster " + clusterIp + ": "
					+ pds);
		} catch (PluginServiceException e) {
			log.info("failed getting protection domains for cluster "
					+ clusterIp, e);
			retVal.setErrorCode(e.getErrorCode());
			return retVal;
		}

		retVal.setEventData(pds);
		return retVal;
	}

	/**
	 * The argument is matched first against the name each registered cluster reports from the MDM,
	 * which costs one MDM call per stored cluster, and only then against the stored management
	 * IPs, so a name match wins over an IP match.
	 */
	private Long getClusterIdFromIp(String clusterName)
			throws PluginServiceException {
		log.info("getClusterIdFromIp(:clusterName = [" + clusterName + "]"
				+ ")");
		List<MdmCluster> registeredClusters = _persistenceService
				.getAllMdmClustersFromFile();
		for (MdmCluster registeredCluster : registeredClusters) {
			MdmCluster cluster = _mdmService.getMdmClusterById(registeredCluster
					.getId());
			if (clusterName.equals(cluster.getName())) {
				log.info("found cluster " + clusterName + ", id="
						+ cluster.getId());
				return cluster.getId();
			}
		}

		for (MdmCluster clusterByIp : registeredClusters) {
			if (clusterByIp.getMdmManagementIps().contains(clusterName)) {
				log.info("found cluster " + clusterName + ", id="
						+ clusterByIp.getId());
				return clusterByIp.getId();
			}
		}

		log.error("couldn't find cluster " + clusterName);
		throw new PluginServiceException(ErrorCode.UNREGISTERED_CLUSTER);
	}

	@Override
	public CommandResult startDeploymentProcess(DeploymentObjPrxy deploymentInfo) {

		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		log.info("startDeploymentProcess(:deploymentInfo = [" + deploymentInfo
				+ "]" + ")");

		// The check and the switch to RUNNING happen under one lock, so only one caller can move
		// the state out of NO_DEPLOYMENT_EXIST; every later call is rejected until the state is
		// reset.
		synchronized (deployStateLock) {
			if (deploymentState != DeploymentState.NO_DEPLOYMENT_EXIST) {
				log.error("deployment process is already running");
				result.setErrorCode(ErrorCode.DEPLOYMETN_PROCESS_ALREADY_RUNNING);
				return result;
			}
			deploymentState = DeploymentState.RUNNING;
		}

		DeploymentConfig deploymentCfg = null;
		try {
			log.info("storing initial tasks");
			deploymentCfg = storeInitialTasks(deploymentInfo);
			log.info("successfully stored initial tasks");
		} catch (PluginServiceException e) {
			log.error("failed to store initial tasks", e);
			result.setErrorCode(e.getErrorCode());
			result.setEventData(e.getData());
			// A failure while storing the tasks resets the state so a new deployment can be
			// started.
			synchronized (deployStateLock) {
				deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
			}
			return result;
		} catch (Throwable e) {
			log.error("failed to store initial tasks", e);
			result.setErrorCode(ErrorCode.CANNOT_STORE_TASKS);
			result.setEventData(e.getMessage());
			synchronized (deployStateLock) {
				deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
			}
			return result;
		}
		// check if could create DeploymentConfig from file
		try {
			// The returned config is discarded; this call only checks that the stored file can be
			// parsed back.
			_persistenceService.getDeploymentConfig();
		} catch (PluginServiceException e) {
			log.error("Failed to parse deployment.cfg", e);
			result.setErrorCode(ErrorCode.CANNOT_PARSE_DEPLOYMENT_CFG);
			result.setEventData(e.getMessage());
			return result;
		}
		// The installer runs on its own thread and this method returns at once, so SUCCESS means
		// the deployment was started, not that it finished.
		try {
			// Deploy the system in a new thread
			Thread installerThread = new Thread(new Installer(
					deploymentCfg.getGeneralConfig(), true,
					deploymentInfo.vCenterUsername,
					deploymentInfo.vCenterPassword, null));
			installerThread.start();
			log(LogLevel.INFO, "Starting new thread for the deployment process (thread id: "
							+ installerThread.getId() + ")");
		} catch (Throwable e) {
			result.setErrorCode(ErrorCode.CANNOT_START_DEPLOYMENT);
			result.setEventData(e.getMessage());
			log(LogLevel.ERROR, "Will not start deployment process - received error",
					e);
			return result;
		}
		return result;
	}
}
