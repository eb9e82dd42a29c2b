/*
 * Stores each plug-in record as one file under a single folder, and gives the deployment threads
 * read and change access to it. Every public method takes the lock of the record it touches, reads
 * the file (a missing file reads as null or a default), applies its change and writes the whole
 * record back, so two threads can never interleave a read and a write of the same record. Changes
 * to the server config, the clusters and the deployment go through small Change lambdas, and
 * nothing is written when a change throws. The deployment config is read once and cached; each
 * change works on a fresh DeploymentConfig and becomes the cached one only after its file is
 * written. Logs are only appended to, one timestamped line per entry.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the plug-in's records as files in one folder, named by the system property
 * {@value #DIR_PROPERTY} (by default ".ecs-vsphere-plugin" in the user's home): the records as
 * JSON (their fields as they are, passwords in plain text), the logs as text. Each record has its
 * own lock, so the deployment threads can update it together, and a record file is replaced only
 * once its new text is completely written. The deployment config is also kept in memory; callers
 * always get copies, and hand their changes back through the update methods.
 */
public class PersistenceServiceImpl implements PersistenceService {

	/**
	 * Read only in the constructor, so it must be set before this service is created; a later
	 * change to the property does not move the folder.
	 */
	public static final String DIR_PROPERTY = "ecs.vsphere.persistence.dir";

	private static final EcsLogger log = ECSLogFactory.getLogger(PersistenceServiceImpl.class);

	/**
	 * Every name is resolved against dir, and write() also uses the name plus ".new" as its
	 * scratch file, so no two records may share a name.
	 */
	private static final String CLUSTERS = "mdmClusters.json";
	private static final String SERVER = "server.json";
	private static final String DEPLOYMENT = "deployment.cfg";
	private static final String DEPLOYMENT_LOG = "deployment.log";
	private static final String ROLLBACK_LOG = "rollback.log";
	private static final String NETWORK_LOG = "networkCreation.log";
	private static final String DEVICES = "devices.json";
	private static final String SWITCH_SDC_MODE = "switchSdcMode.json";

	/**
	 * A VM or install task counts as part of the MDM cluster when it carries at least one of these
	 * roles.
	 */
	private static final List<ScaleIORole> CLUSTER_ROLES = Arrays.asList(ScaleIORole.PRIMARY_MDM,
			ScaleIORole.SECONDARY_MDM, ScaleIORole.TB);

	// one lock per record; the deployment's lock also covers its two logs
	private final Object clustersLock = new Object();
	private final Object serverLock = new Object();
	private final Object deploymentLock = new Object();
	/**
	 * The network log has a lock of its own, so writing it never waits for a deployment update,
	 * and the reverse.
	 */
	private final Object networkLogLock = new Object();
	private final Object devicesLock = new Object();
	private final Object switchLock = new Object();

	/**
	 * Fixed at construction; the folder itself is created on the first write or append, not here.
	 */
	private final Path dir;
	/**
	 * Shared by every read and write; it is configured once in the constructor and not changed
	 * afterwards.
	 */
	private final ObjectMapper mapper;
	/** The stored deployment config; null until first read or written and after clearDeploymentCache. */
	private DeploymentConfig deployment;

	public PersistenceServiceImpl() {
		dir = Paths.get(System.getProperty(DIR_PROPERTY,
				Paths.get(System.getProperty("user.home"), ".ecs-vsphere-plugin").toString()));
		// Only fields are mapped, so getters and setters never add or hide properties; null fields
		// are left out of the files, a file with properties that match no field still loads, and
		// the mix-in gives the waiting-list entry a creator.
		mapper = new ObjectMapper()
				.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.enable(SerializationFeature.INDENT_OUTPUT)
				.addMixIn(DevicesConfig.DevForRemoval.class, DevForRemovalMixIn.class);
		log.info("keeping the plug-in's records in " + dir.toAbsolutePath());
	}

	/** A change to one stored record, made while its lock is held. */
	private interface Change<T> {
		/**
		 * Throwing here aborts the change before anything is written, so the file keeps its
		 * previous text.
		 */
		void apply(T record) throws PluginServiceException;
	}

	/** How to build a waiting-list entry, whose class has no empty constructor. */
	abstract static class DevForRemovalMixIn {
		/**
		 * Jackson calls the entry class's own six-argument constructor with these JSON properties;
		 * this body never runs, and each name must match the property the entry's field is written
		 * under, or that argument arrives as null or false.
		 */
		@JsonCreator
		DevForRemovalMixIn(@JsonProperty("userName") String userName, @JsonProperty("mdmId") Long mdmId,
				@JsonProperty("diskObjectId") String diskObjectId, @JsonProperty("sdsId") Long sdsId,
				@JsonProperty("devId") Long devId, @JsonProperty("deleteDevice") boolean deleteDevice) {
		}
	}

	// server configuration and storage VM credentials

	@Override
	public ServerConfig getServerConfig() {
		// Unlike the change methods, a broken or unreadable file is logged and replaced by the
		// defaults here, so callers of the getters below never get an exception.
		synchronized (serverLock) {
			try {
				return readServerConfig();
			} catch (PluginServiceException e) {
				log.error("cannot read the server configuration, using the defaults", e);
				return defaultServerConfig();
			}
		}
	}

	private ServerConfig readServerConfig() throws PluginServiceException {
		// read() gives null only when the file is missing, which is how a first start gets the
		// defaults.
		ServerConfig cfg = read(SERVER, mapper.constructType(ServerConfig.class));
		return cfg != null ? cfg : defaultServerConfig();
	}

	/** What a first start works with: no VMDKs, 10% spare, 16 GB kept for the SVM, 10 parallel jobs. */
	private static ServerConfig defaultServerConfig() {
		return new ServerConfig(false, false, 10, 16, 10, true, false, 2, false);
	}

	@Override
	public int getParallelismLimit() {
		// Each of these getters reads the file again, so a setting written by another thread is
		// seen on the next call.
		return getServerConfig().getParalellismLimit();
	}

	@Override
	public boolean isAllowVmdkCreation() {
		return getServerConfig().isAllowVmdkCreation();
	}

	@Override
	public boolean isAllowSvmAndOlderVersions() {
		return getServerConfig().isAllowSvmAndOlderVersions();
	}

	@Override
	public void setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls, boolean allowSingleMdm,
			Integer parallelismLimit) throws PluginServiceException {
		// The three flags are always overwritten; a null parallelismLimit keeps the stored limit
		// as it is.
		changeServerConfig(cfg -> {
			cfg.setAllowVmdkCreation(allowVmdk);
			cfg.setAllowRdmOnNonParallelCtrls(allowRdmOnNonParallelCtrls);
			cfg.setAllowSingleMdmCreation(allowSingleMdm);
			if (parallelismLimit != null) {
				cfg.setParalellismLimit(parallelismLimit);
			}
		});
	}

	/**
	 * An unreadable file throws here instead of falling back to the defaults, so a change never
	 * overwrites a damaged file with a default config plus one edit.
	 */
	private void changeServerConfig(Change<ServerConfig> change) throws PluginServiceException {
		synchronized (serverLock) {
			ServerConfig cfg = readServerConfig();
			change.apply(cfg);
			write(SERVER, cfg);
		}
	}

	@Override
	public SvmCredentials getCredsForSvm(String svmIp) throws PluginServiceException {
		return getCredsForSvm(Collections.singletonList(svmIp));
	}

	@Override
	public SvmCredentials getCredsForSvm(List<String> svmIps) throws PluginServiceException {
		List<SvmCredentials> kept;
		// Only the read is locked; the search below runs on the list of a freshly read config that
		// no other thread holds.
		synchronized (serverLock) {
			kept = readServerConfig().getSvmCredentialsList();
		}
		// IPs are tried in the caller's order, so the first IP with stored credentials wins: for
		// ["A", "B"] with only B stored, B's entry is returned; null when none match.
		for (String ip : svmIps) {
			for (SvmCredentials creds : kept) {
				if (ip.equals(creds.getSvmIp())) {
					return creds;
				}
			}
		}
		return null;
	}

	@Override
	public String getDecryptedSvmPassword(String svmIp) {
		try {
			SvmCredentials creds = getCredsForSvm(svmIp);
			// A null here means no credentials are stored for this IP, the same as a read failure.
			return creds != null ? creds.getDecryptedPassword() : null;
		} catch (PluginServiceException e) {
			log.error("cannot read the credentials of SVM " + svmIp, e);
			return null;
		}
	}

	@Override
	public void addOrUpdateCredsForSvm(SvmCredentials creds) throws PluginServiceException {
		storeSvmCredentialsList(Collections.singletonList(creds));
	}

	@Override
	public void storeSvmCredentialsList(List<SvmCredentials> credsList) throws PluginServiceException {
		// Each incoming entry first removes any stored entry with the same SVM IP, so an IP is
		// kept at most once and its new entry moves to the end; if the list holds one IP twice,
		// the later entry is the one stored.
		changeServerConfig(cfg -> {
			for (SvmCredentials creds : credsList) {
				cfg.getSvmCredentialsList().removeIf(kept -> kept.getSvmIp().equals(creds.getSvmIp()));
				cfg.getSvmCredentialsList().add(creds);
			}
		});
	}

	// registered clusters

	@Override
	public List<MdmCluster> getAllMdmClustersFromFile() throws PluginServiceException {
		synchronized (clustersLock) {
			return readClusters();
		}
	}

	private List<MdmCluster> readClusters() throws PluginServiceException {
		// Jackson needs the element type spelled out to build MdmCluster objects instead of plain
		// maps.
		List<MdmCluster> clusters = read(CLUSTERS,
				mapper.getTypeFactory().constructCollectionType(List.class, MdmCluster.class));
		// A mutable list, since the add and remove methods change what this returns.
		return clusters != null ? clusters : new ArrayList<MdmCluster>();
	}

	/**
	 * Linear search comparing Long values with equals, so boxed ids above the small cached range
	 * still match; the first entry with the id is returned.
	 */
	private static MdmCluster find(List<MdmCluster> clusters, Long clusterId) {
		for (MdmCluster cluster : clusters) {
			if (cluster.getId().equals(clusterId)) {
				return cluster;
			}
		}
		return null;
	}

	@Override
	public MdmCluster getMdmClusterEntryFromFile(Long clusterId) throws PluginServiceException {
		// Reads the whole file for one lookup; returns null for an id that is not registered.
		return find(getAllMdmClustersFromFile(), clusterId);
	}

	@Override
	public void addMdmClusterEntryToFile(MdmCluster cluster, boolean overwrite) throws PluginServiceException {
		synchronized (clustersLock) {
			List<MdmCluster> clusters = readClusters();
			MdmCluster existing = find(clusters, cluster.getId());
			// With overwrite false, an id that is already registered fails before anything is
			// written.
			if (existing != null && !overwrite) {
				throw new PluginServiceException(ErrorCode.MDM_ALREADY_REGISTERED, cluster.getId());
			}
			// When nothing was registered, existing is null and this remove leaves the list as it
			// is.
			clusters.remove(existing);
			// only what it takes to reach the cluster again, not its changing state
			MdmCluster entry = new MdmCluster(cluster.getId(), cluster.getMdmManagementIps(), cluster.getUsername(),
					cluster.getDecryptedPassword(), cluster.getImIp());
			// The server GUID is set to the cluster's own id, so the stored entry identifies
			// itself by that id.
			entry.setServerGuid(cluster.getId());
			clusters.add(entry);
			write(CLUSTERS, clusters);
		}
	}

	/**
	 * Unlike removal, a change to an unknown cluster fails, and nothing is written.
	 */
	private void changeCluster(Long clusterId, Change<MdmCluster> change) throws PluginServiceException {
		synchronized (clustersLock) {
			List<MdmCluster> clusters = readClusters();
			MdmCluster entry = find(clusters, clusterId);
			if (entry == null) {
				throw new PluginServiceException(ErrorCode.UNREGISTERED_CLUSTER, "no cluster " + clusterId + " is registered");
			}
			change.apply(entry);
			write(CLUSTERS, clusters);
		}
	}

	@Override
	public void updateMdmClusterEntryCreads(Long clusterId, String username, String password) {
		// Failures are only logged; the caller is not told that the new credentials were not
		// stored.
		try {
			changeCluster(clusterId, entry -> {
				entry.setUsername(username);
				entry.setDecryptedPassword(password);
			});
		} catch (PluginServiceException e) {
			log.error("cannot store the new credentials of cluster " + clusterId, e);
		}
	}

	@Override
	public void removeMdmClusterEntry(Long clusterId) throws PluginServiceException {
		synchronized (clustersLock) {
			List<MdmCluster> clusters = readClusters();
			// An unknown id removes nothing, but the file is still rewritten, and created if it
			// did not exist.
			clusters.remove(find(clusters, clusterId));
			write(CLUSTERS, clusters);
		}
	}

	@Override
	public void registerIm(Long clusterId, String imIp) throws PluginServiceException {
		changeCluster(clusterId, entry -> entry.setImIp(imIp));
	}

	@Override
	public void removeImIpFromClusterEntry(Long clusterId) throws PluginServiceException {
		// The image IP is cleared by setting it to null, so it is left out of the file on the next
		// write.
		changeCluster(clusterId, entry -> entry.setImIp(null));
	}

	// deployment

	@Override
	public boolean isDeploymentProcessExists() {
		synchronized (deploymentLock) {
			// True for a cached config or a file on disk, whether or not that file can be parsed.
			return deployment != null || Files.exists(dir.resolve(DEPLOYMENT));
		}
	}

	/** The stored config itself; only with deploymentLock held. */
	private DeploymentConfig deployment() throws PluginServiceException {
		// Loaded lazily; a missing file throws and a read failure also throws, and in both cases
		// the cache stays null so the next call tries the disk again.
		if (deployment == null) {
			deployment = read(DEPLOYMENT, mapper.constructType(DeploymentConfig.class));
			if (deployment == null) {
				throw new PluginServiceException(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG, "no deployment is stored");
			}
		}
		return deployment;
	}

	/** Only with deploymentLock held; after a failed write the kept config stays as it was. */
	private void storeDeployment(DeploymentConfig cfg) throws PluginServiceException {
		// The file is written first and the cache swapped after, so the cache never holds a config
		// the disk does not.
		write(DEPLOYMENT, cfg);
		deployment = cfg;
	}

	private void changeDeployment(Change<DeploymentConfig> change) throws PluginServiceException {
		synchronized (deploymentLock) {
			// The change works on a new DeploymentConfig built from the cached one, so the cached
			// object stays as it was if the change or the write throws.
			DeploymentConfig cfg = new DeploymentConfig(deployment());
			change.apply(cfg);
			storeDeployment(cfg);
		}
	}

	@Override
	public DeploymentConfig getDeploymentConfig() throws PluginServiceException {
		synchronized (deploymentLock) {
			// Callers get a new object each time, and changes to it only take effect through the
			// store and update methods.
			return new DeploymentConfig(deployment());
		}
	}

	@Override
	public void storeDeploymentConfig(DeploymentConfig cfg) throws PluginServiceException {
		synchronized (deploymentLock) {
			// Built from the caller's object, so changes the caller makes to it afterwards do not
			// reach the cache.
			storeDeployment(new DeploymentConfig(cfg));
		}
	}

	@Override
	public void addClusterIdToDeploymentCfg(Long clusterId) throws PluginServiceException {
		changeDeployment(cfg -> cfg.getGeneralConfig().setClusterId(String.valueOf(clusterId)));
	}

	@Override
	public void removeExistingDeploymentCfg() throws PluginServiceException {
		// The cache is cleared before the deletes; if one delete fails, that file and the ones
		// after it stay on disk.
		synchronized (deploymentLock) {
			deployment = null;
			delete(DEPLOYMENT);
			delete(DEPLOYMENT_LOG);
			delete(ROLLBACK_LOG);
		}
	}

	@Override
	public void clearDeploymentCache() {
		synchronized (deploymentLock) {
			// Only the memory copy is dropped; the next access reloads the file, picking up any
			// change made to it outside this service.
			deployment = null;
		}
	}

	/** The tasks on this host, or on every host when it is null. */
	private static <T extends DeployTask> List<T> onHost(List<T> tasks, String hostname) {
		// Always a new list, so callers may filter it without touching the list it came from.
		List<T> found = new ArrayList<>();
		for (T task : tasks) {
			if (hostname == null || hostname.equals(task.getHostname())) {
				found.add(task);
			}
		}
		return found;
	}

	private static <T extends DeployTask> T firstOnHost(List<T> tasks, VmDeploymentTask vm) {
		List<T> found = onHost(tasks, vm.getHostname());
		// The first matching task in stored order, or null when the host has none.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The install tasks of these roles on this host, or on every host when it is null. */
	private List<InstallPackageTask> installTasks(String hostname, List<ScaleIORole> roles) throws PluginServiceException {
		// Filters a list taken from the copy that getDeploymentConfig returns, not from the cached
		// config itself.
		List<InstallPackageTask> tasks = onHost(getDeploymentConfig().getInstallPackageTasks(), hostname);
		tasks.removeIf(task -> !roles.contains(task.getRole()));
		return tasks;
	}

	private InstallPackageTask installTask(VmDeploymentTask vm, ScaleIORole role) throws PluginServiceException {
		List<InstallPackageTask> tasks = installTasks(vm.getHostname(), Collections.singletonList(role));
		// When a host has several install tasks of the role, the first in stored order is
		// returned.
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	@Override
	public List<VmDeploymentTask> getClusterDeploymentTasks() throws PluginServiceException {
		List<VmDeploymentTask> tasks = getDeploymentConfig().getVmDeploymentTasks();
		// A VM is kept when it shares at least one role with CLUSTER_ROLES: one with SDS and TB
		// stays, one with only SDS and SDC is dropped.
		tasks.removeIf(task -> Collections.disjoint(task.getScaleioRoles(), CLUSTER_ROLES));
		return tasks;
	}

	@Override
	public List<InstallPackageTask> getClusterInstallTasks() throws PluginServiceException {
		// A null host name gives the cluster install tasks of every host.
		return installTasks(null, CLUSTER_ROLES);
	}

	@Override
	public List<InstallPackageTask> getCallHomeInstallTasks() throws PluginServiceException {
		return installTasks(null, Collections.singletonList(ScaleIORole.CALL_HOME));
	}

	@Override
	public InstallPackageTask getSdsInstallTask(VmDeploymentTask task) throws PluginServiceException {
		return installTask(task, ScaleIORole.SDS);
	}

	@Override
	public InstallPackageTask getSdcInstallTask(VmDeploymentTask task) throws PluginServiceException {
		return installTask(task, ScaleIORole.SDC);
	}

	@Override
	public InstallPackageTask getIScsiInstallTask(VmDeploymentTask task) throws PluginServiceException {
		return installTask(task, ScaleIORole.ISCSI_TARGET);
	}

	@Override
	public InstallPackageTask getIMInstallTask(VmDeploymentTask task) throws PluginServiceException {
		return installTask(task, ScaleIORole.INSTALLATION_MANAGER);
	}

	@Override
	public InstallPackageTask getLIAInstallTask(VmDeploymentTask task) throws PluginServiceException {
		return installTask(task, ScaleIORole.LIA);
	}

	@Override
	public IscsiMapTask getIscsiMapTaskForEsx(VmDeploymentTask task) throws PluginServiceException {
		return firstOnHost(getDeploymentConfig().getIscsiMapTasks(), task);
	}

	@Override
	public HotAddMemoryTask getHotAddMemoryTask(VmDeploymentTask task) throws PluginServiceException {
		return firstOnHost(getDeploymentConfig().getHotAddMemoryTasks(), task);
	}

	@Override
	public ChangeCredentialsTask getChangeCredentialsTask(VmDeploymentTask task) throws PluginServiceException {
		return firstOnHost(getDeploymentConfig().getChangeCredentialsTasks(), task);
	}

	@Override
	public CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException {
		// Matches on datastore name alone, across every host, and returns the first match or null.
		for (CreateVmdkTask vmdkTask : getDeploymentConfig().getCreateVmdkTasks()) {
			if (vmdkTask.getDsName().equals(task.getDsName())) {
				return vmdkTask;
			}
		}
		return null;
	}

	/** The host's datastore, RDM, VMDK (those on none of its new datastores) and existing-VMDK tasks. */
	@Override
	public List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask task) throws PluginServiceException {
		DeploymentConfig cfg = getDeploymentConfig();
		String host = task.getHostname();
		// The result lists the datastore tasks first, then RDM, VMDK and existing-VMDK tasks.
		List<CreateDSTask> dsTasks = cfg.getCreateDSTasks(host, true);
		List<DeployTask> tasks = new ArrayList<DeployTask>(dsTasks);
		tasks.addAll(cfg.getCreateRdmTasks(host, true));
		for (CreateVmdkTask vmdkTask : cfg.getCreateVmdkTasks(host, true)) {
			// A VMDK task is left out when one of this host's new-datastore tasks has its
			// datastore name: with datastore tasks for "ds1", a VMDK on "ds1" is skipped and one
			// on "ds2" is added.
			if (dsTasks.stream().noneMatch(dsTask -> dsTask.getDsName().equals(vmdkTask.getDsName()))) {
				tasks.add(vmdkTask);
			}
		}
		tasks.addAll(cfg.getAddExistingVmdkTasks(host, true));
		return tasks;
	}

	/** The host's add-SDS-device tasks whose device was added to the SVM. */
	@Override
	public List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask task) throws PluginServiceException {
		DeploymentConfig cfg = getDeploymentConfig();
		List<AddSdsDeviceTask> tasks = onHost(cfg.getAddSdsDeviceTasks(), task.getHostname());
		// An SDS task survives only when some add-device task on the same host, for the same
		// device id, has SUCCEEDED; a failed or pending add drops it.
		tasks.removeIf(sdsTask -> cfg.getAllAddDeviceTasks().stream().noneMatch(devTask ->
				devTask.getStatus() == TaskStatus.SUCCEEDED && devTask.getHostname().equals(sdsTask.getHostname())
						&& devTask.getDeviceId().equals(sdsTask.getDeviceId())));
		return tasks;
	}

	@Override
	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException {
		// Succeeded tasks are hidden by default.
		return getAddExistingVmdkTasks(hostname, false);
	}

	/** A null host name gives the tasks of every host. */
	@Override
	public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
		List<AddExistingVmdkTask> tasks = onHost(getDeploymentConfig().getAddExistingVmdkTasks(), hostname);
		if (!showSucceededTasks) {
			tasks.removeIf(task -> task.getStatus() == TaskStatus.SUCCEEDED);
		}
		return tasks;
	}

	@Override
	public void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> tasks) throws PluginServiceException {
		// Add-device tasks are matched by equals and take only the display name; SDS device tasks
		// are matched by host and device id and also take the path; everything is written in one
		// change.
		changeDeployment(cfg -> {
			for (AddDeviceTask received : tasks) {
				for (AddDeviceTask kept : cfg.getAllAddDeviceTasks()) {
					if (received.equals(kept)) {
						kept.setDeviceDisplayName(received.getDeviceDisplayName());
					}
				}
				for (AddSdsDeviceTask kept : cfg.getAddSdsDeviceTasks()) {
					if (kept.getHostname().equals(received.getHostname()) && kept.getDeviceId().equals(received.getDeviceId())) {
						kept.setDeviceDisplayName(received.getDeviceDisplayName());
						kept.setDevicePath(received.getDevicePath());
					}
				}
			}
		});
	}

	@Override
	public void updateVmIdsInTasks(List<VmDeploymentTask> tasks) throws PluginServiceException {
		changeDeployment(cfg -> {
			for (VmDeploymentTask received : tasks) {
				for (VmDeploymentTask kept : cfg.getVmDeploymentTasks()) {
					// Matched by equals, so every stored task equal to a received one takes its VM
					// id, and a task with no stored match is ignored.
					if (received.equals(kept)) {
						kept.setVmId(received.getVmId());
					}
				}
			}
		});
	}

	@Override
	public void updateTaskStatus(DeployTask task) throws PluginServiceException {
		// One task is handled as a list of one, so it goes through the same single write.
		updateTasksStatus(Collections.singletonList(task));
	}

	/** Every stored task equal to a received one takes its state, and gets a line in the deployment log. */
	@Override
	public void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException {
		changeDeployment(cfg -> {
			// The lines are gathered first and appended once, so one update adds its log lines
			// together.
			StringBuilder lines = new StringBuilder();
			for (DeployTask received : tasks) {
				for (DeployTask kept : cfg.getAllTasks()) {
					if (received.equals(kept)) {
						kept.setStatus(received.getStatus());
						kept.setErrorCode(received.getErrorCode());
						kept.setErrorDetails(received.getErrorDetails());
						lines.append(logLine(kept));
					}
				}
			}
			// Appended before the config is written: a failed append aborts the change, and lines
			// appended here stay in the log even if the write that follows fails; with no match an
			// empty append still creates the file.
			append(DEPLOYMENT_LOG, lines.toString());
		});
	}

	// logs

	@Override
	public String getDeploymentLog() throws PluginServiceException {
		// Taken under the deployment's lock, so the read never overlaps an append made during a
		// status update.
		synchronized (deploymentLock) {
			return readText(DEPLOYMENT_LOG);
		}
	}

	@Override
	public boolean isRollbackProcessExists() {
		synchronized (deploymentLock) {
			// The log file's presence alone is the marker; removeExistingDeploymentCfg deletes it
			// along with the deployment.
			return Files.exists(dir.resolve(ROLLBACK_LOG));
		}
	}

	@Override
	public String getRollbackLog() throws PluginServiceException {
		synchronized (deploymentLock) {
			return readText(ROLLBACK_LOG);
		}
	}

	@Override
	public void writeToRollbackLogStore(DeployTask task) {
		// Failures are logged, not thrown, so a failed log line never stops a rollback.
		synchronized (deploymentLock) {
			try {
				append(ROLLBACK_LOG, logLine(task));
			} catch (PluginServiceException e) {
				log.error("cannot write to the rollback log: " + task, e);
			}
		}
	}

	@Override
	public String getNetworkCreationLog() throws PluginServiceException {
		synchronized (networkLogLock) {
			return readText(NETWORK_LOG);
		}
	}

	@Override
	public void writeToNetworkCreationLogStore(String message) throws PluginServiceException {
		synchronized (networkLogLock) {
			// Each message becomes one timestamped line.
			append(NETWORK_LOG, logLine(message));
		}
	}

	@Override
	public void removeNetworkCreationLogStore() {
		// A failed delete is only logged.
		synchronized (networkLogLock) {
			try {
				delete(NETWORK_LOG);
			} catch (PluginServiceException e) {
				log.error("cannot remove the network creation log", e);
			}
		}
	}

	// devices waiting for removal

	private DevicesConfig readDevices() throws PluginServiceException {
		DevicesConfig cfg = read(DEVICES, mapper.constructType(DevicesConfig.class));
		// A missing file gives an empty DevicesConfig rather than null.
		return cfg != null ? cfg : new DevicesConfig();
	}

	@Override
	public List<DevicesConfig.DevForRemoval> getDevsForRemoval() {
		synchronized (devicesLock) {
			// Read failures give an empty list, so callers cannot tell a broken file from an empty
			// one.
			try {
				return readDevices().getDevsForRemoval();
			} catch (PluginServiceException e) {
				log.error("cannot read the devices waiting for removal", e);
				return new ArrayList<>();
			}
		}
	}

	@Override
	public void setWaitingForDeviceRemoval(String userName, Long clusterId, String diskObjectId, Long sdsId, Long deviceId,
			Boolean deleteDevice) throws PluginServiceException {
		synchronized (devicesLock) {
			// Read, change and write all happen under one lock, so concurrent callers cannot lose
			// each other's entries.
			DevicesConfig cfg = readDevices();
			cfg.setWaitingForDeviceRemoval(userName, clusterId, diskObjectId, sdsId, deviceId, deleteDevice);
			write(DEVICES, cfg);
		}
	}

	@Override
	public void stopWaitingForDeviceRemoval(Long clusterId, String diskObjectId, Long sdsId, Long deviceId) throws PluginServiceException {
		synchronized (devicesLock) {
			DevicesConfig cfg = readDevices();
			cfg.stopWaitingForDeviceRemoval(clusterId, diskObjectId, sdsId, deviceId);
			write(DEVICES, cfg);
		}
	}

	// SDC mode switch

	@Override
	public void storeSwitchSdcModeConfig(SwitchSdcDeploymentConfig config) throws PluginServiceException {
		synchronized (switchLock) {
			// Replaces the whole stored switch config; no earlier state is merged in.
			write(SWITCH_SDC_MODE, config);
		}
	}

	/** The stored task of the same type for the same SVM (none for the general tasks) takes its state. */
	@Override
	public void updateSwitchSdcTaskState(SwitchSdcModeTask task) throws PluginServiceException {
		synchronized (switchLock) {
			SwitchSdcDeploymentConfig cfg = read(SWITCH_SDC_MODE, mapper.constructType(SwitchSdcDeploymentConfig.class));
			if (cfg == null) {
				// A status update needs a stored switch config to land in.
				throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, "no SDC mode switch is stored");
			}
			// The general tasks and every SDC's tasks are gathered into one list, whose entries
			// are the same objects the config holds, so updating them changes cfg.
			List<SwitchSdcModeTask> kept = new ArrayList<>(cfg.getGeneralPreEsxTasks());
			cfg.getSdcToTasksMap().values().forEach(kept::addAll);
			for (SwitchSdcModeTask stored : kept) {
				// Tasks match on type and SVM IP; Objects.equals lets a general task, whose IP is
				// null, match only general tasks of the same type, and every match is updated.
				if (stored.getTaskType().equals(task.getTaskType()) && Objects.equals(svmIp(stored), svmIp(task))) {
					stored.setTaskStatus(task.getTaskStatus());
					stored.setErrorCode(task.getErrorCode());
				}
			}
			write(SWITCH_SDC_MODE, cfg);
		}
	}

	private static String svmIp(SwitchSdcModeTask task) {
		// Tasks without an SDC count as general tasks, with a null SVM IP.
		return task.getSdc() == null ? null : task.getSdc().getSvmIp();
	}

	@Override
	public void clearSwitchSdcModeProcess() throws PluginServiceException {
		synchronized (switchLock) {
			delete(SWITCH_SDC_MODE);
		}
	}

	// files

	/** @return null when the file does not exist */
	private <T> T read(String file, JavaType type) throws PluginServiceException {
		Path path = dir.resolve(file);
		// A missing file is not an error, which is how each record knows it was never stored.
		if (!Files.exists(path)) {
			return null;
		}
		try {
			return mapper.readValue(path.toFile(), type);
		} catch (IOException e) {
			log.error("cannot read " + path, e);
			// Both a failed read and text that does not parse end here; the cause's message is
			// carried in the exception.
			throw new PluginServiceException(ErrorCode.CANNOT_READ_PERSISTENT_XML, e.getMessage());
		}
	}

	/** Writes beside the file, then moves it in its place, so no reader ever sees half a record. */
	private void write(String file, Object record) throws PluginServiceException {
		Path path = dir.resolve(file);
		// The scratch file sits in the same folder, so the move below stays within one file
		// system.
		Path written = dir.resolve(file + ".new");
		try {
			// Created on demand so the very first write works on a fresh machine.
			Files.createDirectories(dir);
			mapper.writeValue(written.toFile(), record);
			// ATOMIC_MOVE replaces the target in one step; where the file system cannot do that
			// the move throws, and the old file stays as it was.
			Files.move(written, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			log.error("cannot write " + path, e);
			throw new PluginServiceException(ErrorCode.CANNOT_WRITE_TO_FILE, e.getMessage());
		}
	}

	/** @return "" when the file does not exist */
	private String readText(String file) throws PluginServiceException {
		Path path = dir.resolve(file);
		try {
			// The whole log is read into memory; a missing log reads as "".
			return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			log.error("cannot read " + path, e);
			throw new PluginServiceException(ErrorCode.CANNOT_READ_DEPLOYMENT_LOG, e.getMessage());
		}
	}

	private void append(String file, String text) throws PluginServiceException {
		Path path = dir.resolve(file);
		try {
			Files.createDirectories(dir);
			// CREATE with APPEND starts the file on the first line and adds to its end afterwards,
			// never truncating it.
			Files.write(path, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			log.error("cannot write " + path, e);
			throw new PluginServiceException(ErrorCode.CANNOT_WRITE_TO_FILE, e.getMessage());
		}
	}

	private void delete(String file) throws PluginServiceException {
		try {
			// A missing file is not an error, so deleting twice is harmless.
			Files.deleteIfExists(dir.resolve(file));
		} catch (IOException e) {
			log.error("cannot delete " + dir.resolve(file), e);
			throw new PluginServiceException(ErrorCode.CANNOT_DELETE_FILE, e.getMessage());
		}
	}

	private static String logLine(Object entry) {
		// The %< reuses the one Date for the time, so each line reads date (year-month-day), time
		// (hours:minutes:seconds), the entry's toString and the platform line separator.
		return String.format("%tF %<tT %s%n", new Date(), entry);
	}
}
