package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.MDM_USER_ALREADY_DEFINED_WITH_ANOTHER_PASSWORD;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.RUNTIME_EXCEPTION;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.SUCCESS;
import static com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode.USER_ALREADY_EXIST;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.FAILED;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.STARTED;
import static com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus.SUCCEEDED;
import static java.lang.String.format;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SwitchToClusterModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SyslogConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmClusterInfo;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.InsufficientDiskSpaceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NotEnoughMemoryForVmException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOnVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VnicAlreadyBoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DiskPartition;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PhysicalNIC;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PortGroup;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.TaskWrapper;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkFile;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentState;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentStateForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceData;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.FSObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.GeneralSettings;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ImObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.PDObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.PluginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.RollbackDataSummary;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.SPObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.DeploymentProcessStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.ConfigureNetworkStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.CreateHostNetworkError;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.HostNetworkConfiguration;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.NIC;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.PG;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.VSwitch;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.VmKernel;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.DevicesTasksMngeImpl;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.util.SwitchSdcModeHelper;
import com.emc.ecs.vSpherePlugin.uiServices.util.Util;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Builds the deployment configuration and its task lists from the install wizard's data.
 *
 * Runs a deployment; the nested SDSDeployer reads the shared config, VMware service, task manager
 * and vmdk list held here.
 *
 * Serves the install wizard. It reads hosts, devices and datastores through a vCenter connection
 * built from the current user session, and runs install work through the inner Installer.
 */
public class InstallWizardServiceImpl implements InstallWizardService {

	/**
	 * These levels select the severity used by the static log helper.
	 *
	 * Logger log level
	 */
	public enum LogLevel {
		INFO, DEBUG, ERROR
	}

    /**
     * Stages of configureDevices, in the order they run; failTasks uses the current stage to
     * choose which persisted tasks to mark as failed.
     */
    public enum ConfigureDevicesStage {
        CreateDs,
        CreateDevs,
        AddSdsDevs,
        SetSpareCapacities,
    };

	/** The logger. */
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

	/**
	 * *****************************************************************************************************************
	 * CLASS FIELDS
	 * *****************************************************************************************************************
	 */
	//Services instances
	private final MdmService _mdmService;
	private static final String IM_HOSTNAME_SUFFIX = "-GW";

	/** The persistence service. */
	private final PersistenceService _persistenceService;
	/** The user session service. */
	private final UserSessionService _userSessionService;
	/** The vmware service. */
	private final IVMwareService _vmwareService;
	private final MdmCmdService _mdmCmdService;
	private final SshService _sshService;
	private final EsxSshService esxSshService;

	// vars used for wizard thread synchronization
	/**
	 * The lock is static while deploymentState is per instance, so state changes in all instances
	 * are serialized on this one monitor.
	 *
	 * The lock is static and shared by all instances, while the state it guards belongs to each
	 * instance.
	 */
	private static final Object deployStateLock = new Object();

	/**
	 * The field is volatile, and every read-modify-write of it still goes through deployStateLock.
	 */
	// keep tracking of deployment process state
	private volatile DeploymentState deploymentState = null;

	/**
	 * Static, like the deployment state lock, so all instances share it.
	 *
	 * One static lock guards every read and write of configureNetworkStatus, both the per-host
	 * increments and the snapshot in getCreateNetworkStatus.
	 */
	private static Object configureNetworkStatusLock = new Object();
	private ConfigureNetworkStatus configureNetworkStatus = null;
	private static final Object wizardRunningLock = new Object();
	/**
	 * Static, so the value is shared by every instance of this service.
	 *
	 * Static, so every instance shares it. A non-empty hash marks a running wizard.
	 */
	private static String wizardHash = "";
	List<Future<CommandResult>> createNetworkFutures = null;
	// Per management IP locks, created when a deployment is resumed
	/**
	 * Lock objects keyed by VM IP, used by updateSvmAnnotation.
	 */
	Map<String, Object> annotationLocks;
	/**
	 * Keyed by VM IP. The values are used only as monitors, so package installs on one VM never
	 * overlap.
	 */
	Map<String, Object> installationLocks;
    private static String NFS = "NFS";
    public static final String EMC = "EMC";
    public static final String SCALEIO = "ScaleIO";
    private static final String RETRIEVED_VM_IS_NULL = "Retrieved VM is null";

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

    /**
     * Converts the InstallInfo packet to a DeploymentConfig object
     *
     * @param deploymentInfo the install flex object
     */
    private DeploymentConfig storeInitialTasks(DeploymentObjPrxy deploymentInfo) throws PluginServiceException {
        log(LogLevel.INFO, "Start creating deployment configuration from the data received from UI");

        DeploymentConfig deploymentCfg = new DeploymentConfig();

        addGeneralConfig(deploymentInfo, deploymentCfg);

        List<String> hostNames = new ArrayList<>();
        for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
            hostNames.add(esx.getName());
        }
        VMwareClient client = connectToVCenter(deploymentInfo.chosenVCenter);
        ServerConfig serverConfig = _persistenceService.getServerConfig();
        // The parallelism limit and the VMware timeout come from the stored server configuration.
        PluginVmwareService pluginVmwareService = new PluginVmwareService(_vmwareService, client, serverConfig.getParalellismLimit(), serverConfig.getVmwareTimeoutInMinutes());
        Map<String, ESX> hostsMap = createHostsMap(client, hostNames);

        createVmDeploymentTasks(deploymentInfo, deploymentCfg, pluginVmwareService);

        // In deployment-only mode no cluster, call-home, syslog or system-name tasks are made.
        // Add-SDS-device tasks are also skipped, through the last argument below.
        if (!deploymentInfo.deploymentOnly) {
            createSwitchToClusterModeTask(deploymentCfg, deploymentInfo);
            createCallHomeConfigTask(deploymentCfg, deploymentInfo);
            createSyslogConfigTask(deploymentCfg, deploymentInfo);
            createSetsystemNameTask(deploymentCfg, deploymentInfo);
        }
        // Credential changes and stored credentials apply only to newly deployed VMs, not existing
        // ones.
        createChangeCredentialsTasks(deploymentCfg);
        storeSvmCreds(deploymentCfg);

        // Devices attach to the non-installation-manager VM on each host. If two such tasks share
        // a hostname, the later one wins.
        Map<String, VmDeploymentTask> vmDeploymentTasksMap = new HashMap<>();
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            if (!task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                vmDeploymentTasksMap.put(task.getHostname(), task);
            }
        }

        if (!deploymentInfo.deploymentOnly) {
            if (deploymentInfo.listOfNewProtectionDomains != null) {
                for (PDObjPrxy pdObjPrxy : deploymentInfo.listOfNewProtectionDomains) {
                    deploymentCfg.getCreatePDTasks().add(new CreatePDTask(TaskStatus.NOT_STARTED, pdObjPrxy.pdName));
                }
            }
            List<String> pdsWithDefaultSp = new ArrayList<>();
            if (deploymentInfo.listOfNewStoragePools != null) {
                for (SPObjPrxy spObjPrxy : deploymentInfo.listOfNewStoragePools) {
                    // No create task is made for a "default" pool. A missing protection domain id
                    // is sent as "UNKNOWN".
                    if (!spObjPrxy.spName.equals("default")) {
                        deploymentCfg.getCreateSPTasks()
                                .add(new CreateSPTask(TaskStatus.NOT_STARTED, spObjPrxy.spName, spObjPrxy.pdName,
                                        spObjPrxy.pdID != null ? spObjPrxy.pdID.toString() : "UNKNOWN", spObjPrxy.zeroPadding));
                    } else {
                        pdsWithDefaultSp.add(spObjPrxy.pdName);
                    }
                }
            }

            if (deploymentInfo.listOfNewFs != null) {
                for (FSObjPrxy fs : deploymentInfo.listOfNewFs) {
                    // File systems are deduplicated by protection domain and name, including
                    // repeats within the wizard list.
                    boolean createNewTask = true;
                    for (CreateFSTask existingFSTask : deploymentCfg.getCreateFsTasks()) {
                        if (existingFSTask.getPdName().equals(fs.pdName) && existingFSTask.getFsName().equals(fs.name)) {
                            createNewTask = false;
                            break;
                        }
                    }
                    if (createNewTask) {
                        deploymentCfg.getCreateFsTasks().add(new CreateFSTask(TaskStatus.NOT_STARTED, fs.name, fs.pdName));
                    }
                }
            }
        }

        Map<String, Integer> hostToNumIoBufMap = new HashMap<>();
        for (ESXObjPrxy esxObj : deploymentInfo.listOfESXs) {
            // Hosts optimized for flash get 1 IO buffer, others 3.
            hostToNumIoBufMap.put(esxObj.getName(), esxObj.getOptimizeForFlash() ? 1 : 3);
        }

        Map<String, Integer> hostToRmCacheMap = new HashMap<>(deploymentInfo.listOfESXs.size());
        for (ESXObjPrxy esxObj : deploymentInfo.listOfESXs) {
            hostToRmCacheMap.put(esxObj.getName(), esxObj.getRmCacheInMb());
        }

        createDevicesTasks(deploymentCfg.getCreateDSTasks(), deploymentCfg.getCreateRdmTasks(),
                         deploymentCfg.getCreateVmdkTasks(), deploymentCfg.getAddExistingVmdkTasks(),
                         deploymentCfg.getAddSdsDeviceTasks(), hostsMap,
                         deploymentInfo.listOfDevices, true,
                         deploymentInfo.listOfNewStoragePools,
                         deploymentInfo.listOfESXs,
                         vmDeploymentTasksMap, true,
                         client, hostToNumIoBufMap, hostToRmCacheMap, !deploymentInfo.deploymentOnly);

        Map<String, String> hostNameToDsMap = getHostToDsMap(deploymentInfo, deploymentCfg, hostsMap);
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            task.setDsName(hostNameToDsMap.get(task.getHostname()));
            // RDM tasks were built before the VM datastore was known, so they take it here.
            for (CreateRdmTask createRdmTask : deploymentCfg.getCreateRdmTasks(task.getHostname())) {
                createRdmTask.setDsName(task.getDsName());
            }
        }

        // Must stay after the datastore assignment above, because the size check matches on the VM
        // task's datastore name.
        updateVmdkSize(deploymentCfg, hostsMap);

        // The registered MDM id goes through its string form into a long. A non-numeric value
        // throws NumberFormatException. A null id is passed as null.
        deploymentCfg.setIscsiMapTasks(IscsiMappingService.calcIscsiMapping(deploymentInfo.listOfESXs, client, _mdmService,
                _vmwareService, deploymentInfo.scaleIOClusterObject.registeredMdmId != null ?
                        Long.parseLong(deploymentInfo.scaleIOClusterObject.registeredMdmId.toString()) : null));

        // The decrypted passwords are put on the returned object only after this store call.
        _persistenceService.storeDeploymentConfig(deploymentCfg);

        deploymentCfg.getGeneralConfig().setDecryptedOsPassword(deploymentInfo.passwordForSVM);
        if (deploymentCfg.getAddPrimaryMdmTask() != null) {
            deploymentCfg.getAddPrimaryMdmTask().setDecryptedPassword(deploymentInfo.scaleIOClusterObject.clusterPassword);
        }

        log(LogLevel.INFO, "Finished creating deployment configuration from the data received from UI");

        return deploymentCfg;
    }

    /**
     * Update vmdk size based on Freespace after deployment
     *
     * @param cfg - the deployment config
     * @param hostsMap host to ESX object map
     */
    private void updateVmdkSize(DeploymentConfig cfg, Map<String, ESX> hostsMap) {
        log.info("updateVmdkSize()");
        ServerConfig serverConfig = _persistenceService.getServerConfig();
        for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
            for (VmDeploymentTask vmDepTask : cfg.getVmDeploymentTasks()) {
                // Only VMDKs on the same host and datastore as the SVM are shrunk, so this must
                // run after the VM tasks get their datastore names.
                if (task.getHostname().equals(vmDepTask.getHostname()) &&
                                task.getDsName().equals(vmDepTask.getDsName())) {
                    log.info("updating task " + vmDepTask);
                    // Precondition: the host must be in hostsMap.
                    List<DataStore> existingDatastores = hostsMap.get(vmDepTask.getHostname()).getDatastores();
                    log.info("existingDatastores=" + existingDatastores);
                    for (DataStore ds : existingDatastores) {
                        long reservedSpace = ds.getFreeSpace() - task.getDeviceSize();
                        log.info("reservedSpace=" + reservedSpace + " for ds " + ds.getName());
                        if (ds.getName().equals(task.getDsName())) {
                            // 90 GB
                            if (reservedSpace < 96636764160L) {
                                long devSize = task.getDeviceSize() - serverConfig.getSvmSizeInGbToReserve() * GB_VAL;
                                log.info("devSize set to " + devSize + " on DS " + task.getDsName());
                                task.setDeviceSize(devSize);
                            }
                        }
                    }
                }
            }
        }
    }

    private void createCallHomeConfigTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        // A task is made only when call home is present and turned on. Severity must be non-null,
        // and it is trimmed and lower-cased.
        if (deploymentInfo.callHomeConfiguration != null && deploymentInfo.callHomeConfiguration.getConfigureCallHome()) {
            deploymentCfg.setCallHomeConfigTask(new CallHomeConfigurationTask(TaskStatus.NOT_STARTED, "UNKNOWN",
                    deploymentInfo.callHomeConfiguration.getSmtpHostname(),
                    deploymentInfo.callHomeConfiguration.getSmtpPort(),
                    deploymentInfo.callHomeConfiguration.getSmtpUseTls(),
                    deploymentInfo.callHomeConfiguration.getSmtpUsername(),
                    deploymentInfo.callHomeConfiguration.getSmtpPassword(),
                    deploymentInfo.callHomeConfiguration.getCallHomeUsername(),
                    deploymentInfo.callHomeConfiguration.getCallHomePassword(),
                    deploymentInfo.callHomeConfiguration.getEmailFrom(),
                    deploymentInfo.callHomeConfiguration.getEmailTo(),
                    deploymentInfo.callHomeConfiguration.getCustomerName(),
                    deploymentInfo.callHomeConfiguration.getSeverity().trim().toLowerCase()));
        }
    }

    private void createSyslogConfigTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        if (deploymentInfo.syslogConfiguration != null) {
            deploymentCfg.setSyslogConfigurationTask(new SyslogConfigurationTask(TaskStatus.NOT_STARTED, "UNKNOWN",
                    deploymentInfo.syslogConfiguration.getSyslogServer(),
                    deploymentInfo.syslogConfiguration.getPort(),
                    deploymentInfo.syslogConfiguration.getSyslogFacility()));
        }
    }

    private void createSwitchToClusterModeTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        if (deploymentInfo.scaleIOClusterObject.switchToCluster) {
            deploymentCfg.setSwitchToClusterModeTask(new SwitchToClusterModeTask(TaskStatus.NOT_STARTED));
        }
    }

    private void createSetsystemNameTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        // A system name is set only for a new cluster with a non-empty name.
        if (!deploymentInfo.scaleIOClusterObject.isNewCluster) {
            return;
        }
        String clusterName = deploymentInfo.scaleIOClusterObject.clusterName;
        if (clusterName == null || clusterName.isEmpty()) {
            return;
        }
        deploymentCfg.setSetSystemNameTask(new SetSystemNameTask(TaskStatus.NOT_STARTED, clusterName));
    }

    private void createChangeCredentialsTasks(DeploymentConfig deploymentCfg) {
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            if (!task.getExistingVm()) {
                deploymentCfg.getChangeCredentialsTasks().add(new ChangeCredentialsTask(task.getMgmtIp(),
                        TaskStatus.NOT_STARTED, task.getHostname()));
            }
        }
    }

    /**
     * in this method we store the credentials of the newly deployed SVMs in the server configuration
     */
    private void storeSvmCreds(DeploymentConfig cfg) {
        log.info("storeSvmCreds()");
        List<SvmCredentials> credsList = new ArrayList<>();
        String username = "root";
        String decryptedPassword = cfg.getGeneralConfig().getDecryptedOsPassword();
        for (VmDeploymentTask vm : cfg.getVmDeploymentTasks()) {
            if (!vm.getExistingVm()) {
                SvmCredentials svmCreds = new SvmCredentials(vm.getMgmtIp(), username, decryptedPassword);
                credsList.add(svmCreds);
            }
        }
        try {
            log.info("trying to store svm credentials list: " + credsList);
            _persistenceService.storeSvmCredentialsList(credsList);
            log.info("successfully stored svm credentials list");
        } catch (PluginServiceException e) {
            log(LogLevel.ERROR, "Could not store svm creds in serverCfg");
        }
    }

    /**
     * Appends tasks to the given lists and returns how many were added.
     */
    @Override
    public int createDevicesTasks(List<CreateDSTask> dsTasks,
                                  List<CreateRdmTask> rdmTasks,
                                  List<CreateVmdkTask> vmdkTasks,
                                  List<AddExistingVmdkTask> existingVmdkTasks,
                                  List<AddSdsDeviceTask> addSdsDeviceTasks,
                                  Map<String, ESX> hostsMap,
                                  List<DeviceObjPrxy> devices,
                                  boolean calcProtectionDomain,
                                  List<SPObjPrxy> spsFromInstallWizard,
                                  List<ESXObjPrxy> esxsFromInstallWizard,
                                  Map<String, VmDeploymentTask> vmDeploymentTasksMap,
                                  boolean isInstallProcess,
                                  VMwareClient client,
                                  Map<String, Integer> hostToNumIoBufMap,
                                  Map<String, Integer> hostToRmCacheMap,
                                  boolean createAddSdsDeviceTasks) throws PluginServiceException {
        log.info("createDevicesTasks()");
        // With no devices nothing is created and 0 is returned, before the server config is read.
        if (devices == null || devices.isEmpty()) {
            return 0;
        }
        int spareCapacityPercentage;
        int totalTasks = 0;
        // Datastore name index, starting from the last index already used on the hosts. It moves
        // on only after a device that gets a new datastore, so names like "host-ScaleIO_DS-4"
        // don't collide.
        int i = getLastDsNameIdx(hostsMap);
        spareCapacityPercentage = _persistenceService.getServerConfig().getSpareCapacityPercentage();
        log.info("spareCapacityPercentage=" + spareCapacityPercentage);
        Map<String, String> esxToPd = new HashMap<>();
        if (esxsFromInstallWizard != null) {
            for (ESXObjPrxy esx : esxsFromInstallWizard) {
                esxToPd.put(esx.getName(), esx.getProtectionDoamin());
            }
        }
        log.info("esxToPd=" + esxToPd);
        Map<String, List<DeviceObjPrxy>> esxToDevicesMap = createEsxToDevicesMap(devices);
        log.info("esxToDevicesMap=" + esxToDevicesMap);
        // Seed for per-device names. It is incremented once per device across all hosts, so every
        // device handled in one call gets its own "ScaleIO-<hex>" name and
        // "ScaleIO-VMDK-<decimal>" VMDK name.
        int nowHashCode = Math.abs(new Date().hashCode());
        Map<String, String> shortHostNames = calcShortHostNames(hostsMap);
        log.info("shortHostNames=" + shortHostNames);
        for (String host : esxToDevicesMap.keySet()) {

            // Hosts with a null device list, or absent from hostsMap, are skipped with a warning.
            if (esxToDevicesMap.get(host) == null) {
                log.warn(String.format("Received devices list for %s without ESX object from Flex", host));
                continue;
            }
            if (hostsMap.get(host) == null) {
                log.warn(String.format("host %s doesn't exist in the hosts map. skipping.", host));
                continue;
            }
            Map<String, DeviceData> devToDataMap = createDeviceIdToDataMapForEsx(esxToDevicesMap.get(host), hostsMap.get(host),
                    client, spareCapacityPercentage);
            boolean incrementIdx = false;
            log.info("devToDataMap=" + devToDataMap);
            // Precondition: every host with devices needs an entry here. The map leaves out
            // installation-manager VMs, and a missing entry fails on the next line.
            VmDeploymentTask vmDepTask = vmDeploymentTasksMap.get(host);
            log.info("vmDepTask=" + vmDepTask);

            // SDS traffic uses the data IP when there is one, otherwise the management IP.
            String sioIp = vmDepTask.getDataIp() != null && !vmDepTask.getDataIp().isEmpty() ? vmDepTask.getDataIp() : vmDepTask.getMgmtIp();
            String sioIp2 = vmDepTask.getDataIp2();
            log.info("sioIp=" + sioIp + ", sioIp2=" + sioIp2);

            for (String devId : devToDataMap.keySet()) {
                // Computed before the branch so the VMDK, RDM or attach task and the
                // add-SDS-device task for the same device carry the same device name.
                String sioDevName = "ScaleIO-" + Integer.toHexString(nowHashCode);
                DeviceData devData = devToDataMap.get(devId);
                log.info("looking at device " + devData);
                // Four cases per device. VMFS with an existing ScaleIO VMDK gets an attach task.
                // VMFS without one gets a new VMDK on that datastore. No VMFS and createVmdk gets
                // a new datastore plus a VMDK on it. Anything else gets an RDM.
                if (devData.hasVmfs) {
                    log.info("device has vmfs");
                    if (devData.hasSioVmdk) {
                        log.info("device has sio vmdk. creating attach vmdk task.");
                        AddExistingVmdkTask addExistingVmdkTask = new AddExistingVmdkTask(TaskStatus.NOT_STARTED,
                                host, devData.existingVmdkName, devData.datastoreName, null, null, devId, sioDevName, vmDepTask.getMgmtIp());
                        // Falls back to the deployment task's VM id when the task has none.
                        if (addExistingVmdkTask.getVmId() == null) {
                            addExistingVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        existingVmdkTasks.add(addExistingVmdkTask);
                    } else {
                        log.info("device doesn't have sio vmdk. creating a 'create vmdk task'.");
                        CreateVmdkTask createVmdkTask = new CreateVmdkTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-VMDK-" + nowHashCode,
                                devData.datastoreName, null, null, devId, sioDevName, vmDepTask.getMgmtIp(), devData.vmdkSize);
                        if (createVmdkTask.getVmId() == null) {
                            createVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        vmdkTasks.add(createVmdkTask);
                    }
                } else {
                    log.info("device doesn't have vmfs");
                    if (devData.createVmdk) {
                        log.info("creating a new datastore task");
                        // Need to create a new data store and then a new vmdk
                        CreateDSTask newCreateDsTask = new CreateDSTask(TaskStatus.NOT_STARTED,
                                host + "-ScaleIO_DS-" + i, host, devId);
                        dsTasks.add(newCreateDsTask);
                        // A new datastore counts as an extra task, so this device adds 2 to the
                        // total, or 3 with its add-SDS-device task.
                        totalTasks++;

                        log.info("creating a new vmdk task");
                        CreateVmdkTask newCreateVmdkTask = new CreateVmdkTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-VMDK-" + nowHashCode,
                                newCreateDsTask.getDsName(), null, null, devId, sioDevName, vmDepTask.getMgmtIp(), devData.vmdkSize);
                        if (newCreateVmdkTask.getVmId() == null) {
                            newCreateVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        vmdkTasks.add(newCreateVmdkTask);

                        incrementIdx = true;
                    } else {
                        log.info("creating an rdm task");
                        // Need to create an rdm
                        CreateRdmTask newCreateRdmTask = new CreateRdmTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-RDM-" + nowHashCode,
                                vmDepTask.getDsName(), null, null, devId, sioDevName, vmDepTask.getMgmtIp());
                        if (newCreateRdmTask.getVmId() == null) {
                            newCreateRdmTask.setVmId(vmDepTask.getVmId());
                        }
                        rdmTasks.add(newCreateRdmTask);
                    }
                }
                totalTasks++;
                if (incrementIdx) {
                    i++;
                }

                // An add-SDS-device task is made only when the caller asks for it and the device
                // has a storage pool. The protection domain is filled in only when
                // calcProtectionDomain is set.
                if (createAddSdsDeviceTasks) {
                    log.info("creating add sds device task");
                    String spName, pdName;
                    if (devData.storagePool != null) {
                        spName = devData.storagePool;
                        pdName = null;
                        if (calcProtectionDomain) {
                            pdName = esxToPd.get(host);
                        }
                        log.info("spName=" + spName + ", pdName=" + pdName);

                        AddSdsDeviceTask newAddSdsDeviceTask = new AddSdsDeviceTask(TaskStatus.NOT_STARTED,
                                devId, null, sioIp, sioIp2,
                                pdName, spName, host, shortHostNames.get(host),
                                vmDepTask.getFaultSetName(), sioDevName, hostToNumIoBufMap != null ? hostToNumIoBufMap.get(host) : 3,
                                hostToRmCacheMap != null ? hostToRmCacheMap.get(host) : null, vmDepTask.getVmId());
                        addSdsDeviceTasks.add(newAddSdsDeviceTask);
                        totalTasks++;
                    }
                }
                nowHashCode++;
            }
        }

        return totalTasks;
    }

/**
 * Keys are the original host names. Values are the names themselves or, for long names, the first
 * IP.
 */
private Map<String, String> calcShortHostNames(Map<String, ESX> hostsMap) {
    Map<String, String> map = new HashMap<>(hostsMap.size());
    for(String hostName: hostsMap.keySet())
    if (hostName.length() <= 25){	// long host names are replaced by the host's first IP
        map.put(hostName, hostName);
    }
    else {
        // Host names over 25 characters are replaced by the host's first IP. An ESX with an empty
        // IP list makes this get(0) throw.
        map.put(hostName, hostsMap.get(hostName).getIps().get(0));
    }
    return map;
}

    /**
     * Puts devices in map by esx name. This method is used to work around the fact that devices has been
     * sent from client by volumes, and they need to be handled by esx
     */
    private Map<String, List<DeviceObjPrxy>> createEsxToDevicesMap(List<DeviceObjPrxy> allDevices) {
        // Groups devices by ESX name and keeps only those flagged addToScaleIO.
        Map<String, List<DeviceObjPrxy>> retMap = new HashMap<>();
        for (DeviceObjPrxy dev : allDevices) {
            // Every ESX that has a device gets an entry, even when none of its devices is marked
            // addToScaleIO. Such an ESX maps to an empty list rather than being absent.
            if (!retMap.containsKey(dev.esxName))
                retMap.put(dev.esxName, new ArrayList<>());
            // Notice that the 'addToScaleIO' is special field that is similar to 'createVmdk', but
            // used when there are many devices per volume, and we need to check that at least one
            // device should be added to ScaleIO
            if (dev.addToScaleIO)
                retMap.get(dev.esxName).add(dev);
        }
        return retMap;
    }

    /**
     * This method tries to find the device in DS using the api, then it checks if it has vmdk (and
     * tries to fetch the vmdk in case there is one) and calculate the max size for VMDK.
     *
     * @param esxDevices all the devices the user chose for this esx. Note that the transfer object
     *                   is similar to the device transfer object but somewhat different
     */
    private Map<String, DeviceData> createDeviceIdToDataMapForEsx(List<DeviceObjPrxy> esxDevices, ESX esx,
                                                                  VMwareClient client, int spareCapacityPercentage) {
        log.info("createDeviceIdToDataMapForEsx(:esxDevices = [" + esxDevices + "], esx = [" + esx.getName() +
                "]," + " client = [" + client + "], spareCapacityPercentage = [" + spareCapacityPercentage + "]" +
                ")");
        Map<String, DeviceData> retMap = new HashMap<>();
        List<DataStore> datastores = esx.getDatastores();
        log.info("esx " + esx.getName() + " datastores: " + datastores);
        // One DeviceData entry per device, keyed by device name. A later device with the same name
        // replaces an earlier one.
        for (DeviceObjPrxy dev : esxDevices) {
            log.info("looking at dev " + dev);
            DeviceData devData = new DeviceData();
            devData.createVmdk = dev.createVmdk;
            devData.storagePool = dev.storagePool;
            // find if device has vmfs
            DataStore dataStore = null;
            // The first datastore whose extents contain the device name is taken.
            for (DataStore ds : datastores) {
                // we ASSUME here that there is only on extent for the datastore since it is single device.
                if (ds.getExtents().contains(dev.deviceName)) {
                    // found vmfs
                    devData.hasVmfs = true;
                    devData.datastoreName = ds.getName();
                    dataStore = ds;
                    break;
                }
            }
            if (dataStore == null)
                log.error("dataStore not found for device " + dev.deviceName);

            Disk deviceDataFromVmware = (Disk) esx.getDisks().get(dev.deviceName);
            log.info("found device "+ deviceDataFromVmware.getDisplayName());

            // device either has vmfs or not - consider caring for capacity according to that
            if (devData.hasVmfs) {
                log.info("device " +dev.deviceName + " has vmfs");
                // check if the data store already has vmdk - in that case find the vmdk. otherwise, find the DS
                // size itself.
                List<VmdkFile> wrapperVmdkList = new ArrayList<>();
                boolean hasVmdk = getExistingScaleioVmdk(client, esx.getName(), devData.datastoreName, wrapperVmdkList);
                log.info("vmdkList=" + wrapperVmdkList);

                // When a ScaleIO vmdk already exists, its name is kept and vmdkSize is not set.
                if (!wrapperVmdkList.isEmpty()) {
                    // datastore has scale io vmdk
                    devData.hasSioVmdk = true;
                    devData.existingVmdkName = wrapperVmdkList.get(0).getName();
                } else {
                    if (hasVmdk) {
                        log.info("ds " + devData.datastoreName + " has an existing scaleio vmdk");
                        // This branch runs when a vmdk exists but none is a ScaleIO one. Part of
                        // the datastore capacity is held back as spare. Example: capacity 1000,
                        // free 400, spare 10% gives 400 - 100 = 300. If free space is below the
                        // reserve, the size comes out negative.
                        devData.vmdkSize = calculateVmdkSize(spareCapacityPercentage, dataStore.getCapacity(),
                                dataStore.getFreeSpace());
                        log.info("devData.vmdkSize=" + devData.vmdkSize);
                    } else {
                        // datastore has no existing vmdks
                        log.info("ds " + devData.datastoreName + " doesn't have an existing scaleio vmdk");
                        // With no vmdk on the datastore, all free space is offered and no spare
                        // capacity is held back.
                        devData.vmdkSize = dataStore.getFreeSpace();
                        log.info("devData.vmdkSize=" + devData.vmdkSize);
                    }
                }
            } else {
                log.info("device " + dev.deviceName + " doesn't have vmfs");

                // Without vmfs, the raw disk capacity reported by vCenter becomes the vmdk size.
                devData.vmdkSize = deviceDataFromVmware.getCapacity();
                log.info("devData.vmdkSize=" + devData.vmdkSize);
            }

            // Adding the device data to the map
            retMap.put(dev.deviceName, devData);
        }
        return retMap;
    }

    /**
     * Create ESX map, where esx's name is used as the map key, and the ESX Class contains the esx's network
     * details such as its list of IPs and cluster-id it belongs to
     *
     * @return Map of host (name)
     */
    @Override
    public Map<String, ESX> createHostsMap(VMwareClient client, List<String> hostNames) throws PluginServiceException {
        log.info("createHostsMap(:client = [" + client + "], hostNames = [" + hostNames + "]" + ")");
        List<ESX> hosts = getHostsDataFromVcenter(client, hostNames);
        // Hosts with the same name collapse to the last one returned.
        Map<String, ESX> hostsMap = new HashMap<>();
        for (ESX esx : hosts)
            hostsMap.put(esx.getName(), esx);
        log.info("hostsMap=" + hostsMap);
        return hostsMap;
    }

    private Long calculateVmdkSize(int spareCapacityPercentage, long dsCapacity, long dsAvailCapacity) {
        log.info("calculateVmdkSize(:spareCapacityPercentage = [" + spareCapacityPercentage + "]," +
                " dsCapacity = [" + dsCapacity + "], dsAvailCapacity = [" + dsAvailCapacity + "]" + ")");
        // Math.round of the double keeps the reserve a whole long. Example: 1000 * 0.15 = 150, and
        // 999 * 0.15 = 149.85 rounds to 150.
        long reservedCapacity = Math.round(dsCapacity * ((double) spareCapacityPercentage * 0.01));
        return dsAvailCapacity - reservedCapacity;
    }

    private List<ScaleIORole> transformRoles(List<String> rolesAsString) {
        log.info("transformRoles(:rolesAsString = [" + rolesAsString + "]" + ")");
        List<ScaleIORole> sioRoles = new ArrayList<>();
        // Order and duplicates from the input are kept, one role per string.
        for (String role : rolesAsString) {
            ScaleIORole roleAsEnum = transformRole(role);
            sioRoles.add(roleAsEnum);
        }
        log.info("sioRoles=" + sioRoles);
        return sioRoles;
    }

    private String formatErrorDetails(String error) {
        String errorDetails = error;
        // There might be something in the error string, we only want the first words
        if (errorDetails != null) {
            // Newlines become spaces before truncation, so the result is a single line of at most
            // 100 characters. Null input is returned as null.
            errorDetails = errorDetails.replace("\n", " ");
            errorDetails = errorDetails.substring(0, errorDetails.length() > 100 ? 100 : errorDetails.length());
        }
        return errorDetails;
    }

    /**
     * Prepares the vib installation, VM deployment and package installation tasks.
     */
    private void createVmDeploymentTasks(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg, PluginVmwareService pluginVmwareService) {
        log.info("createVmDeploymentTasks()");
        String secondaryMgmtIp;
        // Both lock maps are replaced on every call, keyed by SVM management IP. Two hosts with
        // the same IP share one entry, and the later object wins.
        annotationLocks = new HashMap<>(deploymentInfo.listOfESXs.size());
        installationLocks = new HashMap<>(deploymentInfo.listOfESXs.size());

        for (ESXObjPrxy host : deploymentInfo.listOfESXs) {
            if ( host.getIsEsxMode() && !deploymentInfo.deploymentOnly) {
                // Install vib task
                deploymentCfg.getInstallVibTasks().add(new InstallVibTask(TaskStatus.NOT_STARTED, host.getEsxIps(),
                        host.getEsxPassword(), host.getName()));
            }

            // Hosts without an SVM management IP get at most the vib task. They get no VM, package
            // or MDM tasks.
            if (host.getSvmMgmtIp() != null && host.getSvmMgmtIp().length() != 0) {

                String vmName = SCALEIO + "-" + host.getSvmMgmtIp();
                annotationLocks.put(host.getSvmMgmtIp(), new Object());
                installationLocks.put(host.getSvmMgmtIp(), new Object());
                List<ScaleIORole> sioRoles = transformRoles(host.getRolesArray());
                if (sioRoles.contains(ScaleIORole.SDC) && host.getIsEsxMode())
                    sioRoles.remove(ScaleIORole.SDC); // no SDC on the SVM of a host in ESX mode
                String osHostName = vmName.replaceAll("[. ]", "-");
                VmDeploymentTask task = new VmDeploymentTask(host.getName(), vmName, host.getSvmMgmtIp(),
                    host.getSvmDataIp(), host.getSvmDataIp2(), host.getSvmDefaultGateway(),
                        osHostName, sioRoles, TaskStatus.NOT_STARTED, host.getVmId(), host.getFaultSet(),
                        host.getSvmMgmtMask(), host.getSvmDataMask(), host.getSvmDataMask2(),
                        Long.valueOf(host.getSvmMemoryInMb()), host.getHasSvm());
                log.info("created vmDeploymentTask: " + task);
                deploymentCfg.getVmDeploymentTasks().add(task);

                // The LIA package is added only for SVMs that do not already exist (getHasSvm
                // false). transformRoles always returns a new list, so the null check never fails.
                if (sioRoles != null && !sioRoles.isEmpty() && !host.getHasSvm()) {
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.LIA, host.getName()));
                }

                // if PRIMARY_MDM is present - add a task for adding MDM to cluster
                if (sioRoles.contains(ScaleIORole.PRIMARY_MDM)) {
                    List<String> dataIps = null;
                    if (host.getSvmDataIp() != null) {
                        dataIps = new ArrayList<>();
                        dataIps.add(host.getSvmDataIp());
                    }
                    if (host.getSvmDataIp2() != null)
                        dataIps.add(host.getSvmDataIp2());
                    List<String> mgmtIps = new ArrayList<>();
                    mgmtIps.add(host.getSvmMgmtIp());
                    secondaryMgmtIp = null;
                    // The first host in list order with SECONDARY_MDM supplies the second
                    // management IP for the primary MDM task.
                    for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
                        List<ScaleIORole> esxSioRoles = transformRoles(esx.getRolesArray());
                        if (esxSioRoles.contains(ScaleIORole.SECONDARY_MDM)) {
                            secondaryMgmtIp = esx.getSvmMgmtIp();


                            break;

                        }
                    }
                    if (secondaryMgmtIp != null) {
                        mgmtIps.add(secondaryMgmtIp);
                    }

                    // In deployment-only mode no cluster tasks are set, but the MDM packages are
                    // still installed.
                    if (!deploymentInfo.deploymentOnly) {
                        AddPrimaryMdmTask addPrimaryMdmTask = new AddPrimaryMdmTask(TaskStatus.NOT_STARTED, host.getName(), deploymentInfo.scaleIOClusterObject.clusterPassword, mgmtIps,
                                dataIps);
                        deploymentCfg.setAddPrimaryMdmTask(addPrimaryMdmTask);
                    }

                    // A host holding both MDM roles gets two CALL_HOME install tasks, one from
                    // each block.
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.CALL_HOME, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.PRIMARY_MDM, host.getName()));

                    // This overwrites the cluster IP held by the general config with this primary
                    // MDM's management IP.
                    deploymentCfg.getGeneralConfig().setClusterIp(host.getSvmMgmtIp());
                }
                // if SECONDARY_MDM is present - add a task for adding MDM to cluster
                if (sioRoles.contains(ScaleIORole.SECONDARY_MDM)) {

                    if (!deploymentInfo.deploymentOnly) {
                        // The data IP falls back to the management IP when no data IP is given.
                        // The second data IP passes through as is, possibly null.
                        AddSecondaryMdmTask addSecondaryMdmTask = new AddSecondaryMdmTask(TaskStatus.NOT_STARTED, host.getSvmDataIp()!=null? host.getSvmDataIp(): host.getSvmMgmtIp(), host.getSvmDataIp2(), host.getSvmMgmtIp(), host.getName());
                        deploymentCfg.setAddSecondaryMdmTask(addSecondaryMdmTask);
                    }

                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.CALL_HOME, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.SECONDARY_MDM, host.getName()));
                }

                // if TB is present - add a task for adding TB to cluster
                if (sioRoles.contains(ScaleIORole.TB)) {
                    if (!deploymentInfo.deploymentOnly){
                        // Same data-IP fallback as for the secondary MDM.
                        AddTBTask addTBTask = new AddTBTask(TaskStatus.NOT_STARTED, host.getSvmDataIp()!=null? host.getSvmDataIp(): host.getSvmMgmtIp(), host.getSvmDataIp2(), host.getName());
                        deploymentCfg.setAddTBTask(addTBTask);
                    }
                    deploymentCfg.getInstallPackageTasks()
                        .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.TB, host.getName()));
                }
                // if SDC is present - add tasks for installing the SDC and iSCSI target packages on the SVM
                if (sioRoles.contains(ScaleIORole.SDC)) {
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.SDC, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.ISCSI_TARGET, host.getName()));
                }
                if (sioRoles.contains(ScaleIORole.SDS)) {
                    String installParam = null;
                    if (host.getOptimizeForFlash()) {
                        // Flash-optimised hosts pass this parameter to the SDS package install.
                        // Otherwise the parameter stays null.
                        installParam = "CONF=IOPS";

                    }
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(),
                                    ScaleIORole.SDS, host.getName(), installParam));
                }
            }
        }

        // check if IM needs to be added
        ImObjPrxy instMngr = deploymentInfo.installationManager;
        if (instMngr != null) {
            // The "-GW" suffix keeps the installation manager's VM name distinct from an SVM on
            // the same management IP.
            String vmName = SCALEIO + "-" + instMngr.getSvmMgmtIp() + "-GW";
            String osHostName = vmName.replaceAll("[. ]", "-");
            List<ScaleIORole> imRoleList = new LinkedList<>();
            imRoleList.add(ScaleIORole.INSTALLATION_MANAGER);
            annotationLocks.put(instMngr.getSvmMgmtIp(), new Object());
            installationLocks.put(instMngr.getSvmMgmtIp(), new Object());
            // The installation manager has no vCenter VM id or fault set, so "UNKNOWN" and null
            // are passed. Its datastore is set explicitly after construction.
            VmDeploymentTask imVmDeployTask = new VmDeploymentTask(instMngr.getName(), vmName, instMngr.getSvmMgmtIp(),
                    instMngr.getSvmDataIp(), instMngr.getSvmDataIp2(), instMngr.getSvmDefaultGateway(),
                    osHostName, imRoleList, TaskStatus.NOT_STARTED, "UNKNOWN", null, instMngr.getSvmMgmtMask(),
                    instMngr.getSvmDataMask(), instMngr.getSvmDataMask2(),calcMemoryForSvmInMb(instMngr.getName(), imRoleList, null), false);
            imVmDeployTask.setDsName(instMngr.getDatastore());
            log.info("created imVmDeployTask: " + imVmDeployTask);
            deploymentCfg.getVmDeploymentTasks().add(imVmDeployTask);

            deploymentCfg.getInstallPackageTasks()
                    .add(new InstallPackageTask(TaskStatus.NOT_STARTED, instMngr.getSvmMgmtIp(), ScaleIORole.INSTALLATION_MANAGER, instMngr.getName()));
        }
    }

    /**
     * This method calculates memory for SVM - according to its roles and storage capacity contribution.
     */
    public static long calcMemoryForSvmInMb(String hostName, List<ScaleIORole> sioRoles, Map<String, Long> sdsDevicesSize) {
        log.info("calcMemoryForSvmInMb(:hostName = [" + hostName + "], " +
                "sioRoles = [" + sioRoles + "], sdsDevicesSize = [" + sdsDevicesSize + "]" + ")");
        double memSizeInMb = 350.0;
        for (ScaleIORole role : sioRoles) {
            switch (role) {
                case PRIMARY_MDM:
                case SECONDARY_MDM:
                case TB:
                    memSizeInMb += 800.0;
                    break;
                case SDS:
                    // This unboxes sdsDevicesSize.get(hostName), so an SDS role needs a non-null
                    // map that holds this host. Example: 2048 adds 400 + 2 * 45 = 490.
                    memSizeInMb += 400.0 + ((double) sdsDevicesSize.get(hostName) / 1024) * 45.0;
                    break;
                case INSTALLATION_MANAGER:
                    memSizeInMb += 2048.0;
                    break;
                default:
            }
        }
        // Round up to a multiple of 4
        memSizeInMb = Math.ceil(memSizeInMb / 4) * 4;
        // at least 512MB
        long memSize = memSizeInMb > 512.0 ? (long) memSizeInMb : 512;
        log.info("memSize = " + memSize);
        return memSize;
    }

    /**
     * Add general config without nested objects
     */
    private void addGeneralConfig(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg) {
        // Get the cluster IP, if this is an existing cluster, fetch it from the parameters, otherwise -
        // get it by checking for MDM roles
        String clusterIpToStore = null;
        // A cluster IP given in the parameters wins. Otherwise the first host with PRIMARY_MDM
        // supplies it, and it stays null if there is none.
        if (deploymentInfo.scaleIOClusterObject.clusterIP == null || deploymentInfo.scaleIOClusterObject.clusterIP.isEmpty()) {
            for (ESXObjPrxy host : deploymentInfo.listOfESXs) {
                List<ScaleIORole> roles = transformRoles(host.getRolesArray());
                if (roles.contains(ScaleIORole.PRIMARY_MDM)) {
                    clusterIpToStore = host.getSvmMgmtIp();
                    break;
                }
            }
        } else {
            clusterIpToStore = deploymentInfo.scaleIOClusterObject.clusterIP;
        }

        // If there's no IM, its details stay empty
        ImObjPrxy im = deploymentInfo.installationManager;
        String imIp = im == null ? null : im.getSvmMgmtIp();
        GeneralConfig generalConfig = new GeneralConfig(deploymentInfo.chosenVCenter, deploymentInfo.dnsServerIP1,
                        deploymentInfo.dnsServerIP2, deploymentInfo.passwordForSVM,
                        deploymentInfo.scaleIOClusterObject.registeredMdmId != null ? deploymentInfo.scaleIOClusterObject.registeredMdmId.toString() : null,
                clusterIpToStore, deploymentInfo.ovaTemplateIDs,
                        "root", deploymentInfo.mgmtNetworkLabel,
                        ((deploymentInfo.dataNetworkLabel != null) && !deploymentInfo.dataNetworkLabel.isEmpty())
                                ? deploymentInfo.dataNetworkLabel : deploymentInfo.mgmtNetworkLabel,
                        ((deploymentInfo.dataNetworkLabel2 != null) && !deploymentInfo.dataNetworkLabel2.isEmpty())
                                ? deploymentInfo.dataNetworkLabel2 : deploymentInfo.mgmtNetworkLabel,
                        deploymentInfo.liaToken, im == null ? null : im.getPassword(), imIp, deploymentInfo.disableLunNumberComparison,
                        deploymentInfo.scaleIOClusterObject.isNewCluster,
                        deploymentInfo.scaleIOClusterObject.licenseType);
        deploymentCfg.setGeneralConfig(generalConfig);
    }

    private Map<String, String> getHostToDsMap(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg, Map<String, ESX> hostsMap) throws PluginServiceException {
        log(LogLevel.INFO, "Connecting to vCenter " + deploymentCfg.getGeneralConfig().getvCenterName() + " to calculate the datastores on which the SVMs will be stored");
        Map<String, String> hostNameToDsMap = new HashMap<>();

        Map<String, String> manualDs = new HashMap<>();
        // A null or empty datastore means no manual choice for that host.
        for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
            if (esx.getDatastore() != null && esx.getDatastore().length() > 0)
                manualDs.put(esx.getName(), esx.getDatastore());
        }
        log.info("manualDs=" + manualDs);

        // SVM size to reserve, converted from GB to bytes
        long vmSize = _persistenceService.getServerConfig().getSvmSizeInGbToReserve() * GB_VAL;
        log.info("vmSize =" + vmSize);

        List<String> problematicHosts = new ArrayList<>();
        Set<String> hostsWithNewSvms = new HashSet<>();
        // Existing VMs need no new SVM space, so only tasks that create a VM mark their host.
        for (VmDeploymentTask deployTask : deploymentCfg.getVmDeploymentTasks()) {
            if (!deployTask.getExistingVm()) {
                hostsWithNewSvms.add(deployTask.getHostname());
            }
        }

        log.info("hostsWithNewSvms=" + hostsWithNewSvms);

        // Get Datastore To put the VM on.
        hostLoop:
        for (ESX host : hostsMap.values()) {
            log(LogLevel.INFO, "Start searching datastore to store SVM for host " + host.getName());
            //For hosts where svm deployment is not required
            if (!hostsWithNewSvms.contains(host.getName())) {
                //Check if there is available space for devices
                List<String> availableDatastoresForDevice = getAvailableDatastores(GB_VAL, host.getDatastores());

                // Hosts that get no new SVM only need 1 GiB for devices. Failing that is logged
                // but does not block deployment.
                if (availableDatastoresForDevice != null && !availableDatastoresForDevice.isEmpty()) {
                    log.debug(String.format("Found datastore: %s", availableDatastoresForDevice.get(0)));
                    hostNameToDsMap.put(host.getName(), availableDatastoresForDevice.get(0));
                    log.info(String.format("No SVM deployment is needed for host %s - selected DS for devices is %s", host.getName(), availableDatastoresForDevice.get(0)));
                } else {
                    log.warn(String.format("Can't find datastore to host device on ESX host %s", host.getName()));
                }
                continue;
            }

            //In case a datastore configured completely manually by the user
            if (manualDs.containsKey(host.getName())) {
                log(LogLevel.INFO, String.format("Found manually configured DS %s for ESX %s", manualDs.get(host.getName()), host.getName()));
                hostNameToDsMap.put(host.getName(), manualDs.get(host.getName()));
                continue;
            }

            //In case of need to deploy SVM on this host
            List<DataStore> datastores = host.getDatastores();
            log.info("datastores=" + datastores);
            List<String> availableDatastores = getAvailableDatastores(vmSize, datastores);
            String dsNameWithSpareCapacityProblem = null;
            if (availableDatastores != null && !availableDatastores.isEmpty()) {
                //loop on all available datastores(that have enough free space) and return the first one with expected capacity >= 90GB
                for (String dsName : availableDatastores) {
                    boolean foundTask = false;
                    for (CreateVmdkTask task : deploymentCfg.getCreateVmdkTasks()) {
                        if (task.getHostname().equals(host.getName()) && task.getDsName().equals(dsName)) {
                            foundTask = true;
                            DataStore ds = getDatastoreDetails(datastores, dsName);
                            if (ds != null) {
                                // Room left for the device VMDK once the SVM reservation is taken
                                // out of the same datastore.
                                long expectedVmdkSize = calcExpectedVmdkSize(ds.getCapacity(), ds.getFreeSpace()) - (_persistenceService.getServerConfig().getSvmSizeInGbToReserve() * GB_VAL);
                                // 96636764160 bytes is 90 GiB (90 × 1073741824). A datastore below
                                // that is kept as a fallback and the search moves on; when several
                                // fall short, the last one checked is kept.
                                if (expectedVmdkSize < 96636764160L) {
                                    dsNameWithSpareCapacityProblem = dsName;
                                    continue;
                                }

                                log(LogLevel.INFO, "Found datastore " + dsName + " for host " + host.getName());
                                hostNameToDsMap.put(host.getName(), dsName);
                                continue hostLoop;
                            }
                        }
                    }

                    // A datastore with no VMDK task for this host is accepted at once, without the
                    // 90 GiB check.
                    if (!foundTask) {
                        log(LogLevel.INFO, "Found datastore " + dsName + " for host " + host.getName());
                        hostNameToDsMap.put(host.getName(), dsName);
                        continue hostLoop;
                    }
                }
            } else {
                log(LogLevel.ERROR, "Could not find datastore with enough free space to create SVM for host " + host.getName());
                problematicHosts.add(host.getName());
            }

            // In case where there isn't a Datastore that "Expected Size >= 90G", use one below 90G that has enough space for SVM.
            if (dsNameWithSpareCapacityProblem != null) {
                log(LogLevel.INFO, "Found datastore " + dsNameWithSpareCapacityProblem + " for host " + host.getName());
                hostNameToDsMap.put(host.getName(), dsNameWithSpareCapacityProblem);
            }
        }

        // Thrown only after every host is scanned, so the error lists all hosts lacking space, not
        // just the first.
        if (!problematicHosts.isEmpty()) {
            log(LogLevel.ERROR, "Cannot start deployment process since there is not enough space to store all the SVMs");
            throw new PluginServiceException(ErrorCode.CANNOT_RETRIEVE_DS_TO_STORE_SVM, problematicHosts);
        }

        return hostNameToDsMap;
    }

    /**
     * Returns the first datastore with this exact name, or null when none matches.
     */
    private DataStore getDatastoreDetails(List<DataStore> datastores, String dsName) {
        DataStore retVal = null;
        for (DataStore ds : datastores) {
            if (ds.getName().equals(dsName)) {
                return ds;
            }
        }
        return retVal;
    }

    @Override
    public List<String> getAvailableDatastores(long neededSizeInBytes, List<DataStore> hostDatastores) {
        log.info("getAvailableDatastores(:neededSizeInBytes = [" + neededSizeInBytes + "], hostDatastores = [" + hostDatastores + "]" + ")");

        List<String> retList = new ArrayList<>();
        List<String> vmfsDatastores = new ArrayList<>();
        List<String> nfsDatastores = new ArrayList<>();

        for (DataStore ds : hostDatastores) {
            // Only writable datastores with a known type and strictly more free space than needed
            // qualify. An NFS match has its free space reduced in place on the host's own
            // DataStore object, so later checks in the same run see that space as taken. A non-NFS
            // match ends the scan, so datastores after the first qualifying VMFS one are never
            // considered.
            if (!ds.isReadOnly() && ds.getFreeSpace() > neededSizeInBytes && null != ds.getType()) {
                if (!ds.getType().toUpperCase().equals(NFS)) {
                    vmfsDatastores.add(ds.getName());
                    //break loop and return
                    break;
                } else {
                    nfsDatastores.add(ds.getName());
                    //reduce datastore size for further calculations
                    ds.setFreeSpace(ds.getFreeSpace() - neededSizeInBytes);
                }
            }
        }

        // Non-NFS names come first, so callers taking index 0 get the VMFS datastore ahead of any
        // NFS datastores seen before it.
        retList.addAll(vmfsDatastores);
        retList.addAll(nfsDatastores);

        log(LogLevel.INFO, String.format("Detected available datastores: %s", retList));
        return retList;
    }

    private List<ESX> getHostsDataFromVcenter(VMwareClient client, List<String> hostNames) throws PluginServiceException {
        try {
            log.info("getHostsDataFromVcenter(:client = [" + client + "], hostNames = [" + hostNames + "]" + ")");
            int paralellizmLimit = _persistenceService.getParallelismLimit();
            // Worker count is the smaller of the host count and the parallelism limit, so 3 hosts
            // with a limit of 10 use 3 workers.
            List<ESX> hosts = _vmwareService.getHostsData(client, hostNames, hostNames.size() < paralellizmLimit ? hostNames.size() : paralellizmLimit, true, true);
            log(LogLevel.INFO, "Received hosts data from the vCenter: " + hosts);
            return hosts;
        } catch (RemoteException e) {
            log(LogLevel.ERROR, "Could not retrieve hosts data from the vCenter", e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
        }
    }

    /**
     * Returns the next free suffix for "-ScaleIO_DS-" names. With "a-ScaleIO_DS-3" and
     * "b-ScaleIO_DS-7" it returns 8, and it returns 1 when no name matches. A non-numeric suffix
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int getLastDsNameIdx(Map<String, ESX> hosts) {
        int retVal = 1;
        for (ESX esx : hosts.values()) {
            List<DataStore> datastores = esx.getDatastores();
            for (DataStore ds : datastores) {
                String dsName = ds.getName();
                int dsPrefixIdx = dsName.indexOf("-ScaleIO_DS-");
                if (dsPrefixIdx > -1) {
                    String idxString = dsName.substring(dsPrefixIdx + "-ScaleIO_DS-".length(), dsName.length());
                    int currentIdx = Integer.parseInt(idxString);
                    if (currentIdx >= retVal) {
                        retVal = currentIdx + 1;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Runnable that deploys the cluster and then starts the non-cluster and ESX SDC installers.
     *
     * This is an inner class, so it uses the outer instance's MDM, persistence, command and SSH
     * services.
     *
     * Runs the deployment steps. Each step reads its tasks from the persistence service, skips
     * tasks already SUCCEEDED so a rerun resumes where it stopped, and stores the resulting
     * statuses.
     *
     * Runs a deployment and shares the template pool, its lock and the general config with the
     * deployer classes nested inside it.
     *
     * Runs the install wizard steps on a separate thread, using the given general config, executor
     * and vSphere service.
     *
     * Runs deployment steps against the cluster named by generalConfig's cluster id. Each step
     * checks canContinueDeployment first and reports its outcome as an ErrorCode instead of
     * throwing.
     *
     * Runnable install job. The deployment task list it works on is read and updated through
     * deviceTasksMngr.
     */
    public class Installer implements Runnable {
        private GeneralConfig generalConfig;
        private ExecutorService vmsDeploymentExecutor;
        private ExecutorService serverPoolExecutor;
        private ExecutorService sdcPoolExecutor;
        private ExecutorService sdsPoolExecutor;
        private ExecutorService clusterPoolExecutor;
        private Object templateListLock = new Object();
        private List<String> availableTemplateIds;
        /**
         * Guards availableVmdks; take this lock for every read or write of the list.
         */
        private Object availableVmdksLock = new Object();
        private List<String> availableVmdks = new ArrayList<>();
        /** The pluginVmwareService. */
        private PluginVmwareService pluginVmwareService;

        private DeviceTasksMngr deviceTasksMngr;

        /**
         * When the vCenter is not in the user's session, or the connection fails, deviceTasksMngr
         * and pluginVmwareService stay null and no executors are created, even though run() relies
         * on them.
         */
        public Installer(GeneralConfig generalConfig, boolean isDeploymentProcess, String vCenterUsername, String vCenterPassword, DeviceTasksMngr deviceTaskMngrParam) {
            log.info("Installer(:generalConfig = [" + generalConfig + "], isDeploymentProcess = " +
                    "[" + isDeploymentProcess + "], vCenterUsername = [" + vCenterUsername + "], vCenterPassword =" +
                    " [****], deviceTaskMngrParam = [" + deviceTaskMngrParam + "]" + ")");
            this.generalConfig = generalConfig;
            String vCenterName = generalConfig.getvCenterName();
            UserSession session = _userSessionService.getUserSession();
            ServerInfo[] serversInfo = session.serversInfo;
            String url = null;
            log.info("vCenterName=" + vCenterName);
            for (ServerInfo serverInfo : serversInfo) {

                // vCenter names are matched case-insensitively against the session's servers, and
                // the first match wins.
                if (vCenterName.equalsIgnoreCase(serverInfo.name)) {
                    url = serverInfo.serviceUrl;
                    log.info("found url " + url);
                    break;
                }
            }
            if (url == null) {
                log(LogLevel.ERROR, "Cannot retrieve userSession for vCenter " + vCenterName);
                deviceTasksMngr = null;
                pluginVmwareService = null;
                return;
            }
            try {
                ServerConfig serverConfig = _persistenceService.getServerConfig();
                pluginVmwareService = new PluginVmwareService(_vmwareService, url, vCenterUsername, vCenterPassword, serverConfig.getParalellismLimit().intValue(), serverConfig.getVmwareTimeoutInMinutes());

            } catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Cannot connect to the vCenter", e);
                return;
            }

            // A non-deployment run reuses the caller's task manager and loads the current VMDK
            // list. A deployment gets a fresh manager.
            if (!isDeploymentProcess) {
                deviceTasksMngr = deviceTaskMngrParam;
                availableVmdks = getAvailableVmdkFiles();
            } else {
                deviceTasksMngr = new InstallDeviceTaskMngrImpl(_persistenceService);
            }

            if (isDeploymentProcess) {
                synchronized (templateListLock) {
                    availableTemplateIds = new ArrayList<>();
                    availableTemplateIds.addAll(generalConfig.getTemplateIds());
                }
                // One deployment thread per template, and at least one when the list is null or
                // empty.
                int threadsNum = 1;
                if (generalConfig.getTemplateIds() != null && !generalConfig.getTemplateIds().isEmpty()) {
                    threadsNum = generalConfig.getTemplateIds().size();
                }
                vmsDeploymentExecutor = Executors.newFixedThreadPool(threadsNum);
            }

            //create new thread pools only in case it is deployment
            if (isDeploymentProcess) {
                // Only a deployment creates the worker pools; otherwise they stay null.
                createThreadPools();
            }
        }

        private void createThreadPools() {
            try {
                int hostsNum = _persistenceService.getDeploymentConfig().getVmDeploymentTasks().size();
                int sdcNum = _persistenceService.getDeploymentConfig().getInstallVibTasks().size() + _persistenceService.getDeploymentConfig().getSdcInstallTasks().size();
                int sdsNum = _persistenceService.getDeploymentConfig().getSdsInstallTasks().size();

                // total counts SVM, SDC and SDS tasks, so the three shares add up to roughly the
                // parallelism limit. Rounding up can exceed it by a few threads.
                int total = hostsNum + sdcNum + sdsNum;
                int maxThreadNum = _persistenceService.getParallelismLimit();
                serverPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(hostsNum, maxThreadNum, total, "SVMs"));
                sdcPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(sdcNum, maxThreadNum, total, "SDCs"));
                sdsPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(sdsNum, maxThreadNum, total, "SDSs"));
                clusterPoolExecutor = Executors.newFixedThreadPool(3);
            } catch (PluginServiceException e) {
                log.error("Failed to read from deployment config. Create thread pools with default size 1", e);
                serverPoolExecutor = Executors.newFixedThreadPool(1);
                sdcPoolExecutor = Executors.newFixedThreadPool(1);
                sdsPoolExecutor = Executors.newFixedThreadPool(1);
                clusterPoolExecutor = Executors.newFixedThreadPool(3);
            }
        }

        /**
         * Gives each pool a share of maxThreadNum in proportion to its task count, rounded up and
         * capped at the task count. For example, 4 tasks out of 20 with a limit of 10 give
         * ceil(2.0) = 2. Zero tasks still yield 1 because Executors.newFixedThreadPool rejects a
         * size below 1.
         */
        private int calcPoolSize(int tasksNum, int maxThreadNum, int total, String nameForLog) {
            if (tasksNum == 0) {
                log.debug(String.format("Creating new thread pool for %s with size = 1", nameForLog));
                return 1;
            }
            int res = (int) Math.min(Math.ceil((double) tasksNum * maxThreadNum / total), tasksNum);
            log.debug(String.format("Creating new thread pool for %s with size = %s", nameForLog, res));
            return res;
        }

        @Override
        public void run() {
            boolean succeeded = deployScaleIOCluster();

            // The VMDK list is refreshed before success is checked, so it reflects the cluster
            // state even after a failed deployment. The swap is done under availableVmdksLock.
            List<String> availableVmdkFiles = getAvailableVmdkFiles();
            synchronized (availableVmdksLock) {
                availableVmdks = availableVmdkFiles;
            }

            if (!succeeded) {
                log.warn("deploying scaleio cluster failed. stopping deployment.");
                return;
            }

            DeploymentConfig cfg;
            try {
                cfg = _persistenceService.getDeploymentConfig();
            } catch (PluginServiceException e) {
                log.error("Failed to read Non-cluster deployment tasks from the deployment.cfg", e);
                return;
            }
            List<VmDeploymentTask> deployTasks = cfg.getNonClusterDeploymentTasks();

            for (VmDeploymentTask task : deployTasks) {
                log.info("Starting non cluster installer for ip " + task.getMgmtIp());

                // Non-cluster installers run on the SVM pool, and only after the cluster
                // deployment has succeeded.
                serverPoolExecutor.execute(new NonClusterInstaller(task));
            }

            // SDC installation on ESX starts only when install-VIB tasks exist, and it runs on the
            // SDC pool.
            if (cfg.getInstallVibTasks() != null && !cfg.getInstallVibTasks().isEmpty()) {
                log.info("creating esx sdc installer");
                EsxSdcInstaller esxSdcInstaller = new EsxSdcInstaller(pluginVmwareService, _mdmService, _persistenceService, esxSshService, _mdmCmdService, sdcPoolExecutor);
                esxSdcInstaller.startProcess();
            }
        }


        /**
         * Ensures SCSI controllers exist on buses 0 to 3 and returns true when any were added,
         * meaning the VM needs a reboot. Errors are logged, not thrown. After a failed add, the
         * result still reports whether earlier adds succeeded.
         */
        private boolean createControllersIfMissing(String vmMorId, VmDeploymentTask task) {
            boolean retrievedControllers = false;
            boolean needToReboot = false;
            try {
                log(task, LogLevel.INFO, "Retreiving SCSI controllers on vm " + vmMorId);
                Map<Integer, List<Integer>> scsiControllersFreeUnits
                        = pluginVmwareService.getScsiControllersFreeUnits(vmMorId);
                retrievedControllers = true;
                log(task, LogLevel.INFO, "Retreived SCSI controllers on vm " + vmMorId + " : " + scsiControllersFreeUnits);

                // make sure SCSI controllers exist on bus numbers 0-3
                Set<Integer> controllersToCreate = new HashSet<>();
                controllersToCreate.add(0);
                controllersToCreate.add(1);
                controllersToCreate.add(2);
                controllersToCreate.add(3);
                // Buses already present in the free-unit map are dropped, so only missing
                // controllers are added.
                controllersToCreate.removeAll(scsiControllersFreeUnits.keySet());
                for (Integer busNum : controllersToCreate) {
                    log(task, LogLevel.INFO, "Adding SCSI controller on vm " + vmMorId + ", bus " + busNum);
                    pluginVmwareService.addScsiController(vmMorId, busNum);
                    log(task, LogLevel.INFO, "Added SCSI controller on vm " + vmMorId + ", bus " + busNum);
                    needToReboot = true;
                }
            } catch (PluginServiceException e) {
                log(task, LogLevel.ERROR, retrievedControllers ? "Failed to add SCSI controllers" : "Failed to retrieve SCSI controllers", e);
            }
            return needToReboot;
        }

        /**
         * The steps are chained: iSCSI installs only after the SDC install succeeds, and mapping
         * runs only after both succeed. The mapping result is not checked.
         */
        private class SDCDeployer implements Runnable {

            private VmDeploymentTask sdcVmDeploymentTask;

            public SDCDeployer(VmDeploymentTask sdcDeployTask) {
                this.sdcVmDeploymentTask = sdcDeployTask;
            }

            @Override
            public void run() {
                // iSCSI install runs only after the SDC install succeeds, and iSCSI mapping only
                // after both succeed.
                boolean isSucceeded = false;
                isSucceeded = runSdcInstaller(sdcVmDeploymentTask);
                if (isSucceeded){
                    isSucceeded = runIScsiInstaller(sdcVmDeploymentTask);
                }
                if(isSucceeded){
                    runIscsiMapping(sdcVmDeploymentTask);
                }
            }
        }

        /**
         * Readies one VM and then queues its role deployers. A new VM is deployed, while an
         * existing VM only gets memory added. Nothing is queued if that first step fails.
         */
        private class NonClusterInstaller implements Runnable {
            private VmDeploymentTask vmDeploymentTask;

            public NonClusterInstaller(VmDeploymentTask deployTask) {
                this.vmDeploymentTask = deployTask;
            }
            @Override
            public void run() {
                boolean isSucceeded;
                if (!vmDeploymentTask.getExistingVm()) {
                    isSucceeded = deployVm();
                } else {
                    isSucceeded = addMemoryToVm();
                }

                // continue only if no errors
                if (isSucceeded) {
                    // Roles are checked independently, so a VM with both SDS and SDC roles is
                    // queued on both executors and the two run concurrently.
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.SDS)) {
                        sdsPoolExecutor.execute(new SDSDeployer(this.vmDeploymentTask));
                    }
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.SDC)) {
                        sdcPoolExecutor.execute(new SDCDeployer(this.vmDeploymentTask));
                    }
                    if (vmDeploymentTask.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                        // the installation manager deployment runs in its own thread
                        Thread imDeployer = new Thread(new InstallationManagerDeployer(this.vmDeploymentTask));
                        // This thread is not joined, so run() returns without waiting for the
                        // installation manager deployment.
                        imDeployer.start();
                    }
                }
            }

            private boolean deployVm() {
                InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.INFO, "deploying vm");
                boolean isSucceeded = runAndUpdateTask(new VMDeployer(this.vmDeploymentTask), this.vmDeploymentTask, false);
                if (isSucceeded == false) {
                    InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.ERROR, "failed to deploy vm");
                    return isSucceeded;
                }
                // A failure to persist the status is only logged. The VM is deployed, so the
                // method still reports success.
                try {
                    _persistenceService.updateTaskStatus(this.vmDeploymentTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.ERROR, "failed to update task status");
                }
                return isSucceeded;
            }

            /**
             * A null task means no memory change is configured, and that counts as success.
             * STARTED is persisted before the hot add, so an interrupted run leaves the task in
             * STARTED rather than PENDING.
             */
            private boolean addMemoryToVm() {
                InstallWizardServiceImpl.log(this.vmDeploymentTask, LogLevel.INFO, "addMemoryToVm()");
                HotAddMemoryTask task;
                try {
                    task = _persistenceService.getHotAddMemoryTask(this.vmDeploymentTask);
                    if (task == null)
                        return true;
                } catch (PluginServiceException e) {
                    log.error("Failed to read deployment configuration", e);
                    return false;
                }
                try {
                    task.setStatus(TaskStatus.STARTED);
                    _persistenceService.updateTaskStatus(task);
                    MemoryHotAddServiceImpl.addMemoryToVm(task.getMemoryInMb(), task.getIp(), pluginVmwareService);
                    task.setStatus(TaskStatus.SUCCEEDED);
                    _persistenceService.updateTaskStatus(task);
                    return true;
                } catch (PluginServiceException e) {
                    log.error("failed to add memory to vm", e);
                    task.setStatus(TaskStatus.FAILED);
                    task.setErrorCode(e.getErrorCode());
                }
                // A failure to save the FAILED status is only logged. The method still returns
                // false.
                try {
                    _persistenceService.updateTaskStatus(task);
                } catch (PluginServiceException e1) {
                    log.error("Failed to update deployment configuration", e1);
                }
                return false;
            }
        }

        /**
         * Runs the cluster steps in a fixed order: cluster VMs, cluster installers, primary MDM,
         * secondary MDM, tie-breaker, switch to cluster mode, then system name. Each persisted
         * step whose status is already SUCCEEDED is skipped, so a rerun resumes after the last
         * completed step. A null task also skips its step.
         */
        private boolean deployScaleIOCluster() {
            boolean allSucceeded;
            InstallWizardServiceImpl.log(LogLevel.INFO, "Start deploying a new cluster");

            // RUN CLUSTER SVM TASKS
            allSucceeded = runClsuterVmsDeployment(this.clusterPoolExecutor);
            if (allSucceeded == false) {
                InstallWizardServiceImpl.log(LogLevel.INFO, "Failed to deploy all the cluster SVMs.");
                return allSucceeded;
            }


            // RUN CLUSTER INSTALLERS TASKS
            allSucceeded = runClusterInstallers(this.clusterPoolExecutor);
            if (allSucceeded == false) {
                return allSucceeded;
            }


            // ADD PRIMARY MDM TASK
            if (canContinueDeployment() == false) return false;
            AddPrimaryMdmTask addPrimaryMdmTask;
            try {
                addPrimaryMdmTask = _persistenceService.getDeploymentConfig().getAddPrimaryMdmTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log.error("Failed to retrieve deployment cfg from the persistence", e);
                return false;
            }
            // nothing to do when the primary MDM task has already succeeded
            if (addPrimaryMdmTask != null && addPrimaryMdmTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(addPrimaryMdmTask);
                try {
                    addPrimaryMdm(addPrimaryMdmTask);
                    registerSystem();
                    // The cluster id was set by registerSystem just above. A null or non-numeric
                    // id throws NumberFormatException, which the Throwable catch below records as
                    // RUNTIME_EXCEPTION.
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    // The license type is matched case-insensitively. For any other value no
                    // license call is made, so the system keeps its default.
                    boolean limitedCapacity = "limitCapacityLicense".equalsIgnoreCase(this.generalConfig.getLicenseType());
                    if (limitedCapacity) {
                        _mdmCmdService.setInitialLicenseType(mdmId, limitedCapacity);
                    }
                    setTaskSucceeded(addPrimaryMdmTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error(String.format("Failed configure primary mdm: %s",
                            addPrimaryMdmTask), e);
                    setTaskFailed(addPrimaryMdmTask, e.getErrorCode(), e.getMessage());
                    return false;
                }
                catch (Throwable e) {
                    InstallWizardServiceImpl.log.error("Runtime exception while configuring primary MDM", e);
                    setTaskFailed(addPrimaryMdmTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    return false;
                }
            }

            // ADD SECONDARY MDM TASK
            if (canContinueDeployment() == false) return false;
            AddSecondaryMdmTask addSecondaryMdmTask;
            try {
                addSecondaryMdmTask = _persistenceService.getDeploymentConfig().getAddSecondaryMdmTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read AddSecondaryMdm task from the deployment.cfg", e);
                return false;
            }
            if (addSecondaryMdmTask != null) {
                if (addSecondaryMdmTask.getStatus() != TaskStatus.SUCCEEDED) {
                    setTaskStarted(addSecondaryMdmTask);
                    try {
                        Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                        List<String> ipList = new ArrayList<>();
                        ipList.add(addSecondaryMdmTask.getIp());
                        // The second data IP is optional and is passed only when present.
                        if (addSecondaryMdmTask.getIp2() != null) {
                            ipList.add(addSecondaryMdmTask.getIp2());
                        }
                        _mdmCmdService.addSecondaryMdm(mdmId, ipList);
                        // update mgmt ips list for the system
                        DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                        Long systemId = Long.parseLong(cfg.getGeneralConfig().getClusterId());
                        MdmCluster system = _mdmService.getMdmClusterById(systemId);
                        List<String> newMgmtIpList = new ArrayList<>();
                        // Copies the system's current management IPs and appends the secondary's
                        // IP only if it is absent, so a rerun adds no duplicate. For example, [A]
                        // with B gives [A, B], and [A, B] with B stays [A, B].
                        newMgmtIpList.addAll(system.getMdmManagementIps());
                        if (!newMgmtIpList.contains(addSecondaryMdmTask.getMgmtIp()))
                            newMgmtIpList.add(addSecondaryMdmTask.getMgmtIp());
                        InstallWizardServiceImpl.log(LogLevel.INFO, "Start modifying mgmt ips for the system");
                        _mdmCmdService.modifyMgmtIps(systemId, newMgmtIpList);
                        InstallWizardServiceImpl.log(LogLevel.INFO, "Successfully modofied mgmt ips for the system");
                        setTaskSucceeded(addSecondaryMdmTask);
                    } catch (PluginServiceException e) {
                        InstallWizardServiceImpl.log(LogLevel.ERROR, "ADD SECONDARY MDM FAILURE", e);
                        setTaskFailed(addSecondaryMdmTask, e.getErrorCode(), e.getMessage());
                        allSucceeded = false;
                    } catch (Throwable e) {
                        InstallWizardServiceImpl.log.error("Runtime exception while configuring secondary MDM", e);
                        setTaskFailed(addSecondaryMdmTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                        allSucceeded = false;
                    }
                }
                // This check sits inside the null check, so a missing secondary task goes straight
                // on to the tie-breaker step.
                if (allSucceeded == false) return allSucceeded;
            }

            // ADD TB TASK
            if (canContinueDeployment() == false) return false;
            AddTBTask addTbTask;
            try {
                addTbTask = _persistenceService.getDeploymentConfig().getAddTBTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read AddTb task from the deployment.cfg", e);
                return false;
            }
            if (addTbTask != null && addTbTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(addTbTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    List<String> ipList = new ArrayList<>();
                    ipList.add(addTbTask.getIp());
                    if (addTbTask.getIp2() != null) {
                        ipList.add(addTbTask.getIp2());
                    }
                    _mdmCmdService.addTieBreaker(mdmId, ipList);
                    setTaskSucceeded(addTbTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error("failed to add tiebreaker", e);
                    setTaskFailed(addTbTask, e.getErrorCode(), e.getMessage());
                    allSucceeded = false;
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Runtime exception while configuring TB", e);
                    setTaskFailed(addTbTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    allSucceeded = false;
                }

                if (allSucceeded == false) return allSucceeded;
            }


            // SWITCH TO CLUSTER MODE TASK
            if (canContinueDeployment() == false) return false;
            SwitchToClusterModeTask switchTask;
            try {
                switchTask = _persistenceService.getDeploymentConfig().getSwitchToClusterModeTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read SwitchToClusterMode task from the deployment.cfg", e);
                return false;
            }
            if (switchTask != null && switchTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(switchTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    _mdmCmdService.switchToClusterMode(mdmId);
                    setTaskSucceeded(switchTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log.error("failed to switch to cluster mode", e);
                    setTaskFailed(switchTask, e.getErrorCode(), e.getMessage());
                    allSucceeded = false;
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log.error("Received runtime exception while performing switch to cluster mode", e);
                    setTaskFailed(switchTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    allSucceeded = false;
                }
                if (allSucceeded == false) return allSucceeded;
            }

            // SET SYSTEM NAME TASK
            if (canContinueDeployment() == false) return false;
            SetSystemNameTask setNameTask;
            try {
                setNameTask = _persistenceService.getDeploymentConfig().getSetSystemNameTask();
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to read SetSystemName task from the deployment.cfg", e);
                return false;
            }
            // A failure here is recorded on the task, but it neither stops the steps below nor
            // changes the returned value.
            if (setNameTask != null && setNameTask.getStatus() != TaskStatus.SUCCEEDED) {
                setTaskStarted(setNameTask);
                try {
                    Long mdmId = Long.parseLong(this.generalConfig.getClusterId());
                    _mdmCmdService.setSystemName(mdmId, setNameTask.getName());
                    setTaskSucceeded(setNameTask);
                } catch (PluginServiceException e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Failed to SetSystemName", e);
                    setTaskFailed(setNameTask, e.getErrorCode(), e.getMessage());
                } catch (Throwable e) {
                    InstallWizardServiceImpl.log(LogLevel.ERROR, "Received runtime exception while performing set system name", e);
                    setTaskFailed(setNameTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                }
            }

            // These steps run whenever the MDM steps above did not return early, even if setting
            // the system name failed.
            setInstallIdsOnClusterLIAs();
            configureCallHome("root", this.generalConfig.getDecryptedOsPassword());
            configureSyslog();
            createProtectionDomains();
            createFaultSets();
            createStoragePools();
            removeDefaultStoragePools();

            return allSucceeded;
        }

        private class InstallationManagerDeployer implements Runnable {
            private VmDeploymentTask imVmDeploymentTask;
            private InstallationManagerDeployer(VmDeploymentTask imVmDeploymentTask) {
                this.imVmDeploymentTask = imVmDeploymentTask;
            }
            @Override
            public void run() {
                runImInstaller(this.imVmDeploymentTask);
            }
        }

        /**
         * Registers the new system through the primary MDM's first management IP, then stores the
         * returned id in the persisted config and in generalConfig. Every later step parses that
         * id with Long.parseLong, so this must run before them. An empty management IP list throws
         * here, and the caller records that as RUNTIME_EXCEPTION.
         */
        private void registerSystem() throws PluginServiceException {
            InstallWizardServiceImpl.log.info("registerSystem()");
            DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
            Long clusterId = InstallWizardServiceImpl.this.registerSioSystem(
                    new MdmClusterInfo(
                            cfg.getAddPrimaryMdmTask().getMgmtIps().get(0),
                            "admin",
                            cfg.getAddPrimaryMdmTask().getDecryptedPassword(),
                            cfg.getGeneralConfig().getImIp()),
                    true, null);

            _persistenceService.addClusterIdToDeploymentCfg(clusterId);
            this.generalConfig.setClusterId(clusterId.toString());
        }

        private void addPrimaryMdm(AddPrimaryMdmTask addPrimaryMdmTask) throws PluginServiceException {
            InstallWizardServiceImpl.log.info("addPrimaryMdm()");
            List<String> dataIps = addPrimaryMdmTask.getIpsForAdd();
            // The SVM password is looked up by the primary MDM's first management IP, the same IP
            // used for registration.
            _sshService.addPrimaryMdm(addPrimaryMdmTask.getDecryptedPassword(), addPrimaryMdmTask.getMgmtIps(), "root", _persistenceService.getDecryptedSvmPassword(addPrimaryMdmTask.getMgmtIps().get(0)), dataIps);
        }

        /**
         * Errors for a single IP are handled inside setInstallIdOnLIA, so one failing LIA does not
         * stop the remaining IPs. Only a failure to read the config skips them all.
         */
        private void setInstallIdsOnClusterLIAs() {
            InstallWizardServiceImpl.log.info("setInstallIdsOnClusterLIAs()");
            try {
                DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                List<String> ipsToSetInstallId = cfg.getIpsToSetInstallIdOnClusterLIAs();
                for (String ip : ipsToSetInstallId) {
                    setInstallIdOnLIA(ip, cfg);
                }
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Could not set install id on cluster LIAs", e);
            }
        }

        private void setInstallIdOnLIA(String ip, DeploymentConfig cfg) {
            InstallWizardServiceImpl.log.info("setInstallIdOnLIA(:ip = [" + ip + "]");
            try {
                // Without a system id no install id can be fetched, so this LIA is skipped with a
                // warning instead of failing.
                if (cfg.getGeneralConfig().getClusterId() == null) {
                    InstallWizardServiceImpl.log.warn(String.format("Cannot set install id on LIA for %s - system id in deployment cfg is null!", ip));
                    return;
                }
                // The install id is fetched again from the system for every LIA.
                Long installId = _mdmService.getMdmClusterById(Long.parseLong(cfg.getGeneralConfig().getClusterId())).getInstallId();
                _sshService.setInstallIdOnLia(ip, "root", cfg.getGeneralConfig().getDecryptedOsPassword(), installId);
            } catch (PluginServiceException e) {
                InstallWizardServiceImpl.log(LogLevel.ERROR, "Could not set install id on cluster LIAs", e);
            }
        }

        /**
         * Configures call home on the cluster. The steps are: find the MDM cluster, add the MDM
         * user (or verify an existing one), configure it over SSH, then tag the management VMs.
         * Each step runs only if the earlier ones succeeded.
         */
        private boolean configureCallHome(String osUser, String osPassword)
        {
            // The OS password is masked so it never reaches the log.
            InstallWizardServiceImpl.log.info("configureCallHome(" +
                    ":osUser = [" + osUser + "]" +
                    ", osPassword = [" + "****" + "]" +
                    ")");


            // This returns true when there is no call home task or it already SUCCEEDED, so a
            // rerun skips it.
            boolean retVal = true;

            if (!canContinueDeployment())
            {
                return false;
            }
            CallHomeConfigurationTask callHomeTask;
            try
            {
                callHomeTask = _persistenceService.getDeploymentConfig().getCallHomeConfigTask();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to get configureCallHome task", e);
                return false;
            }

            // The task should exists and status is not SUCCEDDED.
            if (callHomeTask != null && callHomeTask.getStatus() != SUCCEEDED)
            {
                log(LogLevel.INFO, "Start configuring call home");
                setTaskStarted(callHomeTask);
                try
                {
                    // The cluster id must be a decimal long. Anything else throws and fails the
                    // task through the Throwable handler.
                    Long systemId = Long.parseLong(generalConfig.getClusterId());

                    // Assume success; any failing step below overrides the status
                    callHomeTask.setStatus(SUCCEEDED);
                    // Check that new user can be added (or already exists)
                    MdmCluster cluster = null;
                    try
                    {
                        cluster = _mdmService.getMdmClusterById(systemId);
                    }
                    catch (PluginServiceException e)
                    {
                        // The cluster id is logged in hexadecimal, for example 255 is logged as
                        // "ff".
                        log.error(format("Failed to get Mdm cluster by Id %s", Long.toHexString(systemId)), e);
                        callHomeTask.setStatus(FAILED);
                        callHomeTask.setErrorCode(e.getErrorCode());
                        retVal = false;
                    }

                    // The retVal guards keep cluster non-null wherever it is dereferenced below.
                    if (retVal)
                    {
                        log(LogLevel.INFO, "Start adding new user to ScaleIO system");
                        try
                        {
                            _mdmCmdService.addUser(systemId, callHomeTask.getMdmUsername(),
                                    callHomeTask.getMdmDecryptedPassword());
                            log(LogLevel.INFO, "Successfully added a new user to ScaleIO system");
                        }
                        catch (PluginServiceException e)
                        {
                            // An existing user is accepted only if the supplied password logs in
                            // to the MDM management IPs. Any other add failure fails the task with
                            // that error code.
                            if (e.getErrorCode() != USER_ALREADY_EXIST)
                            {
                                callHomeTask.setStatus(FAILED);
                                callHomeTask.setErrorCode(e.getErrorCode());
                                retVal = false;
                            }
                            else
                            {
                                if (!_mdmCmdService
                                        .testMdmUser(cluster.getMdmManagementIps(), callHomeTask.getMdmUsername(),
                                                callHomeTask.getMdmDecryptedPassword()))
                                {
                                    log.error(
                                            format("Call home username %s for existing user does not suits provided password",
                                                    callHomeTask.getMdmUsername()));
                                    callHomeTask.setStatus(FAILED);
                                    callHomeTask.setErrorCode(MDM_USER_ALREADY_DEFINED_WITH_ANOTHER_PASSWORD);
                                    retVal = false;
                                }
                            }
                        }
                    }

                    if (retVal)
                    {
                        try
                        {
                            _sshService
                                    .configureCallHome(callHomeTask, cluster.getMdmManagementIps(), osUser, osPassword);
                            // VM annotations are tagged only after the SSH configuration returns
                            // without an exception.
                            setCallHomeConfiguredAnnotations(cluster.getMdmManagementIps());
                        }
                        catch (PluginServiceException e)
                        {
                            if (callHomeTask.getStatus() == FAILED)
                            {
                                retVal = false;
                            }
                            callHomeTask.setStatus(FAILED);
                            callHomeTask.setErrorCode(e.getErrorCode());
                            retVal = false;
                        }
                    }
                    // The status is stored whatever the outcome. A storage failure is only logged
                    // and does not change the returned result.
                    try
                    {
                        _persistenceService.updateTaskStatus(callHomeTask);
                    }
                    catch (PluginServiceException e)
                    {
                        log(LogLevel.ERROR,
                                String.format("Failed to store status for Configure Call Home task: %s",
                                        callHomeTask.getStatus()));
                    }
                }
                catch (Throwable e)
                {
                    setTaskFailed(callHomeTask, RUNTIME_EXCEPTION, e.getMessage());
                    retVal = false;
                }
            }
            return retVal;
        }

        private void setCallHomeConfiguredAnnotations(List<String> mgmtIps)
        {
            for (String ip : mgmtIps)
            {
                updateSvmAnnotation(ip, "CONFIG_CALL_HOME");
            }
        }

        private void updateSvmAnnotation(String vmIp, String annotationToAdd)
        {

            // The map is keyed by VM IP. Every thread that edits the same VM's annotation must
            // lock the same object, or concurrent read-modify-write updates can overwrite each
            // other's tags.
            Object locker = annotationLocks.get(vmIp);
            if (locker == null)
            {
                // if we have no shared locker then at least protect with local unique one
                log.warn(format("We have no shared locker for annotation changes on VM %s", vmIp));
                // A fresh object only serializes this one call. It gives no exclusion against
                // other threads updating the same IP.
                locker = new Object();
            }
            // The annotation read and the later write happen under one lock, so a tag added by
            // another thread between them is not lost.
            synchronized (locker)
            { // assuming that all threads using same ip => same locker

                log.debug(format("Adding annotation for VM %s for role %s", vmIp, annotationToAdd));

                VM vm = null;
                try
                {
                    vm = pluginVmwareService.getVirtualMachineInfo(vmIp);
                }
                catch (PluginServiceException e)
                {
                    log.error(format("Annotation %s for vm %s won't be updated", annotationToAdd,
                            vmIp));
                }

                // A failed lookup leaves vm null, and the update is skipped without raising an
                // error.
                if (vm != null && vm.getId() != null)
                {
                    // prepare annotation to update
                    String newAnnotation = "";
                    String existingAnnotation = vm.getAnnotation();
                    if (existingAnnotation != null)
                    {
                        if (existingAnnotation.contains("ScaleIO VM:"))
                        {
                            newAnnotation = existingAnnotation;
                            // If the tag is already present, the annotation is written back
                            // unchanged, so repeating the call is harmless.
                            if (!existingAnnotation.contains(annotationToAdd))
                            {
                                if (!existingAnnotation.equals("ScaleIO VM:"))
                                {
                                    //has more than prefix - new tags are already exists
                                    newAnnotation = newAnnotation + ",";
                                }
                                newAnnotation = newAnnotation + annotationToAdd;
                            }
                        }
                        else
                        {
                            // must prepend prefix
                            newAnnotation = "ScaleIO VM:";
                            newAnnotation = newAnnotation + annotationToAdd;
                        }
                    }

                    log.debug(format("Adding annotation for VM %s. Old annotation: %s  new annotation: %s", vmIp,
                            existingAnnotation, newAnnotation));
                    // setting it
                    try
                    {
                        pluginVmwareService.setVmAnnotation(vm.getId(), newAnnotation);
                    }
                    catch (PluginServiceException e)
                    {
                        log.error(format("Annotation %s for vm %s won't be updated", annotationToAdd,
                                vmIp));
                    }
                }
            }
        }

        /**
         * Statuses are always set in memory, but stored only when savePersistent is true. A
         * storage failure is logged and not propagated.
         */
        private void setTasksStatus(List<? extends DeployTask> tasks, TaskStatus taskStatus, boolean savePersistent)
        {
            for (DeployTask task : tasks)
            {
                task.setStatus(taskStatus);
            }
            if (savePersistent)
            {
                try
                {
                    _persistenceService.updateTasksStatus(tasks);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update tasks status", e);
                }
            }
        }

        private void setTaskStatus(DeployTask task, TaskStatus taskStatus, boolean savePersistent)
        {
            task.setStatus(taskStatus);
            if (savePersistent)
            {
                try
                {
                    _persistenceService.updateTaskStatus(task);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update task status", e);
                }
            }
        }

        private void setTaskSucceeded(DeployTask task)
        {
            setTaskStatus(task, SUCCEEDED, true);
        }

        /**
         * The error code and details are set before the status, so the stored FAILED record
         * carries them.
         */
        private void setTaskFailed(DeployTask task, ErrorCode errorCode, String errorDetails)
        {
            task.setErrorCode(errorCode);
            task.setErrorDetails(errorDetails);
            setTaskStatus(task, FAILED, true);
        }

        private void setTasksStarted(List<? extends DeployTask> tasks, boolean savePersistent)
        {
            setTasksStatus(tasks, STARTED, savePersistent);
        }

        private void setTaskStarted(DeployTask task)
        {
            setTaskStatus(task, STARTED, true);
        }

        /**
         * Returns true when there is no syslog task or it already SUCCEEDED. It returns false only
         * when the task cannot be read or configuration fails.
         */
        private boolean configureSyslog()
        {
            log(LogLevel.INFO, "Start configuring syslog");
            if (!canContinueDeployment())
            {
                return false;
            }

            boolean retVal = true;
            SyslogConfigurationTask task;
            try
            {
                task = _persistenceService.getDeploymentConfig().getSyslogConfigurationTask();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to get configureSyslog task", e);
                return false;
            }

            // The task should exists and status is not SUCCEDDED.
            if (task != null && task.getStatus() != SUCCEEDED)
            {
                setTaskStarted(task);
                try
                {
                    Long systemId = Long.parseLong(generalConfig.getClusterId());
                    _mdmCmdService.startRemoteSyslog(systemId, task.getSyslogServer(),
                            task.getSyslogPort(), task.getSyslogFacility());
                    log(LogLevel.INFO, "Successfully configured syslog");
                    setTaskSucceeded(task);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to configure syslog", e);
                    setTaskFailed(task, e.getErrorCode(), e.getMessage());
                    retVal = false;
                }
                catch (Throwable e)
                {
                    log(LogLevel.ERROR, "Received runtime exception when configuring syslog", e);
                    setTaskFailed(task, RUNTIME_EXCEPTION, e.getMessage());
                    retVal = false;
                }
            }
            return retVal;
        }

        /**
         * Each pending fault set is tried once, and its outcome is recorded on its own task. The
         * result reports only whether the statuses were stored, not whether every fault set was
         * created, so callers must check task statuses.
         */
        private boolean createFaultSets()
        {
            List<CreateFSTask> createFsTasks;
            try
            {
                createFsTasks = _persistenceService.getDeploymentConfig().getCreateFsTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateFaultSet tasks from the deployment.cfg", e);
                return false;
            }

            // Tasks go straight to SUCCEEDED or FAILED with no STARTED status in between. A FAILED
            // task is retried on the next run.
            for (CreateFSTask task : createFsTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createFaultSet(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            try
            {
                _persistenceService.updateTasksStatus(createFsTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateFaultSet tasks status in deployment.cfg", e);
            }
            return false;
        }

        /**
         * No result is returned. Failures show only in the stored task statuses and the log.
         */
        private void createProtectionDomains()
        {
            List<CreatePDTask> createPdTasks;
            try
            {
                createPdTasks = _persistenceService.getDeploymentConfig().getCreatePDTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateProtectionDomain tasks from the deployment.cfg", e);
                return;
            }

            for (CreatePDTask task : createPdTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createProtectionDomain(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }
            try
            {
                _persistenceService.updateTasksStatus(createPdTasks);
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateProtectionDomain tasks status in deployment.cfg", e);
            }
        }

        /**
         * As with fault sets, true means only that the statuses were stored. Individual pools may
         * still be FAILED.
         */
        private boolean createStoragePools()
        {
            List<CreateSPTask> createSpTasks;
            try
            {
                createSpTasks = _persistenceService.getDeploymentConfig().getCreateSPTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read CreateStoragePool tasks from the deployment.cfg", e);
                return false;
            }

            for (CreateSPTask task : createSpTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = createStoragePool(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            // Update status in persistent storage
            try
            {
                _persistenceService.updateTasksStatus(createSpTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update CreateStoragePool tasks status in deployment.cfg", e);
            }

            return false;
        }

        /**
         * True means only that the statuses were stored. Individual removals may still be FAILED.
         */
        private boolean removeDefaultStoragePools()
        {

            List<RemoveDefaultSPTask> removeSpTasks;
            try
            {
                removeSpTasks = _persistenceService.getDeploymentConfig().getRemoveDefaultSPTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to read RemoveDefaultStoragePool tasks from the deployment.cfg", e);
                return false;
            }

            for (RemoveDefaultSPTask task : removeSpTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    ErrorCode result = removeDefaultStoragePool(task);
                    if (result == SUCCESS)
                    {
                        task.setStatus(SUCCEEDED);
                    }
                    else
                    {
                        task.setStatus(FAILED);
                        task.setErrorCode(result);
                    }
                }
            }

            try
            {
                _persistenceService.updateTasksStatus(removeSpTasks);
                return true;
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Failed to update RemoveDefaultStoragePool tasks status in deployment.cfg", e);
            }
            return false;
        }

        /**
         * VMs marked as existing are never deployed, whatever their status. If every VM already
         * exists, no deployment runs and the result is true.
         */
        private boolean runClsuterVmsDeployment(ExecutorService executor)
        {
            boolean success = true;
            List<VmDeploymentTask> clusterTasks;
            try
            {
                clusterTasks = _persistenceService.getClusterDeploymentTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Could not retrieve cluster deployment tasks", e);
                return false;
            }

            List<Callable<CommandResult>> callables = new ArrayList<>();
            for (VmDeploymentTask task : clusterTasks)
            {
                if (!task.getExistingVm())
                {
                    callables.add(new VMDeployer(task));
                }
            }
            if(!callables.isEmpty())
            {
                // The full task list is passed, not just the tasks being deployed.
                success = runAndUpdateTasks(executor, callables, clusterTasks, false);
            }
            return success;
        }

        /**
         * Only tasks not yet SUCCEEDED are run. The full list is still stored, so earlier results
         * are kept.
         */
        private boolean runClusterInstallers(ExecutorService executor)
        {
            boolean success = true;

            List<InstallPackageTask> clusterInstallTasks;
            try
            {
                clusterInstallTasks = _persistenceService.getClusterInstallTasks();
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Cannot read deployment.cfg to get ClusterInstallTasks", e);
                return false;
            }
            List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
            for (InstallPackageTask task : clusterInstallTasks)
            {
                if (task.getStatus() != SUCCEEDED)
                {
                    callables.add(new PackageInstaller(task));
                }
            }
            if(!callables.isEmpty())
            {
                success = runAndUpdateTasks(executor, callables, clusterInstallTasks, true);
                try
                {
                    _persistenceService.updateTasksStatus(clusterInstallTasks);
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to update cluster install tasks in deployment.cfg", e);
                    // Failing to store statuses fails the whole step, even when every install
                    // succeeded.
                    return false;
                }
            }
            // Call home packages are installed only after all cluster installs have succeeded.
            if (success)
            {
                List<InstallPackageTask> callHomeInstallTasks;
                try
                {
                    callHomeInstallTasks = _persistenceService.getCallHomeInstallTasks();
                }
                catch (PluginServiceException e)
                {
                    log(LogLevel.ERROR, "Failed to read CallHomeInstall tasks from the deplyoment.cfg", e);
                    return false;
                }

                callables = new ArrayList<>();
                for (InstallPackageTask task : callHomeInstallTasks)
                {
                    if (task.getStatus() != SUCCEEDED)
                    {
                        callables.add(new PackageInstaller(task));
                    }
                }
                if(!callables.isEmpty())
                {
                    // The outcome of the call home installs does not affect the result. Only a
                    // failure to store their statuses does.
                    runAndUpdateTasks(executor, callables, callHomeInstallTasks, true);
                    try
                    {
                        _persistenceService.updateTasksStatus(callHomeInstallTasks);
                    }
                    catch (PluginServiceException e)
                    {
                        log(LogLevel.ERROR, "Failed to update CallHomeInstall tasks status in deployment.cfg", e);
                        return false;
                    }
                }
            }
            return success;
        }

        /**
         * Returns true when there is no SDS install task or it already SUCCEEDED.
         */
        private boolean runSdsInstaller(VmDeploymentTask sdsVmDeploymentTask)
        {
            boolean success = true;
            log(sdsVmDeploymentTask, LogLevel.INFO, "runSdsInstaller()");
            InstallPackageTask sdsInstallTask;
            try
            {
                sdsInstallTask = _persistenceService.getSdsInstallTask(sdsVmDeploymentTask);
            }
            catch (PluginServiceException e1)
            {
                log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to read sds install task from the deployment.cfg", e1);
                return false;
            }
            if (sdsInstallTask != null && sdsInstallTask.getStatus() != SUCCEEDED)
            {
                success = runAndUpdateTask(new PackageInstaller(sdsInstallTask), sdsInstallTask, true);

                try
                {
                    _persistenceService.updateTaskStatus(sdsInstallTask);
                }
                catch (PluginServiceException e)
                {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to update task status", e);
                }

                // The cache limit is removed over SSH as root after any install attempt, whether
                // or not the install succeeded. Its failure never changes the returned result.
                try
                {
                    SdsRmCachePreConfig.removeRmCacheLimit(_sshService, sdsInstallTask.getIp(), "root",
                            generalConfig.getDecryptedOsPassword());
                }
                catch (PluginServiceException e)
                {
                    // removing the cache limit is best effort; failures are ignored
                }
            }
            return success;
        }

        private boolean runImInstaller(VmDeploymentTask imVmDeploymentTask) {
            InstallPackageTask imInstallTask = null;
            String liaToken = null;
            String imPassword = null;

            log.info("runImInstaller(imVmDeploymentTask = [" + imVmDeploymentTask + "]" + ")");

            //get the im task if exist
            try {
                // The three reads share one try. If fetching the task fails, imInstallTask stays
                // null and the method reports success with nothing installed.
                imInstallTask = _persistenceService.getIMInstallTask(imVmDeploymentTask);
                liaToken = generalConfig.getDecryptedLiaToken();
                imPassword = generalConfig.getImPassword();
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Could not retrieve IM install task for imInstallTask", e);
            }

            //write back to file IM hostname
            try {
                // The IM is registered only when a non-empty cluster id exists, and that id must
                // be numeric.
                if ((generalConfig.getClusterId() != null) && (generalConfig.getClusterId().length() > 0)) {
                    _persistenceService.registerIm(Long.valueOf(generalConfig.getClusterId()), imVmDeploymentTask.getMgmtIp());
                }
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Couldn't save IM hostname to file", e);
            }

            //if im package task exist and need to run
            if ((imInstallTask != null) && (imInstallTask.getStatus() != TaskStatus.SUCCEEDED)) {
                // Effectively-final copies so the anonymous callable below can capture them.
                final String finalLiaToken = liaToken;
                final String finalImPassword = imPassword;
                final InstallPackageTask finalImInstallTask = imInstallTask;

                // CONTINUE_TASK_IF_FAILED means a false return from this pre-install step only
                // logs a warning, and the IM package is still installed.
                PrePackageInstallCallable preImInstallCallable = new PrePackageInstallCallable(PrePackageInstallCallable.CONTINUE_TASK_IF_FAILED) {
                    @Override
                    public Boolean call() {
                        try {
                            // A missing or non-numeric cluster id throws here instead of returning
                            // false. PackageInstaller then reports RUNTIME_EXCEPTION and skips the
                            // install, whatever the continue flag says.
                            Long clusterId = Long.parseLong(generalConfig.getClusterId());

                            //Get the MDM cluster
                            MdmCluster cluster;
                            try {
                                cluster = _mdmService.getMdmClusterById(clusterId);
                            }
                            catch (PluginServiceException e) {
                                log(LogLevel.ERROR, "Failed to perform getMdmClusterById for " + clusterId, e);
                                return false;
                            }

                            String[] mdmIps = concatLists(cluster.getMdmManagementIps());

                            //Set IM config(PLY) params before install
                            _sshService.setImConfigParams(finalImInstallTask.getIp(), "root", generalConfig.getDecryptedOsPassword(), finalLiaToken, finalImPassword, mdmIps);
                        }
                        catch (PluginServiceException e) {
                            log(LogLevel.ERROR, "Failed to set Installation manager parameters", e);
                            return false;
                        }
                        return true;
                    }

                    // Skips null lists. With no non-null lists it returns an empty array.
                    private String[] concatLists(List<String>... lists) {
                        ArrayList<String> ret = new ArrayList<>();
                        for (List<String> list : lists) {
                            if (list != null) {
                                ret.addAll(list);
                            }
                        }
                        return ret.toArray(new String[0]);
                    }
                };

                // install the IM package
                boolean success = runAndUpdateTask(new PackageInstaller(imInstallTask, preImInstallCallable), imInstallTask, true);

                //save IM task result in file
                try {
                    // The status is saved whether the install succeeded or not. A failed save is
                    // only logged and does not change the returned result.
                    _persistenceService.updateTaskStatus(imInstallTask);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for IM package install task: " + imInstallTask.toString());
                }

                return success;
            }
            else {
                //no installation file found for the IM
                log(LogLevel.INFO, "There is no IM install task for " + imVmDeploymentTask.toString());
                // A missing or already-succeeded task counts as success, so the caller keeps
                // going.
                return true;
            }
        }

        private boolean runSdcInstaller(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runSdcInstaller()");

            //get the SDC task
            InstallPackageTask sdcInstallTask = null;
            try {
                sdcInstallTask = _persistenceService.getSdcInstallTask(sdcVmDeploymentTask);
            }
            catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Could not retrieve SDC install task for " + sdcVmDeploymentTask.toString(), e);
            }

            //if SDC need to run
            if ((sdcInstallTask != null) && (sdcInstallTask.getStatus() != TaskStatus.SUCCEEDED)) {
                //no MDM was created
                if (generalConfig.getClusterId() == null) {
                    sdcInstallTask.setInstallParam(""); //no need to send argument if we don't have MDM IPs
                }
                else { //MDM was created,
                    Long clusterId = Long.parseLong(generalConfig.getClusterId());

                    //Get the MDM cluster
                    MdmCluster cluster;
                    try {
                        cluster = _mdmService.getMdmClusterById(clusterId);
                    }
                    catch (PluginServiceException e) {
                        log(LogLevel.ERROR, "Failed to perform getMdmClusterById for " + clusterId, e);
                        // Returns before the task status is changed or persisted.
                        return false;
                    }

                    //add the MDM IPs to the commend line
                    String installParam = "MDM_IP=" + cluster.getPrimaryMdmActorIps().get(0);

                    if (cluster.getPrimaryMdmActorIps().size() > 1) {
                        installParam += "," + cluster.getPrimaryMdmActorIps().get(1);
                    }

                    if ((cluster.getSecondaryMdmActorIps() != null) && (!cluster.getSecondaryMdmActorIps().isEmpty())) {
                        installParam += "," + cluster.getSecondaryMdmActorIps().get(0);

                        if (cluster.getSecondaryMdmActorIps().size() > 1) {
                            installParam += "," + cluster.getSecondaryMdmActorIps().get(1);
                        }
                    }

                    sdcInstallTask.setInstallParam(installParam);
                }
                boolean success = runAndUpdateTask(new PackageInstaller(sdcInstallTask), sdcInstallTask, true);

                //save SDC task result in file
                try {
                    _persistenceService.updateTaskStatus(sdcInstallTask);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for SDC package install task: " + sdcInstallTask.toString(), e);
                }

                return success;
            }
            else {
                //no installation file found for SDC
                log(LogLevel.INFO, "There is no SDC install task for " + sdcVmDeploymentTask.toString());
                return true;
            }
        }

        private boolean runIscsiMapping(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runIscsiMapping()");
            IscsiMapTask task = null;

            //get the iscsi mapping task
            try {
                task = _persistenceService.getIscsiMapTaskForEsx(sdcVmDeploymentTask);
            }
            catch (PluginServiceException e) {
                log.error("failed to get iscsi map task for esx from file", e);
            }

            //if need to run
            if(task != null &&
                    (task.getStatus() != TaskStatus.SUCCEEDED
                            && (task.getStatus() != TaskStatus.FAILED || task.getErrorCode() != ErrorCode.HAS_UNBOUND_VMKERNELS))){

                //start mapping
                log(LogLevel.INFO, String.format("Adding iscsi mapping to ESX %s", task.getHostname()));

                //save the result
                boolean success = runAndUpdateTask(new IscsiMapper(task), task, true);
                try {
                    _persistenceService.updateTaskStatus(task);
                }
                catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Could not store update for ISCSI mapping task: " + task.toString(), e);
                }
                return success;
            }else{
                //there is no mapping to this ESX
                log(LogLevel.INFO, "There is no iSCSI map task for " + sdcVmDeploymentTask.toString());
                return true;
            }
        }

        /**
         * A missing task or an already-succeeded install counts as success. A fetch error leaves
         * the task null and therefore also returns true.
         */
        private boolean runIScsiInstaller(VmDeploymentTask sdcVmDeploymentTask) {
            log.info("runIScsiInstaller(" + "sdcVmDeploymentTask = [" + sdcVmDeploymentTask + "]" + ")");

            //get the iSCSI task
            InstallPackageTask iScsiInstallTask = null;
            try {
                iScsiInstallTask = _persistenceService.getIScsiInstallTask(sdcVmDeploymentTask);
            } catch (PluginServiceException e) {
                log(sdcVmDeploymentTask, LogLevel.ERROR,"Could not retrieve iSCSI install task", e);
            }

            //if need to run
            if((iScsiInstallTask != null) && (iScsiInstallTask.getStatus() != TaskStatus.SUCCEEDED)){

                //run iSCSI installer
                boolean success = runAndUpdateTask(new PackageInstaller(iScsiInstallTask), iScsiInstallTask, true);

                //save iSCSI task result in file
                try {
                    _persistenceService.updateTaskStatus(iScsiInstallTask);
                } catch (PluginServiceException e) {
                    log(sdcVmDeploymentTask, LogLevel.ERROR, "Could not store update for ISCSI package install task: " + iScsiInstallTask, e);
                }

                return success;
            }else{
                //no installation file found for iSCSI
                log(sdcVmDeploymentTask, LogLevel.INFO, "There is no iSCSI install");
                return true;
            }
        }

        /**
         * Runs one callable on the calling thread. With updateStatus set, it records SUCCEEDED, or
         * FAILED with the error code and any String event data. The return value follows the
         * result error code even when updateStatus is false.
         */
        private boolean runAndUpdateTask(Callable<CommandResult> callable, DeployTask task, boolean updateStatus) {
            boolean success = true;
            CommandResult finishedResult;
            try {
                finishedResult = callable.call();
            }
            catch (Exception e) {
                log(LogLevel.ERROR, "Exception for task: " + task.toString(), e);

                if (updateStatus) {
                    task.setStatus(TaskStatus.FAILED);
                }

                return false;
            }
            if (updateStatus) {
                if (finishedResult.getErrorCode() == ErrorCode.SUCCESS) {
                    task.setStatus(TaskStatus.SUCCEEDED);
                }
                else {
                    task.setStatus(TaskStatus.FAILED);
                    task.setErrorCode(finishedResult.getErrorCode());

                    if (finishedResult.getEventData() instanceof String) {
                        task.setErrorDetails((String) finishedResult.getEventData());
                    }

                    success = false;
                }
            }
            // Checked separately so a non-SUCCESS result still gives false when updateStatus is
            // false.
            if (finishedResult.getErrorCode() != ErrorCode.SUCCESS) {
                success = false;
            }
            return success;
        }

        /**
         * Runs all callables in parallel and waits for every one, since invokeAll returns only
         * when all are done. Futures come back in callable order, and each result is written to
         * its matching task. Returns false if any result is not SUCCESS, any call threw, or the
         * wait was interrupted.
         */
        private boolean runAndUpdateTasks(ExecutorService executor, List<Callable<CommandResult>> callables, List<? extends DeployTask> tasks, boolean updateStatus) {
            boolean success = true;
            try {
                List<Future<CommandResult>> futureResults = executor.invokeAll(callables);
                int i = 0;
                for (Future<CommandResult> result : futureResults) {
                    DeployTask finishedTask = tasks.get(i);
                    // When there are more tasks than callables, the tasks that already SUCCEEDED
                    // are skipped so each future lines up with its task. This works only if the
                    // callables were built, in the same order, for exactly the tasks that are not
                    // SUCCEEDED. The loop stops at the last task, so tasks.get never goes past the
                    // end.
                    if (tasks.size() != callables.size()) {
                        for (; (finishedTask.getStatus() == TaskStatus.SUCCEEDED) &&
                                (i < (tasks.size() - 1)); i++, finishedTask = tasks.get(i)) {
                            // find next task that we need to report to persistence
                        }
                    }
                    // Move past the matched task so the next future starts its search at the
                    // following one.
                    i++;
                    CommandResult finishedResult;
                    try {
                        finishedResult = result.get();
                    }
                    catch (ExecutionException e) {
                        log(LogLevel.ERROR, "Execution exception for task: " + finishedTask.toString(), e);
                        success = false;
                        if (updateStatus) {
                            finishedTask.setStatus(TaskStatus.FAILED);
                        }
                        continue;
                    }
                    if (updateStatus) {
                        if (finishedResult.getErrorCode() == ErrorCode.SUCCESS) {
                            finishedTask.setStatus(TaskStatus.SUCCEEDED);
                        }
                        else {
                            finishedTask.setStatus(TaskStatus.FAILED);
                            finishedTask.setErrorCode(finishedResult.getErrorCode());
                            if (finishedResult.getEventData() instanceof String) {
                                finishedTask.setErrorDetails((String) finishedResult.getEventData());
                            }
                            success = false;
                        }
                    }
                    if (finishedResult.getErrorCode() != ErrorCode.SUCCESS) {
                        success = false;
                    }
                }
            }
            catch (InterruptedException e) {
                log(LogLevel.ERROR, "", e);
                success = false;
            }
            return success;
        }

        /**
         * Deploys one SVM task, then changes credentials, then installs LIA and sets its install
         * id on nodes that are not the Installation Manager.
         *
         * Deploys and configures one VM for its VmDeploymentTask and returns the CommandResult.
         */
        private class VMDeployer implements Callable<CommandResult> {
            private VmDeploymentTask task;
            private VMDeployer(VmDeploymentTask task) {
                this.task = task;
            }

            @Override
            public CommandResult call() throws Exception {
                log(task, LogLevel.INFO, " Start deploying a new SVM " + task.getName());
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                // Tasks that already succeeded skip the deploy step but still go through
                // credential change and LIA setup, which makes reruns resumable.
                if (task.getStatus() != TaskStatus.SUCCEEDED) {
                    try {
                        result = deployVm(result);
                    } catch (Throwable e) {
                        log.error("received runtime error while deploying SVM " + task.getName(), e);
                        setTaskFailed(task, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    }
                    if (result.getErrorCode() != ErrorCode.SUCCESS) {
                        return result;
                    }
                }
                if (result.getErrorCode() == ErrorCode.SUCCESS) {
                    result = changeCredentials(result);
                }

                // Installation Manager nodes get no LIA install and no install id.
                if (task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER) == false) {
                    if (result.getErrorCode() == ErrorCode.SUCCESS) {
                        runLIAInstaller(task);
                    }

                    // Runs whatever the credential change returned. A failure here is only logged
                    // and does not change the result.
                    try {
                        DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
                        setInstallIdOnLIA(task.getMgmtIp(), cfg);
                    } catch (PluginServiceException e) {
                        log(LogLevel.ERROR, String.format("Could not set install id on LIA for %s", task.getMgmtIp()), e);
                    }
                } else {
                    log(LogLevel.INFO, "Not installing LIA on Installation Manager node");
                }

                return result;
            }

            private boolean runLIAInstaller(VmDeploymentTask vmDeploymentTask) throws PluginServiceException {
                log(vmDeploymentTask, LogLevel.INFO, "runLIAInstaller()");
                InstallPackageTask liaInstallTask = null;
                try {
                    liaInstallTask = _persistenceService.getLIAInstallTask(vmDeploymentTask);
                } catch (PluginServiceException e) {
                    log(vmDeploymentTask, LogLevel.ERROR, "Could not retrieve LIA install task for " + vmDeploymentTask.toString(), e);
                }

                // A missing task, which includes a failed lookup, or one that already succeeded
                // leaves nothing to install and counts as success.
                if (liaInstallTask == null || liaInstallTask.getStatus() == TaskStatus.SUCCEEDED) {
                    return true;
                }

                // The decrypted LIA token is passed to the installer as "TOKEN=<token>".
                String installParam = "TOKEN=" + generalConfig.getDecryptedLiaToken();
                liaInstallTask.setInstallParam(installParam);
                boolean success = runAndUpdateTask(new PackageInstaller(liaInstallTask), liaInstallTask, true);
                // The task status is stored whether or not the install succeeded. A storage
                // failure is logged, and the install outcome is still returned.
                try {
                    _persistenceService.updateTaskStatus(liaInstallTask);
                } catch (PluginServiceException e) {
                    log(vmDeploymentTask, LogLevel.ERROR, "Could not store update for LIA package install task: " + liaInstallTask.toString(), e);
                }
                return success;
            }

            /**
             * Clones the VM of the enclosing VMDeployer's task from a template taken from the
             * shared pool.
             */
            private class VmClonner implements Callable<CommandResult> {

                @Override
                public CommandResult call() throws Exception {
                    return cloneVM();
                }

                private CommandResult cloneVM() {
                    CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                    log(VMDeployer.this.task, LogLevel.INFO, "cloneVM()");
                    // Checked before taking a template, so a stopped deployment never holds one
                    // from the pool.
                    if (!canContinueDeployment()) {
                        log(VMDeployer.this.task, LogLevel.INFO, "Detected that deplyoment process has been stopped - do not start clonning");
                        result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                        return result;
                    }
                    log(LogLevel.INFO, "Start cloning vm " + VMDeployer.this.task.getMgmtIp());
                    List<String> dnsList = new ArrayList<>();
                    if (generalConfig.getDns1() != null) {
                        dnsList.add(generalConfig.getDns1());
                    }
                    if (generalConfig.getDns2() != null) {
                        dnsList.add(generalConfig.getDns2());
                    }
                    // Stays null when neither DNS server is set. Otherwise it holds dns1 then
                    // dns2, skipping whichever is null.
                    String[] dnsArr = null;
                    if (dnsList.isEmpty() == false) {
                        if (dnsList.size() == 1) {
                            dnsArr = new String[]{dnsList.get(0)};
                        } else if (dnsList.size() == 2) {
                            dnsArr = new String[]{dnsList.get(0), dnsList.get(1)};
                        }
                    }
                    // Fixed fallback addresses are used when the task has no data IPs.
                    String dataIp = VMDeployer.this.task.getDataIp() != null ? VMDeployer.this.task.getDataIp() : "10.0.0.1";
                    String dataIp2 = VMDeployer.this.task.getDataIp2() != null ? VMDeployer.this.task.getDataIp2() : "20.0.0.1";

                    String availableTemplateId = null;
                    // availableTemplateIds is a pool shared by concurrent cloners, and each clone
                    // takes one template id for its own use. Every exit path after this block puts
                    // the id back under the same lock.
                    synchronized (templateListLock) {
                        // An empty pool fails the task at once. It does not wait for another clone
                        // to release a template.
                        if (availableTemplateIds.isEmpty()) {
                            log(LogLevel.ERROR, "Could not find available template id to clone VM " + VMDeployer.this.task.getName());
                            VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                            result.setErrorCode(ErrorCode.INTERNAL_ERROR);
                            return result;
                        }
                        availableTemplateId = availableTemplateIds.get(0);
                        availableTemplateIds.remove(0);
                    }

                    setTaskStarted(VMDeployer.this.task);
                    try {
                        // A null or empty subnet mask falls back to 255.255.255.0. A null or empty
                        // default gateway passes null instead of an array.
                        pluginVmwareService.cloneVmFromTemplate(
                            availableTemplateId
                            , VMDeployer.this.task.getDsName()
                            , VMDeployer.this.task.getHostname()
                            , "Canada/Eastern"
                            , VMDeployer.this.task.getOsHostName()
                            , VMDeployer.this.task.getMgmtIp()
                            , dataIp
                            , dataIp2
                            , dnsArr
                            , VMDeployer.this.task.getDefaultGateway() != null && !VMDeployer.this.task.getDefaultGateway().isEmpty() ? new String[]{VMDeployer.this.task.getDefaultGateway()} : null
                            , VMDeployer.this.task.getMgmtSubnetMask() != null && !VMDeployer.this.task.getMgmtSubnetMask().isEmpty() ? VMDeployer.this.task.getMgmtSubnetMask() : "255.255.255.0"
                            , VMDeployer.this.task.getDataSubnetMask() != null && !VMDeployer.this.task.getDataSubnetMask().isEmpty() ? VMDeployer.this.task.getDataSubnetMask() : "255.255.255.0"
                            , VMDeployer.this.task.getDataSubnetMask2() != null && !VMDeployer.this.task.getDataSubnetMask2().isEmpty() ? VMDeployer.this.task.getDataSubnetMask2() : "255.255.255.0"
                            , VMDeployer.this.task.getName()
                            , VMDeployer.this.task.getMemorySizeInMb().intValue()
                            , !VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)
                            , VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER) ? 0 : -1
                            , -1
                            , !VMDeployer.this.task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)
                        );
                    } catch (VirtualMachineAlreadyExistsException e) {
                        // A VM that already exists counts as success, so a rerun continues with
                        // the later steps.
                        log(VMDeployer.this.task, LogLevel.INFO, "The VM " + VMDeployer.this.task.getName() + " already exists, continue"
                            + " deployment");
                        VMDeployer.this.task.setStatus(TaskStatus.SUCCEEDED);
                        result.setErrorCode(ErrorCode.SUCCESS);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    } catch (InsufficientDiskSpaceException e) {
                        log(VMDeployer.this.task, LogLevel.ERROR, "The VM " + VMDeployer.this.task.getName() + "could not been created because of "
                            + "insufficient space on DS " + VMDeployer.this.task.getDsName(), e);
                        VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                        VMDeployer.this.task.setErrorCode(ErrorCode.INSUFFICIENT_SPACE_ON_DATASTORE);
                        VMDeployer.this.task.setErrorDetails(VMDeployer.this.task.getDsName());
                        // The failure is stored before returning so the task record shows the
                        // datastore name.
                        updateVmDeploymentTaskStatus(VMDeployer.this.task);
                        result.setErrorCode(ErrorCode.INSUFFICIENT_SPACE_ON_DATASTORE);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    } catch (Exception e) {
                        log(VMDeployer.this.task, LogLevel.ERROR, "Failed to clone SVM " + VMDeployer.this.task.getName(), e);
                        VMDeployer.this.task.setStatus(TaskStatus.FAILED);
                        VMDeployer.this.task.setErrorCode(ErrorCode.VMWARE_FAILED_CLONE_VM_FROM_TEMPLATE);
                        VMDeployer.this.task.setErrorDetails(formatErrorDetails(e.getMessage()));
                        updateVmDeploymentTaskStatus(VMDeployer.this.task);
                        result.setErrorCode(ErrorCode.VMWARE_FAILED_CLONE_VM_FROM_TEMPLATE);
                        synchronized (templateListLock) {
                            availableTemplateIds.add(availableTemplateId);
                        }
                        return result;
                    }
                    log(VMDeployer.this.task, LogLevel.INFO, "Finished cloning vm " + VMDeployer.this.task.getMgmtIp());
                    synchronized (templateListLock) {
                        availableTemplateIds.add(availableTemplateId);
                    }
                    return result;
                }
            }

            private DswitchWithPortGroup getDswitchAndPortGroup(String portWithDswitch, List<DistributedSwitch> dSwitches) {
                log.info(String.format("getDswitchAndPortGroup(portWithDswitch=[%s], dSwitches=[%s])", portWithDswitch, dSwitches));
                // A name without "(" is taken as a plain port group with no distributed switch.
                if (portWithDswitch.indexOf("(") < 0) {
                    return new DswitchWithPortGroup(null, portWithDswitch);
                }

                for (DistributedSwitch dSwitch : dSwitches) {
                    // lastIndexOf picks the trailing switch name, so a port group whose own name
                    // contains the switch name is still cut at the parenthesised suffix.
                    int startIdxForDswitchName = portWithDswitch.lastIndexOf(dSwitch.getName());
                    if (startIdxForDswitchName < 0) {
                        continue;
                    }
                    // Assumes the form "portGroup (dSwitch)", where the two characters before the
                    // switch name are " (". For "PG1 (DSW1)", lastIndexOf gives 5 and substring(0,
                    // 3) gives "PG1". A switch name found at index 0 or 1 makes the end index
                    // negative, and substring throws.
                    String portGroupNameToFind = portWithDswitch.substring(0, startIdxForDswitchName - 2);
                    for (String portGroupNameInDswitch : dSwitch.getPortGroupNames()) {
                        if (portGroupNameInDswitch != null && portGroupNameInDswitch.equals(portGroupNameToFind)) {
                            return new DswitchWithPortGroup(dSwitch.getName(), portGroupNameInDswitch);
                        }
                    }
                }
                log.error("Distributed switches and their port groups do not match full port group name from deployment.cfg");
                // With no match, the full string is returned as the port group name and the switch
                // name is null, the same as the plain case.
                return new DswitchWithPortGroup(null, portWithDswitch);
            }

            /**
             * Result of port group parsing. A null dSwitchName means no distributed switch was
             * named or matched.
             *
             * Holds the distributed switch name and port group name resolved for one network
             * label.
             */
            private class DswitchWithPortGroup {
                public String dSwitchName;
                public String portGroupName;
                private DswitchWithPortGroup(String dSwitchName, String portGroupName) {
                    this.dSwitchName = dSwitchName;
                    this.portGroupName = portGroupName;
                }
            }

            /**
             * Mark the given task as failed and update its status in deployment.cfg file.
             */
            private void updateVmDeploymentTaskError(VmDeploymentTask vmDeployTask, Exception exception, CommandResult result, ErrorCode errorCode) {
                // An explicit errorCode takes precedence over the code carried by a
                // PluginServiceException. For any other exception, the existing codes on the task
                // and result stay as they are. Error details are set only when a message exists.
                vmDeployTask.setStatus(TaskStatus.FAILED);
                if (errorCode != null) {
                    vmDeployTask.setErrorCode(errorCode);
                    result.setErrorCode(errorCode);
                } else if (exception instanceof PluginServiceException) {
                    PluginServiceException pluginExc = (PluginServiceException) exception;
                    vmDeployTask.setErrorCode(pluginExc.getErrorCode());
                    result.setErrorCode(pluginExc.getErrorCode());
                }
                if (exception != null && exception.getMessage() != null) {
                    vmDeployTask.setErrorDetails(formatErrorDetails(exception.getMessage()));
                }
                updateVmDeploymentTaskStatus(vmDeployTask);
            }

            /**
             * Update given task status in deployment.cfg file
             */
            private void updateVmDeploymentTaskStatus(VmDeploymentTask vmDeployTask) {
                try {
                    // A failure to persist is logged and not rethrown, so callers go on as if the
                    // status was saved.
                    _persistenceService.updateTaskStatus(vmDeployTask);
                } catch (PluginServiceException updateException) {
                    log(task, LogLevel.ERROR, "Was unable to update deployment task status in the configuration file", updateException);
                }
            }

            /**
             * Deploy VM
             * Steps:
             * 1. Clone the VM image using vmware client
             * 2. Get vm mor id using vmware client
             * 3. Update the vm mor id in the deployment cfg file
             * 4. Set VM nics
             * 5. Start the VM
             * 6. Try to connect to the VM (using SSH), to make sure it is up and running.
             *
             * @param result deployment result
             * @return deployment result
             */
            private CommandResult deployVm(CommandResult result) {
                // Each step that fails records the failure on the task and returns at once with
                // the error code set on result. Failures in saving the morId, setting the
                // annotation, reading the power state and enabling auto-start are only logged, and
                // deployment goes on.
                log.info("deployVm()");
                result.setEventData(task.getName());

                // Clone the VM image
                try {
                    // result is replaced by the cloner's result, so cloning must itself report
                    // SUCCESS for the check below to pass. An interrupt or a failure inside the
                    // cloner sets EXECUTION_ERROR on the original result.
                    result = vmsDeploymentExecutor.submit(new VmClonner()).get();
                } catch (InterruptedException e) {
                    log(task, LogLevel.ERROR, "", e);
                    updateVmDeploymentTaskError(task, e, result, ErrorCode.EXECUTION_ERROR);
                } catch (ExecutionException e) {
                    log(task, LogLevel.ERROR, "", e);
                    updateVmDeploymentTaskError(task, e, result, ErrorCode.EXECUTION_ERROR);
                }

                if (result.getErrorCode() != ErrorCode.SUCCESS) {
                    return result;
                }

                //----   Wait to allow vCenter to update morIds of all VMs, including the newly deployed VM
                log(task, LogLevel.INFO, String.format("Waiting 10 seconds until the new deployed VM's (%s) morID is updated within vCenter", task.getName()));
                try {
                    // An interrupt only cuts this wait short; deployment goes on.
                    Thread.sleep(10 * 1000L);
                } catch (InterruptedException e) {
                }

                //---- Retrieve morID of deployed VM
                long startMilisecs = new Date().getTime();
                String vmMorId = null;
                PluginServiceException vmMorIdException = null;
                // An attempt is made, then a 10-second wait follows, and the deadline is checked
                // after that wait. This gives about 30 attempts within 5 minutes, after the
                // earlier 10-second wait. A successful attempt breaks out before the wait. The
                // stop check runs before every attempt.
                do {
                    try {
                        if (!canContinueDeployment()) {
                            log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                            updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                            result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                            return result;
                        }

                        log(LogLevel.INFO, String.format("Try to get morID for VM %s (ip: %s)", task.getName(), task.getMgmtIp()));
                        vmMorId = pluginVmwareService.getVmMorId(task.getMgmtIp());
                        log(task, LogLevel.INFO, String.format("Successfully retrieved morID (%s) for VM %s (ip %s)", vmMorId, task.getName(), task.getMgmtIp()));
                        break;
                    } catch (PluginServiceException e1) {
                        log(task, LogLevel.INFO, String.format("Could not retrieve morID (%s) for VM %s (ip %s). Try again in 10 seconds", vmMorId, task.getName(), task.getMgmtIp()));
                        vmMorIdException = e1;
                    }
                    try {
                        Thread.sleep(10 * 1000L);
                    } catch (InterruptedException e) {
                    }

                } while (startMilisecs + 5 * 60 * 1000L > new Date().getTime());

                // A null morId means the deadline passed without success. The last
                // PluginServiceException is passed with a null code, so the task takes its error
                // code from that exception.
                if (vmMorId == null) {
                    updateVmDeploymentTaskError(task, vmMorIdException, result, null);
                    return result;
                }

                // update the VM mor id in the deployment.cfg file
                task.setVmId(vmMorId);

                // updateVmIdsInTasks takes a list, so the single task is wrapped. A save failure
                // is only logged, and deployment goes on with the morId held in memory.
                List<VmDeploymentTask> wrapper = new ArrayList<VmDeploymentTask>();
                wrapper.add(task);
                try {
                    _persistenceService.updateVmIdsInTasks(wrapper);
                } catch (PluginServiceException e2) {
                    log(task, LogLevel.ERROR, String.format("Failed to update vm morId for VM %s in deployment.cfg", task.getName()));
                }

                //--- Prepare network settings for newly deployed VM
                List<Integer> adaptersList = new ArrayList<Integer>();
                List<String> portGroupList = new ArrayList<String>();
                List<String> dSwitchList = new ArrayList<String>();
                List<Boolean> connectedList = new ArrayList<Boolean>();

                List<VmNic> vmNics;
                try {
                    if (!canContinueDeployment()) {
                        log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                        updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                        result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                        return result;
                    }
                    vmNics = pluginVmwareService.getVmNics(vmMorId);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to get VM nics for " + task.getName(), e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                //--- Get the distributed switches of the vCenter
                List<DistributedSwitch> dSwitches = new ArrayList<DistributedSwitch>();
                try {
                    dSwitches = pluginVmwareService.getDistributedSwitches();
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to get dSwitches from the vCenter", e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                // Sorting makes the NIC assignment below independent of the order returned by
                // getVmNics.
                List<Integer> keys = new ArrayList<Integer>(vmNics.size());
                for (VmNic vmNic : vmNics) {
                    keys.add(Integer.valueOf(vmNic.getKey()));
                }
                Collections.sort(keys);

                // find the relevant portGroup & switch name for the management interface
                DswitchWithPortGroup dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getMgmtNetworkLabel(), dSwitches);
                // The keys are sorted, so the lowest NIC key is always the management adapter, the
                // next the data adapter and the third the second data adapter. For example, keys
                // 4002, 4000, 4001 give management 4000, data 4001 and data2 4002. The VM needs as
                // many NICs as there are configured networks; with fewer, keys.get throws
                // IndexOutOfBoundsException.
                adaptersList.add(keys.get(0));
                portGroupList.add(dSwitchAndPg.portGroupName);
                dSwitchList.add(dSwitchAndPg.dSwitchName);
                connectedList.add(Boolean.valueOf(true));

                // find the relevant portGroup & switch name for the data interface
                if (generalConfig.getDataNetworkLabel() != null) {
                    dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getDataNetworkLabel(), dSwitches);
                    adaptersList.add(keys.get(1));
                    portGroupList.add(dSwitchAndPg.portGroupName);
                    dSwitchList.add(dSwitchAndPg.dSwitchName);
                    // The data adapter is always attached to its port group, but it is connected
                    // only when the task has a data IP.
                    connectedList.add(Boolean.valueOf(task.getDataIp() != null));
                }

                // find the relevant portGroup & switch name for the second data interface
                if (generalConfig.getDataNetworkLabel2() != null) {
                    dSwitchAndPg = getDswitchAndPortGroup(generalConfig.getDataNetworkLabel2(), dSwitches);
                    // This always uses the third key, even when no first data label is set, so the
                    // second NIC then stays unchanged.
                    adaptersList.add(keys.get(2));
                    portGroupList.add(dSwitchAndPg.portGroupName);
                    dSwitchList.add(dSwitchAndPg.dSwitchName);
                    connectedList.add(Boolean.valueOf(task.getDataIp2() != null));
                }

                // connect the nics of the new VM to the relevant dSwitches & portGroups selected
                try {
                    pluginVmwareService.changeVMNetowrks(vmMorId, adaptersList, portGroupList, dSwitchList, connectedList);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, "Failed to update network configurations VM " + task.getName(), e);
                    updateVmDeploymentTaskError(task, e, result, null);
                    return result;
                }

                // Mark the VM with an annotation; a failure here is only logged
                try {
                    pluginVmwareService.setVmAnnotation(vmMorId, "ScaleIO VM:");
                } catch (Exception e) {
                    log(task, LogLevel.ERROR, String.format("Failed to set annotation \"%s\" to VM %s", "ScaleIO VM:", vmMorId), e);
                }

                //----------------------------------------------------------------------------
                // 1. Wait to be sure that on vm was set all network info
                log(task, LogLevel.INFO, String.format("Waiting 10 seconds to check connection to the deployed VM %s", task.getName()));
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }


                // 2. If vm is powered off try to power on vm
                try {
                    String powerState = pluginVmwareService.getVmPowerState(vmMorId);
                    // Only "poweredOff" triggers a power-on; any other state goes straight to the
                    // SSH check.
                    if (powerState.equals("poweredOff")) {

                        boolean poweredOn = false;
                        ErrorCode error = null;
                        try {
                            pluginVmwareService.powerOnVm(vmMorId, task.getHostname());
                            poweredOn = true;
                        } catch (PowerOnVirtualMachineException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause %s",
                                    e.getCause()), e);
                        } catch (HostNotFoundException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause host %s not found",
                                    task.getHostname()), e);
                        } catch (VirtualMachineNotFoundException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause vm with id %s not found",
                                    vmMorId), e);
                        } catch (RemoteException e) {
                            log(task, LogLevel.ERROR, "Can't power on a vm", e);
                        } catch (NotEnoughMemoryForVmException e) {
                            log(task, LogLevel.ERROR, String.format("Can't power on a vm cause %s",
                                    e.getCause()), e);
                            // Only a memory shortage gets its own code; every other power-on
                            // failure becomes VMWARE_CANNOT_POWER_ON_VM.
                            error = ErrorCode.VMWARE_NOT_ENOUGH_RAM;
                        }

                        if (!poweredOn) {
                            log(task, LogLevel.ERROR, "vm is not powered on");
                            // The error code is set on result but not on the task.
                            task.setStatus(TaskStatus.FAILED);
                            updateVmDeploymentTaskStatus(task);
                            result.setErrorCode(error != null ? error : ErrorCode.VMWARE_CANNOT_POWER_ON_VM);
                            return result;
                        }
                    }
                } catch (VirtualMachineNotFoundException e) {
                    log(task, LogLevel.ERROR, String.format("Error checking if VM %s is up", vmMorId), e);

                } catch (RemoteException e) {
                    log(task, LogLevel.ERROR, String.format("Error checking if VM %s is up", vmMorId), e);
                }


                //---- Try to connect to the SVM over SSH

                boolean doReboot = true;
                startMilisecs = new Date().getTime();

                // This loop ends when SSH connects and no controllers had to be created, or when
                // SSH connects after the one reboot. It also ends on a PluginServiceException
                // other than an SSH connection failure or timeout, or when 5 minutes have passed
                // since startMilisecs. doReboot allows at most one reboot across both branches.
                // After that, connection failures are retried with no wait.
                do {
                    try {
                        if (!canContinueDeployment()) {
                            log.info("Detected that the deployment has been stopped - do not continue configuring VM " + task.getName());
                            updateVmDeploymentTaskError(task, null, result, ErrorCode.DEPLOYMENT_STOPPED);
                            result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                            return result;
                        }
                        log(task, LogLevel.INFO, String.format("Try to connect to VM %s using ip %s", task.getName(), task.getMgmtIp()));
                        // These are the same login credentials that changeCredentials later
                        // replaces with the configured OS password.
                        _sshService.checkCredentials(task.getMgmtIp(), "root", "admin",
                                2);
                        log(task, LogLevel.INFO, String.format("Successfully connected to VM %s using ip %s", task.getName(), task.getMgmtIp()));

                        boolean createdControllers = false;

                        if (doReboot) {

                            // The VM is rebooted only when controllers were actually added;
                            // otherwise it counts as ready.
                            createdControllers = createControllersIfMissing(vmMorId, task);

                            if (createdControllers) {

                                // we already tried to reboot
                                doReboot = false;
                                // let's give some time before try to reboot the vm
                                try {
                                    Thread.sleep(10 * 1000L);
                                } catch (InterruptedException e) {
                                }

                                // The wait above gives the VM time before the reboot. After it,
                                // the loop reconnects with doReboot false and breaks on success.
                                pluginVmwareService.rebootVm(vmMorId);
                            } else {
                                break;
                            }


                        } else {
                            break;
                        }

                    } catch (PluginServiceException e1) {

                        if (e1.getErrorCode() == ErrorCode.SSH_CONNECTION_FAILED
                                || e1.getErrorCode() == ErrorCode.SSH_CONNECTION_TIMED_OUT) {

                            // On the first connection failure, controllers are created if missing
                            // and the VM is rebooted blindly. The 10-second wait gives it time
                            // before the next SSH attempt.
                            if (doReboot) {
                                doReboot = false;
                                try {

                                    createControllersIfMissing(vmMorId, task);
                                    pluginVmwareService.rebootVm(vmMorId);
                                    try {
                                        Thread.sleep(10 * 1000L);
                                    } catch (InterruptedException e) {
                                    }
                                } catch (RemoteException e) {
                                    log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                                } catch (VirtualMachineNotFoundException e) {
                                    log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                                }

                            }

                        } else {
                            break;
                        }

                    } catch (RemoteException e) {
                        log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                    } catch (VirtualMachineNotFoundException e) {
                        log(task, LogLevel.ERROR, String.format("Problem rebooting vm %s", task.getMgmtIp()), e);

                    }
                } while (startMilisecs + 5 * 60 * 1000 > new Date().getTime());

                // This is reached however the SSH loop ended, including when the deadline passed
                // without a connection. No path after the loop marks the task failed.
                try {
                    pluginVmwareService.enableVmAutoStartOnHost(task.getHostname(), vmMorId);
                } catch (PluginServiceException e) {
                    log(task, LogLevel.ERROR, String.format("Failed to set vm %s in auto start on ESX %s", vmMorId, task.getHostname()));
                    // An auto-start failure is only logged; the task is still saved as SUCCEEDED
                    // with SUCCESS.
                    task.setStatus(TaskStatus.SUCCEEDED);
                    task.setErrorCode(ErrorCode.SUCCESS);
                    updateVmDeploymentTaskStatus(task);
                    result.setErrorCode(ErrorCode.SUCCESS);
                    return result;
                }

                // Mark the task as succeeded
                task.setStatus(TaskStatus.SUCCEEDED);
                updateVmDeploymentTaskStatus(task);
                return result;
            }

            private CommandResult changeCredentials(CommandResult result) {
                log(task, LogLevel.INFO, "changeCredentials()");


                // When the deployment is stopped, this returns before reading or changing the
                // credentials task.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                ChangeCredentialsTask changeCredsTask;
                // Retrieve the Change Credentials granular Task for the given VM
                try {
                    changeCredsTask = _persistenceService.getChangeCredentialsTask(task);
                } catch (PluginServiceException persistenceException) {
                    log(task, LogLevel.ERROR, "Error while reading Change Credentials Task for " + task.getName(), persistenceException);
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    return result;
                }

                // A missing task or one already SUCCEEDED is skipped. In that case result comes
                // back with whatever error code it already had.
                if ((changeCredsTask != null) && (changeCredsTask.getStatus() != TaskStatus.SUCCEEDED)) {
                    log(LogLevel.INFO, "Changing root credentials for SVM " + changeCredsTask.getIp());
                    setTaskStarted(changeCredsTask);

                    boolean continueImportKey = true;
                    try {
                        try {
                            _sshService.changeRootPassword(changeCredsTask.getIp(), "root", "admin",
                                    generalConfig.getDecryptedOsPassword());
                            log(task, LogLevel.INFO, "Successfully changed root credentials for SVM " + changeCredsTask.getIp());
                        } catch (PluginServiceException changeCredsException) {
                            // An authentication failure means the credentials were already changed before,
                            // so the step counts as done
                            if (changeCredsException.getErrorCode() == ErrorCode.SSH_AUTHENTICATION_FAILURE) {
                                log(task, LogLevel.INFO, "Received authentication error while trying to change root credentials for " + task.getName() + " - " +
                                        "the credentials has already been changed before, marking the task as SUCCESSFUL");
                            } else {
                                log(task, LogLevel.ERROR, "Failed to change root creds for VM " + task.getName(), changeCredsException);
                                setTaskFailed(changeCredsTask, changeCredsException.getErrorCode(), changeCredsException.getMessage());
                                result.setErrorCode(changeCredsException.getErrorCode());
                                continueImportKey = false;
                            }
                        }
                        // The key import runs after a successful password change, and also after
                        // an authentication failure. It logs in with the new OS password in both
                        // cases.
                        if (continueImportKey) {
                            // Import the ScaleIO key after changing the credentials of the VM
                            try {
                                _sshService.importKey(changeCredsTask.getIp(), "root", generalConfig.getDecryptedOsPassword());
                                changeCredsTask.setStatus(TaskStatus.SUCCEEDED);
                                result.setErrorCode(ErrorCode.SUCCESS);

                            } catch (PluginServiceException e) {
                                log(task, LogLevel.ERROR, "Failed to import ScaleIO key on VM " + task.getName(), e);
                                setTaskFailed(changeCredsTask, e.getErrorCode(), e.getMessage());
                                result.setErrorCode(e.getErrorCode());
                            }
                        }

                        // The credentials task status is saved whether the steps succeeded or
                        // failed. A save failure is only logged.
                        try {
                            _persistenceService.updateTaskStatus(changeCredsTask);
                        } catch (PluginServiceException e) {
                            log(task, LogLevel.ERROR, "Was unable to update change credentials task status for VM " + task.getName(), e);
                        }
                    } catch (Throwable e) {
                        log.error("Received runtime exception while performing initial configuration for " + changeCredsTask.getIp(), e);
                        setTaskFailed(changeCredsTask, ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                        result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    }
                }
                return result;
            }

        }

        private class IscsiMapper implements Callable<CommandResult> {
            private IscsiMapTask task;
            private IscsiMapper(IscsiMapTask task) {
                this.task = task;
            }

            @Override
            public CommandResult call() throws Exception {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                // The stop check comes before setTaskStarted, so a stopped deployment never marks
                // the task as started.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                setTaskStarted(task);

                try {
                    //check and install iSCS adapter if needed
                    try {
                        IscsiMappingService.checkAndCreateIscsiAdapter(pluginVmwareService, task.getHostname());
                    } catch (PluginServiceException e) {
                        log.error("failed to check and create iSCSI adapter", e);
                        result.setErrorCode(e.getErrorCode());
                        result.setEventData(e.getMessage());
                        return result;
                    }

                    // create the iSCSI initiator when an MDM cluster exists
                    ErrorCode mappingResult = ErrorCode.SUCCESS;
                    if(_persistenceService.getDeploymentConfig().getGeneralConfig().getClusterId() != null){
                        mappingResult = IscsiMappingService.createIscsiInitiator(task.getHostname(), Long.parseLong(generalConfig.getClusterId()), _mdmCmdService, pluginVmwareService);
                    }

                    log.info("mapping to iSCSI target...");

                    // map the ESX to the iSCSI target
                    if(mappingResult == ErrorCode.SUCCESS){
                        mappingResult = IscsiMappingService.mapToEsx(task, pluginVmwareService);
                    }
                    result.setErrorCode(mappingResult);
                    log.info("mapped to iSCSI target: result=" + mappingResult);

                    // The vmkernel binding check runs only after a successful mapping. A success
                    // with unbound vmkernels becomes HAS_UNBOUND_VMKERNELS, which runIscsiMapping
                    // will not retry.
                    if(result.getErrorCode() == ErrorCode.SUCCESS && !IscsiMappingService.isAllVmKernelsBound(task.getHostname(), _persistenceService, pluginVmwareService)){
                        log.error(task.getHostname() + " has unbound vmkerels");
                        result.setErrorCode(ErrorCode.HAS_UNBOUND_VMKERNELS);
                    }
                }
                catch (Throwable e) {
                    log.error("Received runtime exception while configuring iSCSI targer", e);
                    result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    result.setEventData(e.getMessage());
                }

                return result;
            }
        }

        private class PackageInstaller implements Callable<CommandResult> {
            private PrePackageInstallCallable preInstallCallable;
            private InstallPackageTask installTask;

            private PackageInstaller(InstallPackageTask installPackageTask, PrePackageInstallCallable preInstallCallable) {
                this.installTask = installPackageTask;
                this.preInstallCallable = preInstallCallable;
            }

            private PackageInstaller(InstallPackageTask installPackageTask) {
                this(installPackageTask, null);
            }

            @Override
            public CommandResult call() throws Exception {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                // Same stop check as IscsiMapper: the task is not marked started if the deployment
                // was stopped.
                if (!canContinueDeployment()) {
                    result.setErrorCode(ErrorCode.DEPLOYMENT_STOPPED);
                    return result;
                }

                setTaskStarted(installTask);

                try {
                    if (preInstallCallable != null) {
                        boolean preInstallSucceeded = preInstallCallable.call();

                        if (!preInstallSucceeded) {
                            // A failed pre-install step aborts with PRE_INSTALLATION_HAS_FAILED
                            // only when its continue flag is false.
                            if (!preInstallCallable.continueIfFailed) {
                                log(LogLevel.ERROR, "PreInstallation for " + installTask.getRole().name() + " has failed. not continuing installation.");
                                result.setErrorCode(ErrorCode.PRE_INSTALLATION_HAS_FAILED);
                                return result;
                            }

                            log.warn("PreInstallation for " + installTask.getRole().name() + " has failed. Will continue installation.");
                        }
                    }

                    // Only the installation manager role needs Java. A failed Java install is
                    // logged and the package install is still attempted.
                    if (isRoleRequiresJava(installTask.getRole())) {
                        // Install java for this role in case it was not installed on the VM
                        try {
                            _sshService.installJava(installTask.getIp(), "root", generalConfig.getDecryptedOsPassword());
                        }
                        catch (PluginServiceException e) {
                            log(LogLevel.ERROR, "Failed to install java (requirement for " + installTask.getRole().name() + ", will try to continue installations anyway", e);
                        }
                    }

                    String mdmVersion = null;
                    if (generalConfig.getClusterId() != null) {
                        mdmVersion = _mdmService.getSystemVersion(Long.parseLong(generalConfig.getClusterId()));
                    }

                    // Each VM IP maps to a shared lock. With no entry, a fresh Object is used, and
                    // it excludes nothing, so installs on that VM are no longer serialized.
                    Object locker = InstallWizardServiceImpl.this.installationLocks.get(installTask.getIp());
                    if(locker == null){
                        log.warn(String.format("We have no shared locker for RPM installation on VM %s", installTask.getIp()));
                        locker = new Object();
                    }

                    // Package installations on the same VM share this VM's locker
                    synchronized (locker){
                        _sshService.installPackage(installTask.getIp(), "root", _persistenceService.getDecryptedSvmPassword(installTask.getIp()),
                                installTask.getRole(), installTask.getInstallParam(), installTask.getRole().equals(ScaleIORole.INSTALLATION_MANAGER) ? null : mdmVersion);
                    }

                    //Annotate the VM as SVM VM
                    updateSvmAnnotation(installTask.getIp(), installTask.getRole().toString());

                }
                catch (PluginServiceException e) {
                    result.setErrorCode(e.getErrorCode());
                    result.setEventData(e.getMessage());
                    log(LogLevel.ERROR, "Install package failed", e);
                }
                catch (Throwable e) {
                    result.setErrorCode(ErrorCode.RUNTIME_EXCEPTION);
                    result.setEventData(e.getMessage());
                    log(LogLevel.ERROR, "Received runtime exception when installing rpm package", e);
                }

                return result;
            }

            private boolean isRoleRequiresJava(ScaleIORole role) {
                return role == ScaleIORole.INSTALLATION_MANAGER;
            }
        }

        /**
         * PackageInstaller reads continueIfFailed to decide whether a false return stops the
         * install.
         */
        private abstract class PrePackageInstallCallable implements Callable<Boolean> {
            public static final boolean CONTINUE_TASK_IF_FAILED = true;
            private boolean continueIfFailed;

            protected PrePackageInstallCallable(boolean continueIfFailed) {
                this.continueIfFailed = continueIfFailed;
            }
        }

        private ErrorCode createProtectionDomain(CreatePDTask createPdTask) {
            log.info("createProtectionDomain(), pd: " + createPdTask.getPdName());
            ErrorCode result = ErrorCode.SUCCESS;
            // A stopped deployment returns before setTaskStarted, so the task is never marked as
            // started.
            if(!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createPdTask);

            try {
                // A non-numeric cluster id throws NumberFormatException here, which the Throwable
                // catch turns into RUNTIME_EXCEPTION.
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                _mdmCmdService.createPD(mdmId, createPdTask.getPdName());
            } catch (PluginServiceException serviceException){
                // FD_ALREADY_EXISTS only logs a warning and leaves SUCCESS, so repeating this step
                // on an existing domain does not fail.
                if (serviceException.getErrorCode() != ErrorCode.FD_ALREADY_EXISTS){
                    result = serviceException.getErrorCode();
                    log.error("failed to create protection domain "+ createPdTask.getPdName(), serviceException);
                }else{
                    log.warn("protection domain "+ createPdTask.getPdName()+" already exists");
                }
            } catch(Throwable e){
                log.error("Received runtime exception when creating protection domain " + createPdTask.getPdName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        private ErrorCode createFaultSet(CreateFSTask createFsTask) {
            log.info("createFaultSet(:createFsTask = [" + createFsTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;
            if (!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createFsTask);

            try{
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                _mdmCmdService.addFaultSet(mdmId, null, createFsTask.getPdName(), createFsTask.getFsName());
            }catch (PluginServiceException serviceException){
                result = serviceException.getErrorCode();
                log.error("failed to add fault set "+ createFsTask, serviceException);
            } catch(Throwable e){
                log.error("Received runtime exception while creating fault set " + createFsTask.getFsName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        private ErrorCode createStoragePool(CreateSPTask createSpTask){
            log.info("createStoragePool(:createSpTask = [" + createSpTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;
            if (!canContinueDeployment()){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(createSpTask);
            try{
                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                Long pdId;
                // A task with no pd id (null, or UNKNOWN as storeInitialTasks writes it) is
                // resolved by pd name; otherwise the id string is parsed directly.
                if (createSpTask.getPdId() == null || UNKNOWN.equals(createSpTask.getPdId())){
                    pdId = _mdmService.getPdIdByName(mdmId, createSpTask.getPdName());
                }else{
                    pdId = Long.parseLong(createSpTask.getPdId());
                }
                log.info("pdId=" + pdId);
                Long spId = _mdmCmdService.createSP(mdmId, pdId, createSpTask.getSpName());
                // Zero padding is set only on a newly created pool. When createSP throws because
                // the pool exists, this line is skipped and the existing pool keeps its setting.
                _mdmCmdService.setZeroPadding(mdmId, spId, createSpTask.getZeroPadding());
            }catch (PluginServiceException e){
                log.error("failed to create storage pool ",e);
                // Both "already exists" codes leave SUCCESS; any other service error is returned.
                if(e.getErrorCode() == ErrorCode.STORAGE_POOL_ALREADY_EXISTS || e.getErrorCode() == ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS){
                    // an existing storage pool is not a failure
                }else{
                    result = e.getErrorCode();
                }
            }catch(RuntimeException e){
                log.error("Received runtime exception while creating storage pool " + createSpTask.getSpName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }
            return result;
        }

        private ErrorCode removeDefaultStoragePool(RemoveDefaultSPTask removeSpTask){
            log.info("removeDefaultStoragePool(:removeSpTask = [" + removeSpTask + "]" + ")");
            ErrorCode result = ErrorCode.SUCCESS;

            if (!(canContinueDeployment())){
                result = ErrorCode.DEPLOYMENT_STOPPED;
                return result;
            }
            setTaskStarted(removeSpTask);
            try {

                Long mdmId = Long.parseLong(generalConfig.getClusterId());
                Long pdId;
                // Lookup failures return a step-specific code right away instead of the service's
                // own error code.
                try{
                    pdId = _mdmService.getPdIdByName(mdmId, removeSpTask.getPdName());
                } catch(PluginServiceException e) {
                    log.error("couldn't get pd id for " + removeSpTask.getPdName(), e);
                    return ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST;
                }
                log.info("pdId=" + pdId);
                List <StoragePoolObj> spsInPd;
                try {
                    spsInPd = _mdmService.getStoragePoolsByProtectionDomain(mdmId, pdId);
                } catch(PluginServiceException e) {
                    log.error("couldn't get storage pools for " + removeSpTask.getPdName(), e);
                    return ErrorCode.FAILED_TO_GET_STORAGE_POOLS_FROM_SIO;
                }

                Long spId = null;
                // Matches the exact name "default". If several pools match, the last one wins. A
                // pool with a null name throws, which ends as RUNTIME_EXCEPTION.
                for (StoragePoolObj sp : spsInPd) {
                    if (sp.getName().equals("default")) {
                        spId = sp.getId();
                    }
                }
                // A protection domain with no "default" pool is reported as
                // STORAGE_POOL_NOT_FOUND, not as success.
                if(spId==null){
                    log.error("storage pool wasn't found in pd");
                    result = ErrorCode.STORAGE_POOL_NOT_FOUND;
                } else {
                    try{
                        _mdmCmdService.removeSP(mdmId, spId);
                        log.info("removed sp " + spId + " from pd " + pdId);
                    } catch (PluginServiceException e) {
                        log.error("failed to remove sp " + spId + " from pd " + pdId);
                        result = e.getErrorCode();
                    }
                }
            } catch(Throwable e){
                log.error("Received runtime exception while deleting default storage pool in PD " + removeSpTask.getPdName(), e);
                result = ErrorCode.RUNTIME_EXCEPTION;
            }

            return result;
        }

        /**
         * Works on one VM deployment task; its host name selects which RDM, VMDK and datastore
         * tasks are read.
         */
        public class SDSDeployer implements Runnable {

            // SDS specifics
            private VmDeploymentTask sdsVmDeploymentTask;
            private boolean isInstallProcess = true;

            public SDSDeployer(VmDeploymentTask task) {
                this.sdsVmDeploymentTask = task;
            }

            @Override
            public void run() {
                // Device configuration starts only after the SDS install succeeds and the
                // deployment has not been stopped. The CommandResult of configureDevices is not
                // used here.
                boolean isSucceeded = runSdsInstaller(sdsVmDeploymentTask);
                if (!isSucceeded){
                    return;
                }

                if (!canContinueDeployment()){
                    return;
                }

                configureDevices();
            }

            /////////////////////////////////////
            //Configure devices methods//////////
            /////////////////////////////////////

            public CommandResult updateMemory(){
                log(sdsVmDeploymentTask, LogLevel.INFO, "updateMemory()");
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                try {
                    // The Long memory size is narrowed with intValue(). Only
                    // PluginServiceException is caught, and its code and event data are copied
                    // into the result.
                    MemoryHotAddServiceImpl.addMemoryToVm(sdsVmDeploymentTask.getMemorySizeInMb().intValue(), sdsVmDeploymentTask.getMgmtIp(), pluginVmwareService);
                    log(sdsVmDeploymentTask, LogLevel.INFO, "successfully updated memory");
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "failed to update memory", e);
                    result.setErrorCode(e.getErrorCode());
                    result.setEventData(e.getData());
                }
                return result;
            }

            /**
             * Each stage is assigned before its work starts, so a failure marks only the tasks of
             * the stage that was running. A failure during SetSpareCapacities matches no task list
             * in failTasks, so no task is changed.
             */
            public CommandResult configureDevices() {
                log(sdsVmDeploymentTask, LogLevel.INFO, "configureDevices()");
                ConfigureDevicesStage stage = ConfigureDevicesStage.CreateDs;
                try{
                    // check for existing vmdks in the datastores
                    checkForUsedExistingVmdks();
                    createDatastores();
                    stage = ConfigureDevicesStage.CreateDevs;
                    Map<Integer, List<Integer>> controllersMap = getControllersMap();
                    // Out parameter for Util.shouldTryCreatingControllers. Its first element is
                    // read only when shouldCreateControllers is true; if the list is empty then,
                    // get(0) throws and the result is RUNTIME_EXCEPTION.
                    LinkedList<Boolean> hasEnoughControllersToCreate = new LinkedList<>();
                    boolean shouldCreateControllers = Util.shouldTryCreatingControllers(
                            controllersMap,
                            deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask, false).size(),
                            hasEnoughControllersToCreate);
                    boolean needToReboot = false;
                    if(shouldCreateControllers){
                        if(!hasEnoughControllersToCreate.get(0)){
                            log.info(String.format("There are not enough available slots for all the devices for SVM %s", sdsVmDeploymentTask.getVmId()));
                            CommandResult result = new CommandResult(ErrorCode.NOT_ENOUGH_AVAILABLE_SLOTS);
                            // Lack of slots fails the CreateDevs tasks and stops before any
                            // controller or device is added.
                            failTasks(stage, result);
                            return result;
                        }
                        else{
                            needToReboot = createControllersIfMissing(sdsVmDeploymentTask.getVmId(), sdsVmDeploymentTask);
                            if (needToReboot){
                                log.info(String.format("Added missing controllers for SVM %s. Need to reboot SVM to continue deployment",
                                        sdsVmDeploymentTask.getVmId()));
                            }
                        }
                    }

                    List<RdmDeviceCreationSpec> rdmCreationSpecs = getRdmDeviceCreationSpecs(
                            controllersMap);
                    List<VmdkDeviceCreationSpec> vmdkCreationSpecs = getVmdkDeviceCreationSpecs(
                            controllersMap);
                    boolean succeededReconfigureVm = reconfigureVmWithAddDevicesSpec(rdmCreationSpecs, vmdkCreationSpecs, deviceTasksMngr);
                    // Device paths are read even when reconfiguration failed, so the devices that
                    // were added still get their paths and names.
                    List<String> allDevicePaths = getDevicePathsFromVm();

                    if(!succeededReconfigureVm){
                        // A partial failure continues with the devices that were added. If none
                        // were added, this returns without calling failTasks, because the helper
                        // already marked the tasks. A pending reboot takes precedence over the
                        // generic error.
                        boolean someDevicesWereAdded = updateAddDeviceTasksStatusAfterPartialFailure(needToReboot);
                        if(!someDevicesWereAdded){
                            if(needToReboot){
                                return new CommandResult(ErrorCode.PENDING_REBOOT_AFTER_ADDING_CONTROLLERS);
                            }
                            return new CommandResult(ErrorCode.VMWARE_CANNOT_ADD_DEVICES_TO_VM);
                        }
                    }
                    updateDevicePathsAndNames(allDevicePaths);
                    stage = ConfigureDevicesStage.AddSdsDevs;
                    addSdsDevices();
                    stage = ConfigureDevicesStage.SetSpareCapacities;
                    setSpareCapacities();
                }catch(MethodInterruptedException e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught exception", e);
                    failTasks(stage, e.getResult());
                    return e.getResult();
                }catch (PluginServiceException e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught exception", e);
                    CommandResult res = new CommandResult(e.getErrorCode());
                    failTasks(stage, res);
                    return res;
                }catch (Throwable e){
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to configure devices, caught unexpected exception", e);
                    // The exception message becomes the event data; failTasks copies it into error
                    // details only when it is a String.
                    CommandResult res = new CommandResult(ErrorCode.RUNTIME_EXCEPTION, e.getMessage());
                    failTasks(stage, res);
                    return res;
                }

                return new CommandResult(ErrorCode.SUCCESS);
            }

            /**
             * Marks only tasks not yet SUCCEEDED as FAILED, then persists the whole list. A
             * persistence error is logged and swallowed, so the caller still returns its original
             * result.
             */
            private void failTasks(ConfigureDevicesStage stage,CommandResult result){
                log(sdsVmDeploymentTask, LogLevel.INFO, "failing tasks for stage " + stage.name());
                try {
                    List<? extends DeployTask> tasks = null;
                    if(stage == ConfigureDevicesStage.AddSdsDevs){
                        tasks = deviceTasksMngr.getAddSdsDeviceTasksForHost(sdsVmDeploymentTask);
                    }else if(stage == ConfigureDevicesStage.CreateDevs){
                        tasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                    }else if(stage == ConfigureDevicesStage.CreateDs){
                        tasks = deviceTasksMngr.getCreateDsTasks(sdsVmDeploymentTask.getHostname());
                    }

                    if (tasks != null){
                        for (DeployTask deployTask: tasks){
                            if(deployTask.getStatus() != TaskStatus.SUCCEEDED){
                                deployTask.setErrorCode(result.getErrorCode());
                                // The instanceof check alone already excludes null; event data of
                                // any other type is dropped.
                                if(result.getEventData() != null && result.getEventData() instanceof String){
                                    deployTask.setErrorDetails((String)result.getEventData());
                                }
                                deployTask.setStatus(TaskStatus.FAILED);
                            }
                        }
                        deviceTasksMngr.updateTasksStatus(tasks);
                    }
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't fail tasks", e);
                }
            }

            /**
             * A task counts as added when its vmdk name appears among the VM's disks. Error codes
             * already set on tasks are kept. Missing devices get
             * PENDING_REBOOT_AFTER_ADDING_CONTROLLERS when controllers were just added, otherwise
             * VMWARE_CANNOT_ADD_DEVICES_TO_VM.
             */
            private boolean updateAddDeviceTasksStatusAfterPartialFailure(boolean needToReboot) {
                log(sdsVmDeploymentTask, LogLevel.INFO, "updateAddDeviceTasksStatusAfterPartialFailure()");
                boolean foundDevicesAdded = false;
                try {
                    List<AddDeviceTask> allAddDeviceTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                    Map<String, String> vmdkNameToIdMap = VmDevicesService.getVmdkNameToDiskObjectIdMap(pluginVmwareService, sdsVmDeploymentTask.getMgmtIp());
                    for (AddDeviceTask addDeviceTask : allAddDeviceTasks) {
                        String vmdkName = addDeviceTask.getVmdkName();
                        if(vmdkNameToIdMap.containsKey(vmdkName)){
                            setTaskStatus(addDeviceTask, TaskStatus.SUCCEEDED, isInstallProcess);
                            foundDevicesAdded = true;
                        }
                        else{
                            setTaskStatus(addDeviceTask, TaskStatus.FAILED, isInstallProcess);
                            if(addDeviceTask.getErrorCode() == null) {
                                if (needToReboot) {
                                    addDeviceTask.setErrorCode(ErrorCode.PENDING_REBOOT_AFTER_ADDING_CONTROLLERS);
                                } else {
                                    addDeviceTask.setErrorCode(ErrorCode.VMWARE_CANNOT_ADD_DEVICES_TO_VM);
                                }
                            }
                        }
                    }
                    deviceTasksMngr.updateTasksStatus(allAddDeviceTasks);
                    return foundDevicesAdded;
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't update add device tasks", e);
                    // A persistence or lookup error returns false, so the caller treats it as if
                    // no device was added.
                    return false;
                }
            }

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

            /**
             * Adds the prepared RDM and vmdk devices to the SDS VM and tracks the related
             * add-device tasks. It returns true only when the devices were added and none had to
             * be removed for not being eager zeroed. Read or save failures before the add throw
             * MethodInterruptedException instead.
             */
            private boolean reconfigureVmWithAddDevicesSpec(List<RdmDeviceCreationSpec> rdmCreationSpecs, List<VmdkDeviceCreationSpec> vmdkCreationSpecs
                    , DeviceTasksMngr deviceTasksMngr) throws MethodInterruptedException {
                log(sdsVmDeploymentTask, LogLevel.INFO, new StringBuilder()
                        .append("reconfigureVmWithAddDevicesSpec(")
                        .append(":rdmCreationSpecs = [").append(rdmCreationSpecs).append("]")
                        .append(", vmdkCreationSpecs = ").append("[").append(vmdkCreationSpecs).append("]")
                        .append(", deviceTasksMngr = [").append(deviceTasksMngr).append("]")
                        .append(")")
                        .toString());
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);

                interruptIfProcessStopped();

                log(sdsVmDeploymentTask, LogLevel.INFO, "Starting reconfigure vm " + sdsVmDeploymentTask.getMgmtIp() + " with devices creation specs");

                TaskWrapper reconfigureTask = null;
                List<AddDeviceTask> tasksToContinue;
                List<AddDeviceTask> allTasks;
                try {
                    allTasks = deviceTasksMngr.getAllAddDeviceTasks(sdsVmDeploymentTask);
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"couldn't get deployment log ", e);
                    result.setErrorCode(ErrorCode.CANNOT_READ_DEPLOYMENT_LOG);
                    throw new MethodInterruptedException(result);
                }

                tasksToContinue = new LinkedList<>();
                for (AddDeviceTask task : allTasks) {
                    // Tasks that already failed are left out. They are never marked started, never
                    // saved again below, and never set to SUCCEEDED.
                    if (task.getStatus() != TaskStatus.FAILED) {
                        tasksToContinue.add(task);
                    }
                }

                try {
                    // Statuses are persisted before VMware is touched. If that save fails, the
                    // whole deployment is interrupted and no device is added.
                    setTasksStarted(tasksToContinue, isInstallProcess);
                    deviceTasksMngr.updateTasksStatus(tasksToContinue);
                } catch (PluginServiceException e) {
                    result.setErrorCode(ErrorCode.CANNOT_UPDATE_DEPLOYMENT_CFG);
                    throw new MethodInterruptedException(result);
                }

                try {
                    // The install path blocks on addDevices. The other path starts an async
                    // reconfigure and hands the VMware task to the manager, so it can be found
                    // while it runs. That handoff assumes the manager is a DevicesTasksMngeImpl.
                    if (isInstallProcess) {
                        // The VM id is looked up from the management IP only once and cached on
                        // the deployment task. Later calls, including removeDevices, reuse it.
                        if (sdsVmDeploymentTask.getVmId() == null) {
                            sdsVmDeploymentTask.setVmId(pluginVmwareService.getVirtualMachineInfo(sdsVmDeploymentTask.getMgmtIp()).getId());
                        }
                        pluginVmwareService.addDevices(sdsVmDeploymentTask.getVmId(), rdmCreationSpecs, vmdkCreationSpecs);
                    } else {
                        reconfigureTask = pluginVmwareService.addDevicesAsync(sdsVmDeploymentTask.getVmId(), rdmCreationSpecs, vmdkCreationSpecs);
                        ((DevicesTasksMngeImpl) deviceTasksMngr).setReconfigureTask(reconfigureTask);
                    }
                } catch (Exception e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to reconfigure vm " + sdsVmDeploymentTask.getMgmtIp()
                            + " with devices:\n" + createLogForDiskSpec(rdmCreationSpecs, vmdkCreationSpecs), e);
                    // Any failure here returns false without changing task statuses. The tasks
                    // stay in the started state that was already persisted.
                    return false;
                }

                // Only the non-install path sets reconfigureTask, so polling happens only there.
                // The install path has already waited inside addDevices.
                if (reconfigureTask != null) {
                    final long SLEEP_PERIOD_IN_MS = 5000;
                    final int MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS = 3;
                    int consecutiveFailures = 0;
                    int taskStatus = 0;
                    // poll the async reconfigure task until it completes or its status can't be read repeatedly
                    while (taskStatus < 100 && consecutiveFailures < MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS) {
                        try {
                            log(sdsVmDeploymentTask, LogLevel.INFO,"trying to get reconfigure task status % from vmware");
                            taskStatus = pluginVmwareService.getTaskStatus(reconfigureTask);
                            log(sdsVmDeploymentTask, LogLevel.INFO,"got task status "+taskStatus+"%");
                            consecutiveFailures = 0;
                        } catch (RemoteException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status % from vmware", e);
                            consecutiveFailures++;
                        } catch (TaskException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status % from vmware", e);
                            consecutiveFailures++;
                        }

                        try {
                            // An interrupt during the sleep is swallowed. The loop keeps polling
                            // and the thread's interrupt flag is not restored.
                            Thread.sleep(SLEEP_PERIOD_IN_MS);
                        } catch (InterruptedException ignored) {}
                    }

                    // The loop stops as soon as the counter reaches the limit, so equality is
                    // enough to tell a failure exit from completion.
                    if (consecutiveFailures == MAX_CONSECUTIVE_FAILS_TO_GET_TASK_STATUS) {
                        log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to get reconfigure task status - 3 times. failing tasks");
                        throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_TASK_STATUS));
                    }
                }

                log(sdsVmDeploymentTask, LogLevel.INFO,"successfully added devices");

                // Added disks can take time to show in the VM's disk list. Waiting here keeps the
                // eager-zero check below from missing them.
                verifyDevicesAddedToVmwareInventory(vmdkCreationSpecs, rdmCreationSpecs);

                List<String> devicesToRemove = null;
                if (vmdkCreationSpecs.size() > 0) {
                    List<AddExistingVmdkTask> addExistingVmdkTasks;
                    List<VMVirtualDisk> vmDisks;
                    try {
                        log(sdsVmDeploymentTask, LogLevel.INFO,"checking if some devices are not eager zeroed...");

                        addExistingVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname());
                        vmDisks = pluginVmwareService.getVirtualMachineDisks(sdsVmDeploymentTask.getMgmtIp());
                        devicesToRemove = new LinkedList<>();
                        // Existing vmdks are matched to VM disks by cropped file name. Each match
                        // that is not eager zeroed fails its task and is queued for removal.
                        for (AddExistingVmdkTask addExistingVmdkTask : addExistingVmdkTasks) {
                            String vmdkName = cropVmdkName(addExistingVmdkTask.getVmdkName());
                            for (VMVirtualDisk vmDisk : vmDisks) {
                                if (vmdkName.equals(cropVmdkName(vmDisk.getFileName()))) {
                                    if (!vmDisk.isEagerZeroed()) {
                                        log(sdsVmDeploymentTask, LogLevel.INFO,"device " + vmDisk.getFileName() + " is not eager zeroed. will remove.");
                                        devicesToRemove.add(vmDisk.getDiskObjectId());
                                        addExistingVmdkTask.setErrorCode(ErrorCode.VMWARE_DISK_ADDED_IS_NOT_EAGER_ZEROED);
                                        setTaskStatus(addExistingVmdkTask, TaskStatus.FAILED, isInstallProcess);
                                    }
                                }
                            }
                        }
                    } catch (PluginServiceException e) {
                        // If the disk list can't be read, devicesToRemove stays null, or partial
                        // if the failure comes later. It is then treated as nothing to remove, and
                        // the continuing tasks are marked SUCCEEDED.
                        log(LogLevel.ERROR,"couldn't get vm disks after devices addition", e);
                    }

                    if (!SwitchSdcModeHelper.isNullOrEmpty(devicesToRemove)) {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "removing non-eager zeroed devices");
                        try {
                            // removeDevices takes one flag per device id, in the same order. Here
                            // every flag is false.
                            LinkedList<Boolean> falseList = createClonedList(false, devicesToRemove.size());
                            pluginVmwareService.removeDevices(sdsVmDeploymentTask.getVmId(), devicesToRemove, falseList);
                        } catch (PluginServiceException e) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"couldn't remove devices", e);
                        }
                    } else {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "no non-eager zeroed devices to remove");
                    }
                }

                try {
                    deviceTasksMngr.updateTasksStatus(tasksToContinue);
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to save tasks status", e);
                }

                // One removed device is enough to keep every continuing task from being marked
                // SUCCEEDED and to make the method return false.
                boolean foundDevsToRemove = !SwitchSdcModeHelper.isNullOrEmpty(devicesToRemove);
                if (!foundDevsToRemove) {
                    setTasksStatus(tasksToContinue, TaskStatus.SUCCEEDED, isInstallProcess);
                }

                return !foundDevsToRemove;
            }

            /**
             * Re-reads the VM's disks until every vmdk and RDM spec name appears. It makes at most
             * 6 reads with 10 s sleeps between them, so the wait is up to about 50 s. It returns
             * false at once if the disk list can't be read, and false if names are still missing
             * after the last read.
             */
            private boolean verifyDevicesAddedToVmwareInventory(List<VmdkDeviceCreationSpec> vmdkCreationSpecs, List<RdmDeviceCreationSpec> rdmCreationSpecs) {
                log.info("Start verifying that the devices has actually been added to vmware inventory");

                int retryNum = 1;
                final int maxRetries = 6;
                boolean performRetry = false;

                do {
                    log.info("Retry number " + retryNum);
                    retryNum++;
                    performRetry = false;

                    List<VMVirtualDisk> disks;
                    try {
                        disks = pluginVmwareService.getVirtualMachineDisks(sdsVmDeploymentTask.getMgmtIp());
                    } catch (PluginServiceException e) {
                        return false;
                    }

                    // Gather the names of the existing vmdks
                    Set<String> existingVmdkNames = new HashSet<>();
                    for (VMVirtualDisk vmDisk : disks) {
                        existingVmdkNames.add(cropVmdkName(vmDisk.getFileName()));
                    }

                    // Verify that all the created vmdk specs are in the existing vmdk names list
                    for (VmdkDeviceCreationSpec createdVmdkSpec : vmdkCreationSpecs) {
                        String vmdkName = cropVmdkName(createdVmdkSpec.getVmdkFileName());
                        if (!existingVmdkNames.contains(vmdkName)) {
                            log.info(String.format("Vmdk %s does not appear in VM %s. Going to sleep for 10 seconds...",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                            performRetry = true;
                            break;
                        } else {
                            log.info(String.format("Vmdk %s appears in VM %s",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                        }
                    }

                    // Verify that all the created rdm specs are in the existing vmdk names list
                    for (RdmDeviceCreationSpec createdRdmSpec : rdmCreationSpecs) {
                        String vmdkName = cropVmdkName(createdRdmSpec.getVmdkFileName());
                        if (!existingVmdkNames.contains(vmdkName)) {
                            log.info(String.format("Vmdk %s does not appear in VM %s. Going to sleep for 10 seconds...",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                            performRetry = true;
                            break;
                        } else {
                            log.info(String.format("Vmdk %s appears in VM %s",
                                    vmdkName, sdsVmDeploymentTask.getMgmtIp()));
                        }
                    }

                    // retryNum has already been incremented. A sleep happens only when another
                    // read will follow, so the sixth read ends the loop without sleeping.
                    if (performRetry && retryNum <= maxRetries) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    } else {
                        break;
                    }
                } while (retryNum <= maxRetries);

                if (performRetry) {
                    log.error("Not all the added vmdks appear in VM " + sdsVmDeploymentTask.getMgmtIp());
                }

                return !performRetry;
            }

            private String createLogForDiskSpec(List<RdmDeviceCreationSpec> rdmCreationSpecs, List<VmdkDeviceCreationSpec> vmdkCreationSpecs) {
                StringBuilder builder = new StringBuilder();
                builder.append("RDMs:\n");
                for (RdmDeviceCreationSpec rdm : rdmCreationSpecs) {
                    builder.append(rdm.toString());
                }
                builder.append("\nVMDKs:\n");
                for (VmdkDeviceCreationSpec vmdk : vmdkCreationSpecs) {
                    builder.append(vmdk.toString());
                }
                return builder.toString();
            }

            /**
             * Keeps the text after the last '/' and drops the last extension. For example, "[ds]
             * vm/disk1.vmdk" becomes "disk1". A name without '/' keeps any datastore prefix: "[ds]
             * disk1.vmdk" becomes "[ds] disk1". A null name throws NullPointerException.
             */
            private String cropVmdkName(String vmdkName) {
                if (vmdkName.contains("/")) {
                    vmdkName = vmdkName.substring(vmdkName.lastIndexOf("/")+1);
                }
                if (vmdkName.contains(".")) {
                    vmdkName = vmdkName.substring(0, vmdkName.lastIndexOf("."));
                }
                return vmdkName;
            }

            /**
             * Returns a list of size copies of val. A size of 0 gives an empty list.
             */
            private LinkedList<Boolean> createClonedList(boolean val, int size) {
                LinkedList<Boolean> list = new LinkedList<>();
                for (int i=0; i<size; i++) {
                    list.add(val);
                }
                return list;
            }

            /**
             * Wraps the outer lookup and turns its PluginServiceException into
             * MethodInterruptedException with the same error code.
             */
            private Map<Integer, List<Integer>> getControllersMap() throws MethodInterruptedException {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                log(sdsVmDeploymentTask, LogLevel.INFO,"Getting SCSI controllers info for vm " + sdsVmDeploymentTask.getMgmtIp());
                try {
                    return InstallWizardServiceImpl.this.getControllersMap(isInstallProcess, pluginVmwareService, sdsVmDeploymentTask.getMgmtIp());
                } catch (PluginServiceException e) {
                    result.setErrorCode(e.getErrorCode());
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"Could not get Controllers map for " + sdsVmDeploymentTask.getMgmtIp(), e);
                    throw new MethodInterruptedException(result);
                }
            }

            /**
             * Builds specs for existing-vmdk tasks first, then for create-vmdk tasks, each at a
             * bus/slot taken from controllersMap. If any task gets no placement, the whole build
             * aborts. A datastore that is missing or not local fails only that existing-vmdk task,
             * and that task is skipped.
             */
            private LinkedList<VmdkDeviceCreationSpec> getVmdkDeviceCreationSpecs(Map<Integer, List<Integer>> controllersMap) throws MethodInterruptedException {
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                LinkedList<VmdkDeviceCreationSpec> vmdkCreationSpecs = new LinkedList<>();
                try {
                    List<AddExistingVmdkTask> addExistingVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(sdsVmDeploymentTask.getHostname());
                    if (!addExistingVmdkTasks.isEmpty()) {
                        log(sdsVmDeploymentTask, LogLevel.INFO,"Getting vmdk additions creation specs");
                    }
                    for (AddExistingVmdkTask task : addExistingVmdkTasks) {
                        // The placement is requested before the datastore checks, so it is also
                        // requested for tasks that are then skipped.
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 0, 3);

                        if (devicePlacement == null) {
                            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to retrieve bus/slot for " + task.getHostname() + " :" + task.getVmdkName());
                            throw new MethodInterruptedException(result);
                        }

                        DataStore datastore = null;
                        try {
                            log.info("Getting datastore information for " + task.getDsName());
                            datastore = pluginVmwareService.getDatastore(task.getHostname(), task.getDsName());
                        } catch (DatastoreNotFoundException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        } catch (RemoteException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        } catch (HostNotFoundException e) {
                            log.error("Failed getting datastore information for " + task.getDsName(), e);
                            setTaskFailed(task, ErrorCode.VMWARE_CANNOT_RETRIEVE_DATASTORE, e.getMessage());
                            continue;
                        }

                        log.info("Got datastore information. Checking if it's local");
                        if (!datastore.isLocal()) {
                            task.setErrorCode(ErrorCode.VMWARE_DATASTORE_IS_NOT_LOCAL);
                            setTaskStatus(task, TaskStatus.FAILED, isInstallProcess);
                            log.error("datastore " + datastore.getName() + " is remote. failing task");
                            continue;
                        }
                        log.info("datastore " + datastore.getName() + " is local. continuing...");

                        log(sdsVmDeploymentTask, LogLevel.INFO,"slot for " + task.getDeviceId() + ":" + devicePlacement.getKey() + "," + devicePlacement.getValue());
                        // The task stores the name without an extension, so ".vmdk" is appended
                        // here. cropVmdkName strips it again when names are compared.
                        VmdkDeviceCreationSpec existingVmdkSpec = new VmdkDeviceCreationSpec(task.getDsName(), task.getVmdkName()+".vmdk",
                                0L, false, false, devicePlacement.getKey(), devicePlacement.getValue());
                        vmdkCreationSpecs.add(existingVmdkSpec);
                    }

                    for (CreateVmdkTask task : deviceTasksMngr.getCreateVmdkTasks(sdsVmDeploymentTask.getHostname())) {
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 0, 3);

                        if (devicePlacement == null) {
                            log(sdsVmDeploymentTask, LogLevel.ERROR,"failed to retrieve bus/slot for " + task.getHostname() + " :" + task.getVmdkName());
                            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                            throw new MethodInterruptedException(result);
                        }

                        log(sdsVmDeploymentTask, LogLevel.INFO,"slot for " + task.getDeviceId() + ":" + devicePlacement.getKey() + "," + devicePlacement.getValue());
                        // New disks get their size from the task, and their eager-zero setting
                        // comes from the server config. When that setting is off, the check after
                        // the add fails only existing vmdks, not these.
                        VmdkDeviceCreationSpec newDeviceSpec = new VmdkDeviceCreationSpec(task.getDsName(), task.getVmdkName()+".vmdk",
                                getVmdkSize(task), true, _persistenceService.getServerConfig().isVmdkEagerZeroed(),
                                devicePlacement.getKey(), devicePlacement.getValue());
                        vmdkCreationSpecs.add(newDeviceSpec);
                    }

                    // An empty list is returned when the host has no vmdk tasks.
                    return vmdkCreationSpecs;
                } catch (PluginServiceException e) {
                    log(sdsVmDeploymentTask, LogLevel.ERROR,"getVmdkDeviceCreationSpecs failed with exception ", e);
                    result.setErrorCode(e.getErrorCode());
                    throw new MethodInterruptedException(result);
                }
            }

            /**
             * Gets the rdm device spec creations.
             *
             * @param controllersMap the controller map
             * @return the rdm device specs
             * @throws MethodInterruptedException if the tasks cannot be read or no free slot is found
             */
            private LinkedList<RdmDeviceCreationSpec> getRdmDeviceCreationSpecs(Map<Integer, List<Integer>> controllersMap)
                    throws
                    MethodInterruptedException
            {
                // Starts as SUCCESS; the error code is set only just before a
                // MethodInterruptedException is thrown.
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                LinkedList<RdmDeviceCreationSpec> rdmDeviceCreationSpecs = new LinkedList<RdmDeviceCreationSpec>();
                try
                {
                    List<CreateRdmTask> createRdmTasks = deviceTasksMngr.getCreateRdmTasks(sdsVmDeploymentTask
                            .getHostname());
                    // An empty task list gives an empty spec list and no log line.
                    if (!createRdmTasks.isEmpty())
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Getting rdm device creation specs");
                    for (CreateRdmTask task : createRdmTasks)
                    {
                        // A free bus/slot is first sought with getDevicePlacement(controllersMap,
                        // 1, 3) and only then with (0, 0). If both return null, the whole spec
                        // list is abandoned with
                        // VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER rather than skipping
                        // the one task.
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 1, 3);
                        if (devicePlacement == null)
                        {
                            devicePlacement = getDevicePlacement(controllersMap, 0, 0);
                            if (devicePlacement == null)
                            {
                                log(sdsVmDeploymentTask, LogLevel.ERROR,
                                        "failed to retrieve bus/slot for " + task.getHostname() + " :"
                                                + task.getVmdkName());
                                result
                                        .setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                                throw new MethodInterruptedException(result);
                            }
                        }
                        log(sdsVmDeploymentTask, LogLevel.INFO, "slot for " + task.getDeviceId() + ":"
                                + devicePlacement.getKey() + "," + devicePlacement.getValue());

                        // The VMDK file name is the task's VMDK name with ".vmdk" appended. Specs
                        // are added in task order.
                        RdmDeviceCreationSpec rdmDeviceCreationSpec = new RdmDeviceCreationSpec(task.getDsName(), task
                                .getVmdkName()
                                + ".vmdk", devicePlacement.getKey(), devicePlacement.getValue(), task.getDeviceId());
                        rdmDeviceCreationSpecs.add(rdmDeviceCreationSpec);
                    }
                }
                catch (PluginServiceException e)
                {
                    result.setErrorCode(e.getErrorCode());
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to get rdm creation specs", e);
                    throw new MethodInterruptedException(result);
                }
                return rdmDeviceCreationSpecs;
            }

            private long getVmdkSize(CreateVmdkTask task)
            {
                long TEN_GB_IN_KB = 10485760L;
                // Integer division, then 10485760 (10 × 1024 × 1024) is taken off. For example,
                // 107374182400 / 1024 = 104857600, minus 10485760 gives 94371840. Device sizes
                // below 10737418240 give a negative result, since nothing clamps it.
                return (task.getDeviceSize() / 1024) - TEN_GB_IN_KB;
            }

            /**
             * Creates the datastores defined for that vm. <br>
             * If datastore was successfully created - set the tasks's status to SUCCEEDED <br>
             * If datastore already exists - set the tasks's status to SUCCEEDED <br>
             * If datastore creation failed - set the tasks's status to FAILED, with error code and text
             *
             * @throws MethodInterruptedException
             */
            private void createDatastores() throws MethodInterruptedException
            {

                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                List<CreateDSTask> createDsTasks;
                try
                {
                    createDsTasks = deviceTasksMngr.getCreateDsTasks(sdsVmDeploymentTask.getHostname());
                }
                catch (PluginServiceException e)
                {
                    // The cause of the read failure is not kept; the caller sees only
                    // CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG.
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Unable to get tasks from deployment config file");
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    throw new MethodInterruptedException(result);
                }
                // With no tasks the method returns quietly, without the "Starting" log line.
                if (createDsTasks.size() == 0)
                {
                    return;
                }
                log(sdsVmDeploymentTask, LogLevel.INFO, "Starting to create datastores");
                for (CreateDSTask createDSTask : createDsTasks)
                {
                    // check if process was flagged to be stopped
                    interruptIfProcessStopped();

                    try
                    {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Creating datastore " + createDSTask.getDsName());
                        // Create the datastore according to the details in the task list
                        pluginVmwareService.createDatastore(createDSTask.getHostname(), createDSTask.getDsName(),
                                createDSTask.getDeviceId());
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Created datastore " + createDSTask.getDsName());
                        // if the creation was successful, set the task's status to SUCCESS
                        createDSTask.setStatus(TaskStatus.SUCCEEDED);
                    }
                    catch (DatastoreAlreadyExistsException dsAlreadyExistsException)
                    {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "The datastore " + createDSTask.getDsName()
                                + " already exists, update the task state to SUCCESS");
                        createDSTask.setStatus(TaskStatus.SUCCEEDED);
                    }
                    catch (Exception e)
                    {
                        log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't create datastore "
                                + createDSTask.getDsName(), e);
                        result.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_DATASTORE);
                        result.setEventData(formatErrorDetails(e.getMessage()));
                        createDSTask.setStatus(TaskStatus.FAILED);
                        createDSTask.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_DATASTORE);
                        createDSTask.setErrorDetails(formatErrorDetails(e.getMessage()));
                    }
                    // Update the task list status
                    try
                    {
                        deviceTasksMngr.updateTaskStatus(createDSTask);
                    }
                    catch (PluginServiceException updateConfigException)
                    {
                        log(sdsVmDeploymentTask, LogLevel.ERROR, "Unable to update deployment configuration file",
                                updateConfigException);
                        result.setErrorCode(ErrorCode.CANNOT_UPDATE_DEPLOYMENT_CFG);
                        throw new MethodInterruptedException(result);
                    }
                }
            }

            public void setIsInstallProcess(boolean isInstallProcess)
            {
                this.isInstallProcess = isInstallProcess;
            }
        }

        public List<String> getAvailableVmdkFiles()
        {
            log.info("getAvailableVmdkFiles()");
            // This local list, not the Installer field of the same name, is filled and returned;
            // the field is left unchanged.
            List<String> availableVmdks = new ArrayList<String>();
            // retrieve add existing vmdk tasks from deployment configuration file;
            List<AddExistingVmdkTask> attachVmdkTasks;
            try
            {
                attachVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(null);
                // No tasks, or a null list, gives an empty result instead of an error.
                if (attachVmdkTasks == null || attachVmdkTasks.isEmpty())
                {
                    return availableVmdks;
                }
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Could not get Add Existing VMDK tasks", e);
                return availableVmdks;
            }

            List<String> vmdks = new ArrayList<String>();
            for (AddExistingVmdkTask task : attachVmdkTasks)
            {
                vmdks.add(task.getVmdkName());
            }

            availableVmdks = pluginVmwareService.getAvailableVmdkFiles(vmdks, attachVmdkTasks);
            log.info("available vmdks: " + availableVmdks);
            return availableVmdks;
        }
    }

    /**
     * Matching is exact and case-sensitive. Null and any unknown string both give UNDEFINED;
     * "MDM1" and "MDM2" give the primary and secondary MDM.
     */
    private ScaleIORole transformRole(String role)
    {
        if (role == null)
            return ScaleIORole.UNDEFINED;
        else if (role.equals("MDM1"))
            return ScaleIORole.PRIMARY_MDM;
        else if (role.equals("MDM2"))
            return ScaleIORole.SECONDARY_MDM;
        else if (role.equals("TB"))
            return ScaleIORole.TB;
        else if (role.equals("SDS"))
            return ScaleIORole.SDS;
        else if (role.equals("SDC"))
            return ScaleIORole.SDC;
        else if (role.equals("ISCSI_TARGET"))
            return ScaleIORole.ISCSI_TARGET;
        else if (role.equals("LIA"))
            return ScaleIORole.LIA;
        else if (role.equals("CALL_HOME"))
            return ScaleIORole.CALL_HOME;

        return ScaleIORole.UNDEFINED;
    }

    /**
     * Connect to VCenter server.
     *
     * @param vCenterName the v center name
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    @Override
    public VMwareClient connectToVCenter(String vCenterName) throws PluginServiceException
    {
        UserSession session = _userSessionService.getUserSession();
        return connectToVCenter(vCenterName, session);
    }

    /**
     * Connect to first VCenter server.
     *
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    private VMwareClient connectToFirstVCenter() throws PluginServiceException
    {
        UserSession session = _userSessionService.getUserSession();
        return connectToVCenter(null, session);
    }

    /**
     * Connect to named VCenter server.
     *
     * @param vCenterName the v center name
     * @param session the session
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    private VMwareClient connectToVCenter(String vCenterName, UserSession session) throws PluginServiceException
    {
        String vCenterUrl;
        String vCenterSessionId;
        VMwareClient vCenter;

        // The session is needed for its server list, which supplies each vCenter's service URL and
        // session cookie.
        if (session == null)
        {
            log(LogLevel.ERROR, "Cannot connect to vCenter " + vCenterName + " (received userSession = null)");
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);

        }
        vCenterUrl = null;
        vCenterSessionId = null;
        // in case several vCenter are connected we can use the vCenter name to filter
        ServerInfo[] serversInfo = session.serversInfo;

        // With a null name the first server in serversInfo is taken. With a name, the match
        // ignores case and the loop keeps going, so the last matching server wins. An empty array
        // leaves the URL null and ends in VCENTER_NOT_FOUND.
        for (ServerInfo serverInfo : serversInfo)
        {
            if (vCenterName == null)
            {
                vCenterUrl = serverInfo.serviceUrl;
                vCenterSessionId = serverInfo.sessionCookie;
                break;
            }

            if (vCenterName.equalsIgnoreCase(serverInfo.name))
            {
                vCenterUrl = serverInfo.serviceUrl;
                vCenterSessionId = serverInfo.sessionCookie;
            }
        }

        // Both the URL and the session cookie are needed for connect; if either is missing for the
        // chosen server, the result is VCENTER_NOT_FOUND.
        if (vCenterUrl == null || vCenterSessionId == null)
        {
            log(LogLevel.ERROR, "Cannot retrieve userSession for vCenter " + vCenterName);
            throw new PluginServiceException(ErrorCode.VCENTER_NOT_FOUND);
        }

        log(LogLevel.INFO, "Connecting to vCenter " + vCenterName);
        try
        {
            vCenter = _vmwareService.connect(vCenterUrl, vCenterSessionId);
        }
        catch (MalformedURLException e)
        {
            log(LogLevel.ERROR, "Was unable to connect to vCenter " + vCenterName, e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());
        }
        catch (RemoteException e)
        {
            log(LogLevel.ERROR, "Was unable to connect to vCenter " + vCenterName, e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());

        }
        log(LogLevel.INFO, "Connected to vCenter " + vCenterName);
        return vCenter;
    }

    /**
     * Gets the available devices for ESX servers.
     *
     * @param hostNames List of Host names
     * @return the available devices for hosts.
     */
    @Override
    public CommandResult getDevicesForHosts(String vCenterName, List<String> hostNames, String svmId)
    {
        log.info("getDevicesForHosts(" +
                ":vCenterName = [" + vCenterName + "]," +
                " hostNames = [" + hostNames + "], " +
                "svmId = [" + svmId + "]" +
                ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);

        VMwareClient client;
        try
        {
            client = connectToVCenter(vCenterName);
        }
        catch (PluginServiceException e)
        {
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
            return result;
        }
        List<ESX> esxs;
        try
        {
            log(LogLevel.INFO, String.format("Call _vmwareService.getHostsData() for: %s", hostNames));
            int parallelismLimit = _persistenceService.getParallelismLimit();
            // The parallelism passed on is min(hostNames.size(), limit). With 3 hosts and a limit
            // of 10 it is 3; with 20 hosts it is 10. hostNames must not be null here.
            esxs = _vmwareService.getHostsData(client, hostNames, hostNames.size() < parallelismLimit ?
                    hostNames.size() : parallelismLimit, true, true);
            log(LogLevel.INFO, "Received hosts data");
        }
        catch (RemoteException e)
        {
            log(LogLevel.ERROR, "Failed to receive hosts data", e);
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
            return result;
        }
        // create one entry per esx including the device details
        List<EsxForView> retList = new ArrayList<EsxForView>();
        // One EsxForView is built per host returned, in the order getHostsData gives them.
        for (final ESX esx : esxs)
        {
            log(LogLevel.INFO, String.format("Start inspecting ESX %s", esx.getName()));
            EsxForView esxForView = new EsxForView(esx.getName(), esx.getIps(), esx.getDatacenterName(),
                    esx.getClusterName(), esx.getVirtualNics(),
                    esx.getConnectionState(), esx.getDatastores(), esx.getVersion(), esx.isInMaintenanceMode());
            log(LogLevel.INFO, String.format("Created ESX object for view: %s", esxForView.toString()));
            List<DeviceForView> devs = new ArrayList<DeviceForView>();
            // since unused devs might have esx os vmdk partition update it's status here
            Set<String> devicesWithVmdkDiagPartition = new HashSet<String>();
            // Called only to fill devicesWithVmdkDiagPartition; the returned disk name is not
            // used. It has to run before the two add calls below, because both read the set.
            getDiskNameWithEsxiOsAndAddDisksWithCoreDump(esx, devicesWithVmdkDiagPartition);

            addEmptyEsxDevices(esx, devs, devicesWithVmdkDiagPartition);
            addDevicesWithVmfs(esx, devs, client, svmId, devicesWithVmdkDiagPartition);
            esxForView.setDevices(devs);
            retList.add(esxForView);
        }

        result.setEventData(retList);
        log(LogLevel.INFO, "Returning from call getDevicesForHosts()");
        return result;
    }

    /*
     * Returns the name of the last disk that looks like it holds the ESXi OS (at least two vmkDiagnostic
     * and five GPT partitions) and collects every disk that has a vmkDiagnostic partition
     */
    private String getDiskNameWithEsxiOsAndAddDisksWithCoreDump(ESX esx, Set<String> devicesWithVmdkDiagPartition)
    {
        String retVal = null;
        for (Disk disk : esx.getDisks().values())
        {
            int vmkDiagnosticCount = 0;
            int gptCount = 0;
            List<DiskPartition> parts = disk.getDiskPartitions();
            for (DiskPartition part : parts)
            {
                if (part.getType().equals("vmkDiagnostic"))
                {
                    vmkDiagnosticCount++;
                }
                else if (part.getType().equals("0xee"))
                {
                    gptCount++;
                }
            }

            // A disk counts as holding the ESXi OS only with at least two vmkDiagnostic and five
            // 0xee (GPT protective) partitions. If several disks qualify, the last one iterated is
            // returned.
            boolean hasEsxI = vmkDiagnosticCount >= 2 && gptCount >= 5;
            if (hasEsxI)
            {
                retVal = disk.getName();
                log.info("disk " + disk.getName() + " has esx os installed on it");
            }

            // This test is separate from the OS test: one vmkDiagnostic partition is enough to
            // mark a disk, whether or not it holds the OS.
            if (vmkDiagnosticCount >= 1)
            {
                devicesWithVmdkDiagPartition.add(disk.getName());
            }
        }
        return retVal;
    }

    @Override
    public CommandResult getDatastoresForEsx(String vCenterName, String esxName)
    {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log(LogLevel.INFO, "Getting datastores for vCenter " + vCenterName + ", esx: " + esxName);

        VMwareClient client;
        try
        {
            client = connectToVCenter(vCenterName);
        }
        catch (PluginServiceException e)
        {
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
            return result;
        }
        ESX hostData;
        try
        {
            List<String> oneHostList = new LinkedList<String>();
            oneHostList.add(esxName);
            // Expects getHostsData to return at least one entry. An empty list throws
            // IndexOutOfBoundsException, which is not caught here.
            hostData = _vmwareService.getHostsData(client, oneHostList, 1, true, true).get(0);
            result.setEventData(hostData.getDatastores());
        }
        catch (RemoteException e)
        {
            log.error("couldn't get hosts data", e);

            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
        }

        return result;
    }

    /**
     * Lists each writable single-extent datastore of the host as a device, sized either by free
     * space (less a reserve when vmdks exist) or by an existing ScaleIO vmdk. Devices already in
     * devs are not added twice.
     */
    private void addDevicesWithVmfs(ESX esx, List<DeviceForView> devs, VMwareClient client, String svmId, Set<String> devicesWithVmdkDiagPartition) {
        log.info(String.format("addDevicesWithVmfs(:esx = [%s], devs = [%s]," +
                        " client = [%s], svmId = [%s], devicesWithVmdkDiagPartition = [%s]" +
                        ")",
                esx, devs, client, svmId, devicesWithVmdkDiagPartition));

        // Go over the datastores of the host and collect the writable single-extent ones
        for (DataStore ds : esx.getDatastores()) {
            log(LogLevel.INFO, String.format("Start inspecting datastore %s for esx %s", ds.getName(), esx.getName()));
            // Datastores with no extents, several extents, or read-only access are skipped.
            if (ds.getExtents() != null && ds.getExtents().size() == 1 && !ds.isReadOnly()) {
                // It's VMFS
                String deviceName = ds.getExtents().get(0);
                Disk datastoreExtent = esx.getDisks().get(deviceName);
                // The extent device is not among the host disks, so the datastore is treated as
                // inactive.
                if (datastoreExtent == null) {
                    {
                        log.warn(String.format("Datastore %s is inactive and device %s on ESX %s can't be found.", ds.getName(), deviceName, esx.getName()));
                    }
                    continue;
                }
                // Datastores that sit on ScaleIO volumes are not offered as devices.
                if (datastoreExtent.getVendor().equals("EMC") && datastoreExtent.getModel().equals("ScaleIO"))
                    continue;

                log(LogLevel.INFO, String.format("Found VMFS on device %s (%s) - continue calculations", deviceName, esx.getName()));

                long availableCapacity = ds.getFreeSpace();
                long expectedVmdkSize = availableCapacity;
                List<VmdkFile> vmdkList = new ArrayList<VmdkFile>();
                // Returns true if the datastore holds any vmdk at all, not only ScaleIO ones.
                // vmdkList receives at most the first ScaleIO vmdk.
                boolean hasVmdkInDs = getExistingScaleioVmdk(client, esx.getName(), ds.getName(), vmdkList);

                // Other vmdks on the datastore mean the spare percentage must be kept free, so the
                // full free space is not offered.
                if (hasVmdkInDs) {
                    log(LogLevel.INFO, String.format("Datastore %s has vmdks on it - should leave 10 percent reserved", ds.getName()));
                    log(LogLevel.INFO, String.format("Start calculating expected vmdk size for %s(%s)", deviceName, esx.getName()));
                    expectedVmdkSize = calcExpectedVmdkSize(ds.getCapacity(), ds.getFreeSpace());
                    log(LogLevel.INFO, String.format("Expected vmdk size for %s(%s) is %s",
                            deviceName, esx.getName(), expectedVmdkSize));
                }

                boolean isVmdkUsed = false;
                if (!vmdkList.isEmpty()) {
                    // Need to check if the vmdk is used by vm - if so it means it's used currently - and disk shouldn't be treated as free
                    // it will be taken into account as scaleio vmdk
                    if (svmId != null) {
                        // If the check fails, the vmdk is treated as unused and the device is
                        // still listed.
                        try {
                            log(LogLevel.INFO, String.format("Start check whether SVM %s uses vmdk %s", svmId, vmdkList.get(0).getName()));
                            // The stored vmdk name carries no extension, so ".vmdk" is appended
                            // for the lookup.
                            isVmdkUsed = _vmwareService.isVmdkUsed(client, svmId, vmdkList.get(0).getName() + ".vmdk");
                            log(LogLevel.INFO, String.format("Checked whether SVM %s uses vmdk %s: %s",
                                    svmId, vmdkList.get(0).getName(), isVmdkUsed));

                        } catch (Exception e) {
                            log(LogLevel.ERROR, String.format("Could not detect whether vmdk %s is used by vm %s", vmdkList.get(0).getName(), svmId), e);
                            isVmdkUsed = false;
                            e.printStackTrace();
                        }
                    }
                    // An existing ScaleIO vmdk overrides both sizes computed above with that
                    // vmdk's own size.
                    availableCapacity = vmdkList.get(0).getSize();
                    expectedVmdkSize = vmdkList.get(0).getSize();
                }
                // A vmdk already attached to the SVM means the device is in use, so it is not
                // listed as available.
                if (!isVmdkUsed) {
                    DeviceForView newDev =
                            new DeviceForView(datastoreExtent.getName(),
                                    datastoreExtent.isSsd(),
                                    availableCapacity, datastoreExtent.getVendor(), datastoreExtent.getModel(),
                                    datastoreExtent.getPartitionFormat(), datastoreExtent.getRuntimeName(), true,
                                    expectedVmdkSize,
                                    datastoreExtent.isScsiDevice(),
                                    devicesWithVmdkDiagPartition.contains(datastoreExtent.getName()),
                                    false);
                    // Duplicate detection relies on DeviceForView equality, and the first entry
                    // added wins.
                    if (!devs.contains(newDev)) {
                        log(LogLevel.INFO, String.format("Adding device for view: %s", newDev.toString()));
                        devs.add(newDev);
                    } else {
                        log(LogLevel.INFO, String.format("Already added device for view: %s", newDev.toString()));
                    }
                }
            } else {
                log(LogLevel.INFO, String.format("The datastore %s(%s) doesn't have exactly one extent - do nothing", ds.getName(), esx.getName()));
            }
        }
    }

    /**
     * Fills vmdkList with the first vmdk whose name contains the ScaleIO prefix. The return value
     * reports whether the datastore has any vmdk at all. A null result or a query failure returns
     * false and leaves vmdkList untouched.
     */
    private boolean getExistingScaleioVmdk(VMwareClient client, String hostname, String dsName, List<VmdkFile> vmdkList) {

        boolean anyVmdkExist = false;
        try {
            // Check if already have scaleio vmdk created on this ESX - it should be only one (or none)
            log(LogLevel.INFO, String.format("VMware query: Get existing vmdk files for datastore %s(%s)", dsName, hostname));
            List<VmdkFile> vmdkFiles = _vmwareService.getDatastoreVmdkFiles(client, hostname, dsName);
            log(LogLevel.INFO, String.format("Received existing vmdk files for datastore %s(%s): %s", dsName, hostname, vmdkFiles));
            if (vmdkFiles != null) {
                anyVmdkExist = !vmdkFiles.isEmpty();
                for (VmdkFile existingVmdk : vmdkFiles) {
                    if (existingVmdk.getName().contains("ScaleIO-VMDK-")) {
                        vmdkList.add(existingVmdk);
                        log(LogLevel.INFO, String.format("Found existing VMDK with prefix %s in datastore %s(%s) - return", "ScaleIO-VMDK-", dsName, hostname));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log(LogLevel.ERROR, "Failed to retrieve vmdk files for datastore", e);
        }
        return anyVmdkExist;
    }

    /**
     * Adds every available, non-ScaleIO disk of the host as a whole-disk device, using the RDM
     * setting read once for the whole host.
     */
    private void addEmptyEsxDevices(ESX esx, List<DeviceForView> devs, Set<String> devicesWithVmdkDiagPartition) {
        log(LogLevel.INFO, String.format("Start inspecting devices for esx %s to find available ones", esx.getName()));

        boolean allowRdmOnNonParallelCtrls = _persistenceService.getServerConfig().isAllowRdmOnNonParallelCtrls();
        log(LogLevel.INFO, "allowRdmOnNonParallelCtrls=" + allowRdmOnNonParallelCtrls);

        // Go over the disks and find the one that is free on this host
        for (String diskName : esx.getDisks().keySet()) {
            Disk disk = esx.getDisks().get(diskName);
            log(LogLevel.INFO, String.format("Checking disk %s on ESX %s", disk.getName(), esx.getName()));
            if (disk.isAvailable()) {
                log(LogLevel.INFO, String.format("The disk %s (%s) is available", disk.getName(), esx.getName()));
                if (disk.getVendor().equals("EMC") && disk.getModel().equals("ScaleIO")) {
                    log(LogLevel.DEBUG, String.format("The disk %s (%s) is SIO volume - not adding it", disk.getName(), esx.getName()));
                } else {
                    // Capacity is passed as both the available and the expected size, because the
                    // whole disk is used.
                    DeviceForView dev =
                            new DeviceForView(disk.getName(), disk.isSsd(),
                                    disk.getCapacity(), disk.getVendor(), disk.getModel(),
                                    disk.getPartitionFormat(), disk.getRuntimeName(),
                                    false, disk.getCapacity(),
                                    disk.isScsiDevice(),
                                    devicesWithVmdkDiagPartition.contains(disk.getName()),
                                    allowRdmOnNonParallelCtrls
                            );
                    if (!devs.contains(dev)) {
                        devs.add(dev);
                        log(LogLevel.INFO, String.format("The disk was added to the list of the available devices: %s", dev.toString()));
                    } else {
                        log(LogLevel.INFO, String.format("This disk was already added before to the list of the available devices: %s", dev.toString()));
                    }
                }
            }
        }
        log(LogLevel.INFO, String.format("Finished adding all available devices for ESX %s", esx.getName()));
    }

    /**
     * Assume we create only single vmdk on the datastore.
     *
     * @param dsCapacity  - datastore capacity
     * @param dsFreeSpace - datastore available space
     * @return free space available on the datastore that we can use for vmdk, keeping the configured spare capacity percentage free
     */
    private Long calcExpectedVmdkSize(Long dsCapacity, Long dsFreeSpace) {

        ServerConfig serverConfig = _persistenceService.getServerConfig();
        // Reserves the configured spare percentage of the whole datastore capacity out of the
        // current free space. For example, capacity 1000 GB, free 400 GB and spare 10 give 400 -
        // 100 = 300 GB. The result goes negative when free space is below the reserve.
        long round = Math.round(dsFreeSpace - dsCapacity * serverConfig.getSpareCapacityPercentage() * 0.01);
        log.info(String.format("calcExpectedVmdkSize(:dsCapacity = [%s], dsFreeSpace = [%s]" +
                ")" +
                " RESULT = %s", dsCapacity, dsFreeSpace, round));
        return round;
    }

    @Override
    public CommandResult getDeploymentLogs() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        try {
            String log = "";
            DeploymentState state = null;
            // Takes a snapshot so the rest of the method works on one consistent state value.
            synchronized (deployStateLock) {
                state = deploymentState;
            }
            // The rollback log is shown only while or after a rollback, and only if a rollback
            // process is recorded. Otherwise the deployment log is shown.
            if (state == DeploymentState.RUNNING_ROLLBACK || state == DeploymentState.FINISHED_ROLLBACK) {
                if (_persistenceService.isRollbackProcessExists()) {
                    log = _persistenceService.getRollbackLog();
                } else
                    log = _persistenceService.getDeploymentLog();
            } else
                log = _persistenceService.getDeploymentLog();
            result.setEventData(log);
        } catch (PluginServiceException e) {
            log.error("failed to get deployment logs", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    @Override
    public CommandResult getDeploymentStatus() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        try {
            DeploymentConfig cfg = _persistenceService.getDeploymentConfig();
            DeploymentState currentState;
            synchronized (deployStateLock) {
                currentState = deploymentState;
            }
            // The status combines the persisted config with a state snapshot taken after it, so
            // the two may briefly disagree.
            DeploymentProcessStatus status = new DeploymentProcessStatus(cfg, currentState);
            result.setEventData(status);
        } catch (PluginServiceException e) {
            log.error("failed to get deployment status", e);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    @Override
    public CommandResult isAllowVmdkCreation() {
        log.info("isAllowVmdkCreation()");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        boolean allow = _persistenceService.isAllowVmdkCreation();
        result.setEventData(allow);
        log.info("allow vmdk creation=" + allow);
        return result;
    }

    @Override
    public CommandResult getGeneralSettings() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        ServerConfig config = _persistenceService.getServerConfig();
        GeneralSettings generalSettings = new GeneralSettings(config.isAllowVmdkCreation(),
                config.isAllowRdmOnNonParallelCtrls(),
                config.isAllowSingleMdmCreation(),
                config.getParalellismLimit());
        result.setEventData(generalSettings);
        return result;
    }

    @Override
    public CommandResult setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls,
                                            boolean allowSingleMdm, Integer parallelismLimit) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info(String.format("setGeneralSettings(:allowVmdk = [%s], allowRdmOnNonParallelCtrls = " +
                "[%s], allowSingleMdm = [%s], parallelismLimit = [%s]" +
                ")", allowVmdk, allowRdmOnNonParallelCtrls, allowSingleMdm, parallelismLimit));

        try {
            _persistenceService.setGeneralSettings(allowVmdk, allowRdmOnNonParallelCtrls, allowSingleMdm, parallelismLimit);
        } catch (PluginServiceException e) {
            log.error("failed to set general settings", e);
        }
        return result;
    }

    @Override
    public CommandResult resumeDeployment(String vCenterUsername, String vCenterPassword) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info(String.format("resumeDeployment(:vCenterUsername = [%s], vCenterPassword = [****]" +
                ")", vCenterUsername));
        DeploymentState prevDeployState;
        // The check and the switch to RUNNING happen under one lock, so concurrent resumes start
        // at most one installer thread. A resume while already RUNNING is a no-op that still
        // reports success.
        synchronized (deployStateLock) {
            prevDeployState = deploymentState;
            if (deploymentState == DeploymentState.RUNNING)
                return result;
            if (deploymentState != DeploymentState.PAUSED && deploymentState != DeploymentState.NOT_RUNNING) {
                result.setErrorCode(ErrorCode.CANNOT_RESUME_DEPLOYMENT_IN_CURRENT_STATE);
                return result;
            }
            deploymentState = DeploymentState.RUNNING;
        }
        DeploymentConfig deploymentCfg;
        try {
            deploymentCfg = _persistenceService.getDeploymentConfig();
        } catch (PluginServiceException serviceException) {
            //revert deploymentState
            synchronized (deployStateLock) {
                deploymentState = prevDeployState;
            }
            result.setErrorCode(serviceException.getErrorCode());
            return result;
        }
        // The lock maps are replaced on every resume and keyed by management IP, so tasks sharing
        // an IP share one lock. They are assigned before Thread.start, which makes them visible to
        // the installer thread without extra synchronization.
        annotationLocks = new HashMap<>(deploymentCfg.getVmDeploymentTasks().size());
        installationLocks = new HashMap<>(deploymentCfg.getVmDeploymentTasks().size());
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            annotationLocks.put(task.getMgmtIp(), new Object());
            installationLocks.put(task.getMgmtIp(), new Object());
        }
        Thread installerThread = new Thread(new Installer(deploymentCfg.getGeneralConfig(), true, vCenterUsername, vCenterPassword, null));
        installerThread.start();
        return result;
    }

    @Override
    public CommandResult pauseDeployment() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("pauseDeployment()");
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.PAUSED || deploymentState == DeploymentState.PAUSING)
                return result;
            if (deploymentState != DeploymentState.RUNNING) {
                result.setErrorCode(ErrorCode.CANNOT_PAUSE_DEPLOYMENT_IN_CURRENT_STATE);
                return result;
            }
            // Only requests a pause. canContinueDeployment returns false from now on, and
            // getDeploymentState turns PAUSING into PAUSED once running tasks drain. Pausing again
            // while PAUSING or PAUSED returns success.
            deploymentState = DeploymentState.PAUSING;
            return result;
        }
    }

    /**
     * Only RUNNING and NOT_RUNNING allow further work. PAUSING, PAUSED and both rollback states
     * stop it.
     */
    private boolean canContinueDeployment() {
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.RUNNING || deploymentState == DeploymentState.NOT_RUNNING)
                return true;
            log.warn("cannot continue deployment, deploymentState=" + deploymentState);
            return false;
        }
    }

    @Override
    public CommandResult finishDeployment() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("finishDeployment()");
        // The check and the config removal run under the state lock, so the state cannot change
        // between them.
        synchronized (deployStateLock) {
            if (deploymentState == DeploymentState.NO_DEPLOYMENT_EXIST)
                return result;
            boolean deploymentFinished = false;
            try {
                deploymentFinished = _persistenceService.getDeploymentConfig().isDeploymentSuccessful();
            } catch (PluginServiceException e) {
                // If the config cannot be read, the deployment counts as not finished, and only
                // the listed states allow finishing.
                log(LogLevel.ERROR, "Can't find if all the tasks finished", e);
            }
            log.info("deploymentState= " + deploymentState);
            if (deploymentState == DeploymentState.PAUSED ||
                    deploymentState == DeploymentState.FINISHED_ROLLBACK ||
                    deploymentState == DeploymentState.NOT_RUNNING ||
                    deploymentState == DeploymentState.RUNNING ||
                    deploymentFinished) {
                try {
                    _persistenceService.removeExistingDeploymentCfg();
                    // The state changes only after the config removal succeeds. On failure the
                    // previous state stays.
                    deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
                } catch (PluginServiceException e) {
                    log.error("", e);
                    result.setErrorCode(e.getErrorCode());
                }
            } else {
                result.setErrorCode(ErrorCode.CANNOT_FINISH_DEPLOYMENT_IN_CURRENT_STATE);
            }
            return result;
        }
    }

    @Override
    public CommandResult getDeploymentState() {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("getDeploymentState()");
        DeploymentStateForView stateForView = new DeploymentStateForView();
        result.setEventData(stateForView);
        synchronized (deployStateLock) {
            DeploymentConfig cfg = null;
            // With no deployment the config is not read and cfg stays null. The first branch below
            // then returns before cfg is dereferenced.
            if (deploymentState != DeploymentState.NO_DEPLOYMENT_EXIST) {
                try {
                    cfg = _persistenceService.getDeploymentConfig();
                    stateForView.setIsNewSystem(cfg.getGeneralConfig().getIsNewSystem());
                    // A config not compatible with this format is discarded and treated as no
                    // deployment.
                    if (!cfg.isDeploymentCfgCompatibleWith1_31()) {
                        deploymentState = DeploymentState.NO_DEPLOYMENT_EXIST;
                        _persistenceService.removeExistingDeploymentCfg();
                    }
                } catch (PluginServiceException e) {
                    log(LogLevel.ERROR, "Failed to read existing deployment config", e);
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    return result;
                }
            }
            // Branch order matters: rollback is checked before success or failure, so a
            // rolled-back config is never reported as finished. This method is also what advances
            // the state, since PAUSING and the finished states are only resolved here when the UI
            // polls.
            if (deploymentState == DeploymentState.NO_DEPLOYMENT_EXIST)
                stateForView.setDeploymentState(deploymentState.toString());
            else if (deploymentState == DeploymentState.PAUSING) {
                // PAUSING becomes PAUSED only once no task is still running. Until then the view
                // keeps showing PAUSING.
                if (!cfg.hasRunningTasks(false)) {
                    deploymentState = DeploymentState.PAUSED;
                    if (cfg.hasFailedTasks())
                        stateForView.setDeploymentState("PAUSED_WITH_ERRORS");
                    else
                        stateForView.setDeploymentState("PAUSED_WITHOUT_ERRORS");
                } else
                    stateForView.setDeploymentState(deploymentState.toString());
            } else if (deploymentState == DeploymentState.RUNNING_ROLLBACK) {
                if (cfg.isRollbackFinished())
                    deploymentState = DeploymentState.FINISHED_ROLLBACK;
            } else if (cfg.isInRollbackProcess()) {
                deploymentState = cfg.isRollbackFinished() ? DeploymentState.FINISHED_ROLLBACK : DeploymentState.RUNNING_ROLLBACK;
            } else if (cfg.isDeploymentSuccessful()) {
                deploymentState = DeploymentState.NOT_RUNNING;
                stateForView.setDeploymentState("SUCCESSFULLY_FINISHED");
            } else if (cfg.isDeploymentFailed()) {
                deploymentState = DeploymentState.NOT_RUNNING;
                stateForView.setDeploymentState("FINISHED_WITH_ERRORS");
            } else if (!cfg.hasRunningTasks(false)) {
                deploymentState = DeploymentState.NOT_RUNNING;
                if (cfg.hasFailedTasks())
                    stateForView.setDeploymentState("NOT_RUNNING_WITH_ERRORS");
                else
                    stateForView.setDeploymentState("NOT_RUNNING_WITHOUT_ERRORS");
            } else {
                stateForView.setDeploymentState(deploymentState.toString());
            }
            // Fills in the view from the enum name for every branch that left it unset.
            if (stateForView.getDeploymentState() == null)
                stateForView.setDeploymentState(deploymentState.toString());
            log.info("stateForView= " + stateForView);
            return result;
        }
    }

    /**
     * Retrieves list of all available port groups, remove common port groups from different locations if they don't go through all the hosts
     */
    @Override
    public CommandResult getNetworks(String vCenterName, List<String> hosts) {
        log.info("getNetworks(:vCenterName = [" + vCenterName + "], hosts = [" + hosts + "])");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        List<String> portGroups = new ArrayList<String>();
        VMwareClient client;

        try {
            client = connectToVCenter(vCenterName);
        } catch (PluginServiceException e) {
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        // Save the non vm kernel port groups of the first host
        List<PortGroup> intersection;
        try {
            // hosts must not be empty. The first host seeds the intersection that later hosts
            // narrow down.
            intersection = _vmwareService.getHostPortGroups(client, hosts.get(0));
            List<VirtualNic> vmKernels = _vmwareService.getHostVirtualNics(client, hosts.get(0));
            intersection = retrieveNonVmKernelPortGroups(intersection, vmKernels);
        } catch (Exception e) {
            log(LogLevel.ERROR, String.format("Failed to get existing networks for %s", hosts.get(0)), e);
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_NETWORKS);
            result.setEventData(formatErrorDetails(e.getMessage()));
            return result;
        }

        // The port groups used in all the hosts in the cluster
        List<String> pgsWithVlanIdConflicts = new ArrayList<String>();
        // The first host is visited again here and matches itself. After the loop, intersection
        // holds only names present on every host.
        for (String host : hosts) {
            List<PortGroup> hostPortGroups;
            try {
                hostPortGroups = _vmwareService.getHostPortGroups(client, host);
                List<VirtualNic> hostVmKernels = _vmwareService.getHostVirtualNics(client, host);
                hostPortGroups = retrieveNonVmKernelPortGroups(hostPortGroups, hostVmKernels);
            } catch (Exception e) {
                log(LogLevel.ERROR, String.format("Failed to get existing networks for %s", host), e);
                result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_NETWORKS);
                result.setEventData(formatErrorDetails(e.getMessage()));
                return result;
            }

            // Port groups that exists in both prev Hosts and current one.
            List<PortGroup> sharedPortGroups = new ArrayList<PortGroup>();
            for (PortGroup pg : hostPortGroups) {
                for (PortGroup intersectPg : intersection) {
                    if (pg.getName().equals(intersectPg.getName())) {
                        sharedPortGroups.add(intersectPg);

                        // Vlan id conflicts between port groups
                        if (pg.getVlanId() != intersectPg.getVlanId() && !pgsWithVlanIdConflicts.contains(pg.getName())) {
                            pgsWithVlanIdConflicts.add(pg.getName());
                        }
                    }
                }
            }

            List<PortGroup> pgsToRemove = new ArrayList<PortGroup>();
            for (PortGroup pg : intersection) {
                boolean sharedContains = false;

                for (PortGroup sharedPg : sharedPortGroups) {
                    if (sharedPg.getName().equals(pg.getName())) {
                        sharedContains = true;
                        break;
                    }
                }

                if (!sharedContains) {
                    pgsToRemove.add(pg);
                }
            }

            // Removals are collected first and applied after the scan, because removing from
            // intersection while iterating it would throw ConcurrentModificationException.
            for (PortGroup pgToRemove : pgsToRemove) {
                intersection.remove(pgToRemove);
            }
        }

        for (PortGroup interPortGroup : intersection) {
            portGroups.add(interPortGroup.getName());
        }

        portGroups.addAll(getCommonPortGroupsInDswitch(client, hosts));

        result.setEventData(portGroups);
        // The port group list is still returned when conflicts exist. Only the error code changes.
        if (!pgsWithVlanIdConflicts.isEmpty()) {
            log.error("vlan id conflicts exist");
            result.setErrorCode(ErrorCode.VLAN_ID_CONFLICTS_EXIST);
        }
        log.info("portGroups=" + portGroups);
        return result;
    }

    private Collection<? extends String> getCommonPortGroupsInDswitch(VMwareClient client, List<String> hosts) {
        log.info("getCommonPortGroupsInDswitch(:client = [" + client + "], hosts = [" + hosts + "])");
        List<String> portGroups = new LinkedList<String>();

        try {
            log.info("getting dSwitches");
            List<DistributedSwitch> switches = _vmwareService.getDistributedVSwitches(client);
            log.info("found dSwitches=" + switches);

            for (DistributedSwitch dSwitch : switches) {
                log.info("found dSwitch=" + dSwitch.toString());

                Set<String> hostsInSwitch = new HashSet<String>(dSwitch.getHostNames().size());

                for (String host : dSwitch.getHostNames()) {
                    hostsInSwitch.add(host);
                }

                log.info("hosts in Switch=" + hostsInSwitch);

                boolean allHostsInSwitch = true;
                for (String host : hosts) {
                    log.info("checking host " + host);

                    if (!hostsInSwitch.contains(host)) {
                        log.info("hostsInSwitch doesn't contain " + host);
                        allHostsInSwitch = false;
                        break;
                    } else {
                        log.info("hostsInSwitch contains " + host);
                    }
                }

                // A switch counts only if it spans every requested host. With an empty hosts list,
                // every switch qualifies.
                if (allHostsInSwitch) {
                    log.info("all hosts in switch");
                    log.info("iterating port groups " + dSwitch.getPortGroupNames());
                    for (String portGroup : dSwitch.getPortGroupNames()) {
                        log.info("adding portGroup " + portGroup);
                        // Distributed port groups are tagged with their switch, e.g. "PG1 (dvs1)".
                        // This keeps them apart from standard port groups of the same name.
                        portGroups.add(portGroup + " (" + dSwitch.getName() + ")");
                    }
                } else {
                    log.info("not all hosts in switch");
                }
            }
        } catch (RemoteException e) {
            log(LogLevel.ERROR, "Can't get distributed switches list", e);
        }

        log.info("portGroups for hosts: " + hosts + " = " + portGroups);

        return portGroups;
    }

    private List<PortGroup> retrieveNonVmKernelPortGroups(List<PortGroup> allPortGroups, List<VirtualNic> vmKernels) {
        log.info("retrieveNonVmKernelPortGroups(:allPortGroups = [" + allPortGroups + "], vmKernels = [" + vmKernels + "])");
        List<PortGroup> portGroups = new ArrayList<PortGroup>();
        for (PortGroup pg : allPortGroups) {

            boolean isVmKernel = false;
            for (VirtualNic vmKernel : vmKernels) {
                // A port group is dropped if any vm kernel uses its name. A vm kernel with no port
                // group name never excludes anything.
                if (vmKernel.getPortGroupName() != null && vmKernel.getPortGroupName().equals(pg.getName())) {
                    isVmKernel = true;
                    break;
                }
            }

            if (!isVmKernel) {
                portGroups.add(pg);
            }
        }
        log.info("portGroups=" + portGroups);
        return portGroups;
    }

    @Override
    public CommandResult getHostsNetworkConfiguration(String vCenterName, List<String> hostnames) {
        log.info("getHostsNetworkConfiguration(:vCenterName = [" + vCenterName + "], hostnames = [" + hostnames + "])");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);

        Map<String, HostNetworkConfiguration> retMap;
        try {
            retMap = getHostsNetworkConfig(vCenterName, hostnames);
        } catch (PluginServiceException e) {
            log.error("failed to get hosts network config", e);
            result.setErrorCode(e.getErrorCode());
            result.setEventData(formatErrorDetails(e.getMessage()));
            return result;
        }

        List<HostNetworkConfiguration> retList = new ArrayList<HostNetworkConfiguration>();
        // HashMap values come in no fixed order, so retList need not follow the order of
        // hostnames.
        for (HostNetworkConfiguration config : retMap.values()) {
            retList.add(config);
        }

        result.setEventData(retList);
        return result;
    }

    private Map<String, HostNetworkConfiguration> getHostsNetworkConfig(String vCenterName, List<String> hostnames) throws PluginServiceException {
        log.info("getHostsNetworkConfig(:vCenterName = [" + vCenterName + "], hostnames = [" + hostnames + "])");
        Map<String, HostNetworkConfiguration> retMap = new HashMap<String, HostNetworkConfiguration>();
        VMwareClient client = connectToVCenter(vCenterName);

        for (String host : hostnames) {
            HostNetworkConfiguration networkConfig = new HostNetworkConfiguration(host);
            // The entry is put in the map before its data is fetched. A duplicate hostname
            // replaces the earlier entry.
            retMap.put(host, networkConfig);
            networkConfig.setNics(new ArrayList<NIC>());

            try {
                List<PhysicalNIC> physicalNics = _vmwareService.getHostPhysicalNics(client, host);
                List<VirtualSwitch> vSwitches = _vmwareService.getHostVSwitches(client, host);
                List<VirtualNic> vmKernels = _vmwareService.getHostVirtualNics(client, host);
                List<PortGroup> allPortGroups = _vmwareService.getHostPortGroups(client, host);
                List<PortGroup> portGroups = retrieveNonVmKernelPortGroups(allPortGroups, vmKernels);

                // Phy nics
                for (PhysicalNIC nic : physicalNics) {

                    NIC newNIC = new NIC(nic.getDevice(), nic.getSpeedMb(), nic.getMac(), nic.getPci());
                    networkConfig.getNics().add(newNIC);

                    boolean vSwitchFound = false;
                    // Iterate over vswitches to find attached to the Phy Nic
                    for (VirtualSwitch vSwitch : vSwitches) {
                        // A physical NIC is tied to the first vSwitch that lists its device. A NIC
                        // on no vSwitch keeps a null vSwitch and gets no port groups.
                        if (vSwitch.getPhysicalNics().contains(nic.getDevice())) {
                            newNIC.setvSwitch(new VSwitch(vSwitch.getName()));
                            newNIC.getvSwitch().setPortGroups(new ArrayList<PG>());
                            newNIC.getvSwitch().setVmKernels(new ArrayList<VmKernel>());
                            vSwitchFound = true;
                            break;
                        }
                    }

                    if (vSwitchFound) {
                        // Iterate over port groups to find attached to the vSwitch
                        for (PortGroup pg : portGroups) {
                            if (pg.getVswitchName().equals(newNIC.getvSwitch().getName())) {
                                newNIC.getvSwitch().getPortGroups().add(new PG(pg.getName(), pg.getVlanId(), false));
                            }
                        }

                        // Iterate over vm kernels to find and its name of the port groups. vm kernels are not included in the port groups list
                        for (VirtualNic vmKernel : vmKernels) {
                            String vSwitchName = null;
                            int vlanId = -1;
                            String pgName = null;

                            // The lookup uses allPortGroups because portGroups has vm kernel port
                            // groups removed. A vm kernel whose port group is not found keeps a
                            // null vSwitch name and is skipped below, so -1 is never stored.
                            for (PortGroup pg : allPortGroups) {
                                if (pg.getName().equals(vmKernel.getPortGroupName())) {
                                    vSwitchName = pg.getVswitchName();
                                    vlanId = pg.getVlanId();
                                    pgName = pg.getName();
                                    break;
                                }
                            }

                            if (vSwitchName != null && vSwitchName.equals(newNIC.getvSwitch().getName())) {

                                // Find the port group name of the vm kernel port groups
                                newNIC.getvSwitch().getVmKernels()
                                        .add(new VmKernel(vmKernel.getIp(), vmKernel.getSubnetMask(), vlanId, vmKernel.getDevice(), pgName));
                                // The vm kernel's port group also appears in the port group list,
                                // flagged true to mark it as a vm kernel port group.
                                newNIC.getvSwitch().getPortGroups().add(new PG(vmKernel.getPortGroupName(), vlanId, true));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("", e);
                throw new PluginServiceException(formatErrorDetails(e.getMessage()), ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_NETWORKS);
            }
        }

        return retMap;
    }

    /**
     * Creates port groups and vm kernels for the specified port group name, vlan id and vm kernel port name.
     */
    @Override
    public CommandResult setAdvancedNetworkConfiguration(String vCenterName, String portGroupName, int vlanId, String vmKernelName,
                                                         Map esxToNic, Map esxToKernelIp, Map esxToKernelSubnetMask) {
        // The list of the future tasks
        createNetworkFutures = null;
        log(LogLevel.INFO, "Received setAdvancedNetworkConfiguration request");

        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        List<CreateHostNetworkError> errorsList = new ArrayList<CreateHostNetworkError>();
        Map<String, String> esxToNicMap = esxToNic;
        Map<String, String> esxToKernelIpMap = esxToKernelIp;
        Map<String, String> esxToKernelSubnetMaskMap = esxToKernelSubnetMask;

        // Every write to configureNetworkStatus holds this lock. The status starts at 0 done out
        // of one per host, and every return path below sets it back to null.
        synchronized (configureNetworkStatusLock) {
            configureNetworkStatus = new ConfigureNetworkStatus(0, esxToNicMap.size());
        }

        List<String> hostnames = new ArrayList<String>();
        for (String hostName : esxToNicMap.keySet()) {
            hostnames.add(hostName);
        }

        Map<String, HostNetworkConfiguration> networkConfigMap;
        try {
            log(LogLevel.INFO, "Start retrieveing existing host network configuration from the vCenter");
            networkConfigMap = getHostsNetworkConfig(vCenterName, hostnames);
            log(LogLevel.INFO, "Successfully retrieved hosts network configuration from the vCenter");
        } catch (PluginServiceException e) {
            log(LogLevel.ERROR, "Failed to retrieve hosts network configuration from the vCenter.", e);
            result.setErrorCode(e.getErrorCode());
            result.setEventData(e.getData());
            synchronized (configureNetworkStatusLock) {
                configureNetworkStatus = null;
            }
            return result;
        }

        VMwareClient client;

        try {
            client = connectToVCenter(vCenterName);
        } catch (PluginServiceException e) {
            result.setErrorCode(e.getErrorCode());
            result.setEventData(e.getData());
            synchronized (configureNetworkStatusLock) {
                configureNetworkStatus = null;
            }
            return result;
        }

        // Start the creation process in parallel
        _persistenceService.removeNetworkCreationLogStore();

        List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
        for (String host : hostnames) {
            callables.add(new NetworkCreator(esxToNicMap,
                    esxToKernelIpMap, esxToKernelSubnetMaskMap, networkConfigMap, host,
                    client, portGroupName, vlanId, vmKernelName));
        }

        int parallellizmLimit = _persistenceService.getParallelismLimit();
        // Pool size is the smaller of the host count and the persisted limit, e.g. 5 hosts with a
        // limit of 3 gives 3 threads. Executors.newFixedThreadPool rejects a size of 0 or less, so
        // this needs at least one host in esxToNic and a positive limit.
        int threadPoolSize = hostnames.size() < parallellizmLimit ? hostnames.size() : parallellizmLimit;
        log.debug(String.format("Creating new thread pool with size = %s", threadPoolSize));
        ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);
        createNetworkFutures = submitAll(executor, callables);
        // Let the pool threads end once the submitted tasks are done
        executor.shutdown();

        boolean isCanceled = false;
        // Results are awaited in submission order, which follows hostnames. One slow host delays
        // reading the later ones but does not stop them running.
        for (Future<CommandResult> res : createNetworkFutures) {
            try {
                CommandResult finishedResult;
                try {
                    finishedResult = res.get();
                } catch (InterruptedException e) {
                    isCanceled = true;
                    break;
                }
                if (finishedResult != null && finishedResult.getErrorCode() != ErrorCode.SUCCESS) {
                    // Every failed task must put a CreateHostNetworkError in its event data, or
                    // this cast throws ClassCastException.
                    errorsList.add((CreateHostNetworkError) finishedResult.getEventData());
                }
            } catch (ExecutionException e) {
                log.error("execution exception", e);
            }
        }

        synchronized (configureNetworkStatusLock) {
            configureNetworkStatus = null;
        }

        if (isCanceled) {
            result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
        }

        // This check runs after the cancel check, so host errors replace CANCELED_BY_A_USER when
        // both occur.
        if (!errorsList.isEmpty()) {
            result.setEventData(errorsList);
            result.setErrorCode(ErrorCode.FAILED_TO_CONFIGURE_NETWORK_ON_ALL_THE_ESXS);
        }

        return result;
    }

    /**
     * Futures are returned in the same order as the tasks.
     */
    private static <T> List<Future<T>> submitAll(ExecutorService executor, Collection<? extends Callable<T>> tasks) {
        List<Future<T>> result = new ArrayList<Future<T>>(tasks.size());
        for (Callable<T> task : tasks) {
            result.add(executor.submit(task));
        }
        return result;
    }

    /**
     * A task thread that creates the port group and the vm kernel.
     *
     * Thread to create host network
     */
    private class NetworkCreator implements Callable<CommandResult> {

        private Map<String, String> esxToNicMap;
        private Map<String, String> esxToKernelIpMap;
        private Map<String, String> esxToKernelSubnetMask;
        private Map<String, HostNetworkConfiguration> networkConfigMap;
        private String host;
        private VMwareClient client;
        private String portGroupName;
        private int vlanId;
        private String vmKernelName;

        public NetworkCreator(Map<String, String> esxToNicMap, Map<String, String> esxToKernelIpMap,
                              Map<String, String> esxToKernelSubnetMask, Map<String, HostNetworkConfiguration> networkConfigMap, String host,
                              VMwareClient client, String portGroupName, int vlanId, String vmKernelName) {
            this.esxToNicMap = esxToNicMap;
            this.esxToKernelIpMap = esxToKernelIpMap;
            this.networkConfigMap = networkConfigMap;
            this.host = host;
            this.client = client;
            this.portGroupName = portGroupName;
            this.vlanId = vlanId;
            this.esxToKernelSubnetMask = esxToKernelSubnetMask;
            this.vmKernelName = vmKernelName;
        }

		@Override
		public CommandResult call() throws Exception {
			
			// Starts as SUCCESS with the host as event data. Every failure path replaces both the
			// error code and the event data before returning.
			CommandResult result = new CommandResult(ErrorCode.SUCCESS, host);
			String logMsg = "";
			
			log(LogLevel.INFO, String.format("Start configuring network for host %s", host));
			
			// isInterrupted does not clear the flag, so once cancelled, every later check also
			// returns CANCELED_BY_A_USER. Objects already created on the host are left in place.
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			boolean newSwitchCreated = false;
			
			String nic = esxToNicMap.get(host);
			
			HostNetworkConfiguration hostNetConfig = networkConfigMap.get(host);
						
			List<NIC> hostNics = hostNetConfig.getNics();

			NIC requiredNic = null;
			
			for(NIC hostNic: hostNics) {
				if(hostNic.getName().equals(nic)) {
					requiredNic = hostNic;
					break;
				}
			}
			
			// The NIC chosen for this host must appear in the host's discovered NIC list.
			// Otherwise no remote change is made.
			if(requiredNic == null) {
				
				result.setErrorCode(ErrorCode.VMWARE_NIC_NOT_FOUND);
				result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_NIC_NOT_FOUND.toString(), nic));
				return result;
			}
			
			String vSwitchName = "vSwitch_sio";
			if(requiredNic.getvSwitch() == null) {
				// Suffix the new vSwitch name with one more than the highest existing "vSwitch_sio" number
				Integer numToAppend = null;
				for(NIC hostNic : hostNics) {
					if(hostNic.getvSwitch() == null) {
						continue;
					}
					String name = hostNic.getvSwitch().getName();
					if(name.contains("vSwitch_sio")) {
						String num = name.substring("vSwitch_sio".length(), name.length());

						if(num.isEmpty()) {
							numToAppend = 1;
 						} else {
							Integer currNum = Integer.parseInt(num) + 1;
							if(numToAppend == null ||  currNum > numToAppend) {
								numToAppend = currNum;
							}
						}
					}
				}
				if(numToAppend != null) {
					
					vSwitchName += numToAppend;
				}
			}	else {
				// A NIC already on a switch keeps that switch, and no new one is created.
				vSwitchName = requiredNic.getvSwitch().getName();
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Create New VSwitch
			if(requiredNic.getvSwitch() == null) {
				logMsg = String.format("Host %s: STARTED creating vSwitch [Nic: %s, vSwitch: %s]", host, nic, vSwitchName);
				log(LogLevel.INFO, logMsg);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				try {
					_vmwareService.addVirtualSwitch(client, host, vSwitchName, nic, 128);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating vSwitch [Nic: %s, vSwitch: %s]. Error: %s", host, nic, vSwitchName, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);

					result.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_VSWITCH);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_CANNOT_CREATE_VSWITCH.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create vSwitch [Nic: %s, vSwitch: %s]", host, nic, vSwitchName);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				newSwitchCreated = true;
			}
			else {
				InstallWizardServiceImpl.log(LogLevel.INFO, String.format("VSwitch %s already exists on nic %s (host %s) - an existing vSwitch will be used",
						vSwitchName, nic, host));
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Check if the port group already exists on the current vSwitch
			boolean createNewPortGroup = true;
			List<PG> hostPortGroups = new ArrayList<>();
			
			// An empty list here makes the VM kernel name check further down a no-op when the
			// switch is new.
			if (!newSwitchCreated) { // If vSwitch is new, it doesn't have any port groups
				hostPortGroups = requiredNic.getvSwitch().getPortGroups();
				
				// Check if the port group with the same name already exists on the current vSwtich
				boolean portGroupAlreadyExists = false;
				for(PG hostPG : hostPortGroups) {
					if(hostPG.getName().equals(portGroupName)) {
						portGroupAlreadyExists = true;
						
						// An existing port group is reused only if it is not of VMKernel type and has the same VLAN ID
						if(hostPG.isVmKernel() || hostPG.getVlanId() != vlanId) {
							log(LogLevel.ERROR, String.format("Port Group %s already exists on host %s, but its configurations are different than those provided by the user", 
									portGroupName, host));
							result.setErrorCode(ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
							result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
							return result;
						}
						
						break;
					}
				}
				
				if(portGroupAlreadyExists) {
					createNewPortGroup = false;
				}
			}
			
			// Create PortGroup (if needed)
			if(createNewPortGroup) {
				logMsg = String.format("Host %s: START creating port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]", host, vSwitchName, portGroupName, vlanId);
				log(LogLevel.INFO, logMsg);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				try {
					_vmwareService.addPortGroup(client, host, portGroupName, vlanId, vSwitchName);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]. Error: %s", host, vSwitchName, portGroupName, vlanId, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg, e);
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_CREATE_PORT_GROUP);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_CREATE_PORT_GROUP.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]", host, vSwitchName, portGroupName, vlanId);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
			}
			
			else {
				InstallWizardServiceImpl.log(LogLevel.INFO, String.format("The port group %s (vlanId: %d) already exists on vSwitch %s (host %s) - using existing port group", 
						portGroupName, vlanId, vSwitchName, host));
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Add VMKernel to Host
			String vmKernelIp = esxToKernelIpMap.get(host);
			String subnetMask = esxToKernelSubnetMask.get(host);
			
			boolean createNewVmKernel = true;
			String vmKernelDeviceName = null;
						
			if(!newSwitchCreated) {
				List<VmKernel> hostVmKernels = requiredNic.getvSwitch().getVmKernels();
				for(PG pg : hostPortGroups) {
					// A plain port group that already carries the VM kernel name would clash with
					// the kernel's own port group, so the host fails before any kernel is added.
					if (pg.getName().equals(vmKernelName) && !pg.isVmKernel()) {
						InstallWizardServiceImpl.log(LogLevel.INFO, String.format("Port group with name VM Kernel name provided by a user (%s) exists on host %s",
								vmKernelName, host));
						
						result.setErrorCode(ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
						result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
						return result;
					}
				}
				
				for(VmKernel vmKernel : hostVmKernels) {
					if(vmKernel.getVmKernelName().equals(vmKernelName)) {
						// An existing kernel is reused only when its VLAN, IP and subnet mask all
						// match. The IP and mask are compared as strings.
						if(vmKernel.getVlanId() != vlanId || !vmKernel.getIp().equals(vmKernelIp) || !vmKernel.getSubnetMask().equals(subnetMask)) {
							InstallWizardServiceImpl.log(LogLevel.ERROR, String.format("VM Kernel %s already exists on host %s, but its configuration is different from the provided by user", vmKernelName, host));
							
							result.setErrorCode(ErrorCode.VMWARE_VM_KERNEL_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
							result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_VM_KERNEL_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
							return result;
						}
						
						createNewVmKernel = false;
						vmKernelDeviceName = vmKernel.getDeviceName();
						break;
					}
				}
			}
			
			// A new kernel's device name is not returned by addVMKernel, so it is looked up from
			// the host's virtual NICs afterwards.
			if(createNewVmKernel) {
				logMsg = String.format("Host %s: START creating VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				try {
					_vmwareService.addVMKernel(client, host, vmKernelName, vlanId, vSwitchName, vmKernelIp, subnetMask);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]. Error: %s", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_CREATE_VMKERNEL);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_CREATE_VMKERNEL.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				
				if (Thread.currentThread().isInterrupted()) {
					result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
					return result;
				}
				
				List<VirtualNic> newVirtualNics = _vmwareService.getHostVirtualNics(client, host);
				// There is no break, so if several virtual NICs use this port group name, the last
				// one wins.
				for(VirtualNic virtualNic : newVirtualNics) {
					if(virtualNic.getPortGroupName().equals(vmKernelName)) {
						vmKernelDeviceName = virtualNic.getDevice();
					}
				}
				
				// The device name is needed to bind the VMKernel to the iSCSI adapter below. A
				// kernel that was just created but is missing from the host's virtual NICs stops
				// the run here.
				if(vmKernelDeviceName == null) {
					log(LogLevel.ERROR, String.format("Failed to retrieve VM Kernel Device name for VM Kernel %s (host %s)", vmKernelName, host));
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_RETRIEVE_VM_KERNEL_DEVICE_NAME);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_RETRIEVE_VM_KERNEL_DEVICE_NAME.toString(), null));
					return result;
				}
			}
			
			else {
				log(LogLevel.INFO, String.format("VM Kernel with required name (%s), VLAN ID (%d), IP (%s) and Subnet Mask (%s) already exists on host %s", 
						vmKernelName, vlanId, vmKernelIp, subnetMask, host));
			}

			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// iSCSI setup runs only when the server config allows it. Without it,
			// vmKernelDeviceName is resolved but not used.
			if (_persistenceService.getServerConfig().isAllowSvmAndOlderVersions()){
				// enable iSCSI adapter
				try {
					logMsg = String.format("Host %s: START enabling iSCSI adapter", host);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
					_vmwareService.configureIScsiDevice(client, host);
					logMsg = String.format("Host %s: SUCCEEDED to enable iSCSI adapter", host);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED to enable iSCSI adapter. Error: %s", host, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();

					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_ENABLE_SCSI_ADAPTER);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_ENABLE_SCSI_ADAPTER.toString(), e.getMessage()));
					return result;
				}

				if (Thread.currentThread().isInterrupted()) {
					result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
					return result;
				}

				// add VMKernel to binding list
				try {
					logMsg = String.format("Host %s: START adding VMKernel to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
					_vmwareService.addVMKernelNicToIScsiAdapter(client, host, vmKernelDeviceName);
					logMsg = String.format("Host %s: SUCCEEDED to add VMKernel to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				}catch (VnicAlreadyBoundException e){
					logMsg = String.format("Host %s: VMKernel is already bound to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				}catch (Exception e) {
					logMsg = String.format("Host %s: FAILED to add VMKernel to iSCSI adapter [VMKernel: %s]. Error: %s", host, vmKernelName, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_ADD_VM_KERNEL_TO_SCSI_ADAPTER);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_ADD_VM_KERNEL_TO_SCSI_ADAPTER.toString(), e.getMessage()));
					return result;
				}
			}
			
			// Only a host that gets through every step is counted. Error and cancellation returns
			// leave the count unchanged. configureNetworkStatus must be set before any
			// NetworkCreator runs, or this line throws NullPointerException.
			synchronized(configureNetworkStatusLock) {
				configureNetworkStatus.setCompletedHosts(configureNetworkStatus.getCompletedHosts() + 1);
			}
			
			return result;
		}


    }

	/**
	 * Returns a copy made under the lock, so callers never see the shared object change. Before
	 * any run it reports 0 of 0 hosts.
	 */
	@Override
	public CommandResult getCreateNetworkStatus() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		ConfigureNetworkStatus status = null;
		synchronized(configureNetworkStatusLock) {
			if(configureNetworkStatus != null) {
				// A new object is built instead of handing out configureNetworkStatus, because
				// NetworkCreator threads keep incrementing the shared one.
				status = new ConfigureNetworkStatus(configureNetworkStatus.getCompletedHosts(), configureNetworkStatus.getTotalHosts());
			}
			else {
				status = new ConfigureNetworkStatus(0,0);
			}
		}
		
		result.setEventData(status);
		return result;
	}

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
