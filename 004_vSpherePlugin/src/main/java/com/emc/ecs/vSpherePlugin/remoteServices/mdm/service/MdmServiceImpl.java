/*
 * Keeps one LayeredProtocolConnection per cluster id in a map guarded by its own lock, and answers
 * each lookup with a single query of every object type that fills a Snapshot. Snapshot holds that
 * query's raw MDM objects and offers typed filtering and conversion into the plug-in's models, so
 * most MdmService methods are one read followed by a Snapshot lookup. MdmCmdServiceImpl uses the
 * same sessions, serve and answer for its commands, so result codes from reads and commands map to
 * ErrorCode in one place. Methods that span all clusters go through fromAll and skip the clusters
 * that fail.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.LicenseInfo;
import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.ObjectKey;
import com.emc.ecs.api.net.gen.ObjectType;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsRequest;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsResponse;
import com.emc.ecs.api.net.gen.QuerySingleObjectRequest;
import com.emc.ecs.api.net.gen.QuerySingleObjectResponse;
import com.emc.ecs.app.module.EventBusProvider;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.net.LayeredProtocolConnection;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.net.events.ConnectionEvent.ConnectionState;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reads the registered clusters over the program's MDM client: one connection per cluster, logged
 * in on first use and whenever it is found logged out, at the management IPs and with the
 * credentials stored for it, and kept until disconnectFromCluster. Each read queries the
 * cluster's objects afresh, so the next read sees a command. The cluster id is the MDM's system
 * id. The MDM listens on the port named by the system property {@value #PORT_PROPERTY}, by default
 * the MDM's usual port.
 */
public class MdmServiceImpl implements MdmService {

	/**
	 * Read at each login attempt, so a change applies to the next login.
	 */
	public static final String PORT_PROPERTY = "ecs.vsphere.mdm.port";

	private static final EcsLogger log = ECSLogFactory.getLogger(MdmServiceImpl.class);

	/**
	 * The cluster state reported for a registered cluster whose read failed or came back empty.
	 */
	private static final String CLUSTER_DISCONNECTED = "CLUSTER_DISCONNECTED";
	/** an SDC on the ESX host itself is named after the host's IP */
	private static final String ESX_SDC_PREFIX = "ESX-";
	/** the first system version whose SDCs may run on the ESX hosts */
	private static final double ESX_SDC_VERSION = 1.32;
	/**
	 * How long answer waits for any single MDM answer before failing with REQUEST_TIMEOUT.
	 */
	private static final long ANSWER_TIMEOUT_SECS = 60;
	/** major and minor of a system version such as "Version: R2_0.5014.0" */
	private static final Pattern VERSION = Pattern.compile("(\\d+)\\D+(\\d+)");

	private final PersistenceService persistenceService;
	/**
	 * The event bus that every connection here is built with, shared by the sessions and by the
	 * one-off logins.
	 */
	private final IEventBus bus = new EventBusProvider().get();
	/**
	 * Maps cluster id to its session and is guarded by synchronizing on the map itself. An entry
	 * stays until disconnectFromCluster removes it or getMdmClusterByIp replaces it.
	 */
	private final Map<Long, LayeredProtocolConnection> sessions = new HashMap<>();

	public MdmServiceImpl(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * The canonical name an ESX host gives the volume's LUN: "eui." with the system id and the
	 * volume id as 16 hex digits each.
	 */
	public static String getDeviceName(Long clusterId, Long volId) {
		// %016x pads each id to 16 lowercase hex digits. Example: cluster 1 and volume 2 give
		// eui.00000000000000010000000000000002.
		return String.format("eui.%016x%016x", clusterId, volId);
	}

	// sessions and requests

	/** Logs in a new connection at the first of the IPs that answers. */
	LayeredProtocolConnection login(List<String> ips, String username, String password) throws PluginServiceException {
		// The caller owns the returned connection and has to log it out; it is not kept in
		// sessions.
		LayeredProtocolConnection connection = new LayeredProtocolConnection(bus);
		login(connection, ips, username, password);
		return connection;
	}

	private void login(LayeredProtocolConnection connection, List<String> ips, String username, String password)
			throws PluginServiceException {
		// Starts as Disconnected, so when no IP gets further than that, the error is
		// CANNOT_CONNECT_TO_MDM_CLUSTER.
		ConnectionState state = ConnectionState.Disconnected;
		for (String ip : ips) {
			try {
				// Blocks until the connect attempt settles.
				state = connection.connect(ip, Integer.getInteger(PORT_PROPERTY, Connection.DEFAULT_PORT), username,
						password.toCharArray()).get().getState();
			} catch (InterruptedException | ExecutionException e) {
				// A failed attempt at one IP is only logged, and the next IP is tried.
				log.warn("login at " + ip + " failed", e);
			}
			if (state == ConnectionState.Connected) {
				return;
			}
			// Any other state, such as AuthFailed or SetPasswordRequired, is the MDM's own answer,
			// so the remaining IPs are not tried.
			if (state != ConnectionState.Disconnected) {
				break;
			}
		}
		// Reached when no IP gave Connected. The last attempt's state picks the error code; for
		// example, AuthFailed gives INVALID_MDM_CREDENTIALS, which testMdmUser turns into false.
		connection.logout();
		throw new PluginServiceException("cannot log " + username + " into the MDM at " + ips + ": " + state,
				state == ConnectionState.AuthFailed ? ErrorCode.INVALID_MDM_CREDENTIALS
						: state == ConnectionState.SetPasswordRequired ? ErrorCode.PASSWORD_CHANGE_REQUIRED
								: ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
	}

	/** The cluster's connection, logged in again when it is not; kept even when that fails, to try again. */
	private LayeredProtocolConnection connection(Long clusterId) throws PluginServiceException {
		// The lock covers lookup, creation and login, so a cluster never gets two connections, and
		// calls for any cluster wait while one logs in.
		synchronized (sessions) {
			LayeredProtocolConnection connection = sessions.get(clusterId);
			if (connection == null || !connection.isConnected()) {
				// IPs and credentials come from the stored entry each time a login is needed, so a
				// changed entry applies at the next login.
				MdmCluster entry = persistenceService.getMdmClusterEntryFromFile(clusterId);
				if (entry == null) {
					throw new PluginServiceException("no cluster " + clusterId + " is registered", ErrorCode.UNREGISTERED_CLUSTER);
				}
				// A connection that exists but is disconnected is reused and logged in again in
				// place.
				if (connection == null) {
					connection = new LayeredProtocolConnection(bus);
					sessions.put(clusterId, connection);
				}
				// For a new connection, the put comes before the login, so even a failed first
				// login leaves it in sessions.
				login(connection, entry.getMdmManagementIps(), entry.getUsername(), entry.getDecryptedPassword());
			}
			return connection;
		}
	}

	CommandService commands(Long clusterId) throws PluginServiceException {
		// Builds a new CommandService per call. connection() logs in first when needed and may
		// throw.
		return new CommandService(connection(clusterId));
	}

	/**
	 * @param existsCode the code for "already there", null for the general one
	 * @return the MDM's response, null for a command answered by its result code alone
	 */
	<T extends Response> T serve(Long clusterId, Request request, ErrorCode existsCode) throws PluginServiceException {
		// The request's simple class name is what an error message names.
		return answer(commands(clusterId).<T> serve(request), request.getClass().getSimpleName(), existsCode);
	}

	/** Waits for the MDM's answer; a refusal becomes the plug-in's error code. */
	static <T extends Response> T answer(FutureCommandResult<T> pending, String what, ErrorCode existsCode)
			throws PluginServiceException {
		CommandResult<T> result;
		try {
			// Waits at most ANSWER_TIMEOUT_SECS. A timeout gives REQUEST_TIMEOUT, while an
			// interrupt or a failed future gives INTERNAL_ERROR.
			result = pending.get(ANSWER_TIMEOUT_SECS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new PluginServiceException("the MDM did not answer " + what, ErrorCode.REQUEST_TIMEOUT);
		} catch (InterruptedException | ExecutionException e) {
			throw new PluginServiceException(ErrorCode.INTERNAL_ERROR, what + ": " + e);
		}
		// Any code other than SUCCESS counts as a refusal and goes through errorCode.
		if (result.getResultCode() != ResultCode.SUCCESS) {
			throw new PluginServiceException("the MDM refused " + what + ": " + result.getResultCode(),
					errorCode(result.getResultCode(), existsCode));
		}
		return result.getResponse();
	}

	/**
	 * Maps the MDM's result codes to the plug-in's. Both clash codes share one case, so a caller
	 * can single out "already there" through existsCode. Any code not listed becomes
	 * INTERNAL_SCALEIO_ERROR.
	 */
	private static ErrorCode errorCode(ResultCode code, ErrorCode existsCode) {
		switch (code) {
		case NOT_CONNECTED: return ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER;
		case TIMEOUT: return ErrorCode.REQUEST_TIMEOUT;
		case AUTHENTICATION_FAILED: return ErrorCode.INVALID_MDM_CREDENTIALS;
		case PERMISSION_DENIED: return ErrorCode.PERMISSION_DENIED;
		case OBJECT_NOT_FOUND: return ErrorCode.NOT_FOUND;
		case NAME_ALREADY_EXISTS:
		case ALREADY_IN_USE: return existsCode != null ? existsCode : ErrorCode.ALREADY_EXISTS;
		case INVALID_ARGUMENT: return ErrorCode.WRONG_CMD_PARAMS;
		case OBJECT_NOT_EMPTY: return ErrorCode.BUSY;
		case INVALID_STATE: return ErrorCode.WRONG_STATE_TRANS;
		case NOT_ENOUGH_CAPACITY: return ErrorCode.NO_RESOURCES;
		case UNKNOWN_REQUEST: return ErrorCode.UNKNOWN_MSG;
		default: return ErrorCode.INTERNAL_SCALEIO_ERROR;
		}
	}

	/** Queries every object of the cluster. */
	Snapshot read(Long clusterId) throws PluginServiceException {
		QueryMultipleObjectsRequest request = new QueryMultipleObjectsRequest();
		// Adds one single-object query per object type that ProtoMetadata knows, all in one
		// request, so a read is one request to the MDM.
		for (ObjectType type : ProtoMetadata.getObjectTypes()) {
			request.addRequests(new QuerySingleObjectRequest(new ObjectKey().setObjectType(type)));
		}
		QueryMultipleObjectsResponse response = serve(clusterId, request, null);
		Snapshot snapshot = new Snapshot(clusterId);
		// A missing object list gives an empty snapshot, which Snapshot.cluster reports as
		// disconnected.
		if (response.getObjectsList() != null) {
			for (QuerySingleObjectResponse answer : response.getObjectsList()) {
				Handled object = ProtoMetadata.getObject(answer);
				// Answers that ProtoMetadata cannot turn into an object are dropped.
				if (object != null) {
					snapshot.objects.add(object);
				}
			}
		}
		return snapshot;
	}

	/**
	 * Returns the ids of the stored cluster entries. When the file cannot be read, the error is
	 * logged and the list is empty, so callers see no clusters rather than an error.
	 */
	private List<Long> registeredIds() {
		List<Long> ids = new ArrayList<>();
		try {
			for (MdmCluster entry : persistenceService.getAllMdmClustersFromFile()) {
				ids.add(entry.getId());
			}
		} catch (PluginServiceException e) {
			log.error("cannot read the registered clusters", e);
		}
		return ids;
	}

	/** The objects of every registered cluster that answers; the others are left out. */
	private <T> List<T> fromAll(Function<Snapshot, List<T>> objects) {
		List<T> all = new ArrayList<>();
		for (Long clusterId : registeredIds()) {
			try {
				all.addAll(objects.apply(read(clusterId)));
			} catch (PluginServiceException e) {
				// A cluster that fails to read is logged and skipped, so one unreachable cluster
				// does not hide the others.
				log.warn("cluster " + clusterId + " left out: " + e.getMessage());
			}
		}
		return all;
	}

	/** major.minor of the version name, null when it has none */
	private static Double majorAndMinor(String version) {
		// A null version is matched as empty and so gives null. Example: "Version: R2_0.5014.0"
		// matches 2, then "_", then 0, giving 2.0; the first two runs of digits found are used,
		// whatever separates them.
		Matcher matcher = VERSION.matcher(version == null ? "" : version);
		return matcher.find() ? Double.valueOf(matcher.group(1) + "." + matcher.group(2)) : null;
	}

	private static boolean contains(List<Long> ids, Long id) {
		// A null id list counts as containing nothing.
		return ids != null && ids.contains(id);
	}

	/** The objects of one cluster as the MDM answered a query, and their plug-in forms. */
	static class Snapshot {

		/**
		 * The cluster the objects came from; it is stamped on every plug-in model built here.
		 */
		final Long clusterId;
		/**
		 * Filled once by read, holding the query's answers in their order with all types mixed.
		 */
		final List<Handled> objects = new ArrayList<>();

		Snapshot(Long clusterId) {
			this.clusterId = clusterId;
		}

		<T> List<T> all(Class<T> type) {
			// Filters by runtime type over the whole list on every call, so each lookup walks all
			// of the cluster's objects.
			return objects.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
		}

		<T, R> List<R> list(Class<T> type, Predicate<T> filter, Function<T, R> convert) {
			return all(type).stream().filter(filter).map(convert).collect(Collectors.toList());
		}

		/** @throws PluginServiceException with the code for a missing object when none matches */
		<T> T one(Class<T> type, Predicate<T> filter, ErrorCode missing) throws PluginServiceException {
			// The first match in snapshot order wins, and any further matches are ignored.
			for (T object : all(type)) {
				if (filter.test(object)) {
					return object;
				}
			}
			throw new PluginServiceException("no such " + type.getSimpleName() + " in cluster " + clusterId, missing);
		}

		<T extends Handled> T get(Class<T> type, Long id, ErrorCode missing) throws PluginServiceException {
			// Matches by MDM id; a missing id fails with the given code.
			return one(type, object -> object.getId().equals(id), missing);
		}

		com.emc.ecs.api.model.gen.System system() {
			// Expects at least one System object; with none, get(0) throws
			// IndexOutOfBoundsException instead of a PluginServiceException.
			return all(com.emc.ecs.api.model.gen.System.class).get(0);
		}

		com.emc.ecs.api.model.gen.Volume volume(Long volumeId) throws PluginServiceException {
			return get(com.emc.ecs.api.model.gen.Volume.class, volumeId, ErrorCode.VOL_NOT_FOUND);
		}

		Sds sds(Long sdsId) throws PluginServiceException {
			return get(Sds.class, sdsId, ErrorCode.SERVER_DOES_NOT_EXIST);
		}

		Device device(Long deviceId) throws PluginServiceException {
			return get(Device.class, deviceId, ErrorCode.DEVICE_DOES_NOT_EXIST);
		}

		List<Sdc> mappedSdcs(Long volumeId) throws PluginServiceException {
			// Fails with VOL_NOT_FOUND when the volume is gone. A null id list gives no SDCs.
			List<Long> ids = volume(volumeId).getMappedSdcIdsList();
			return all(Sdc.class).stream().filter(sdc -> contains(ids, sdc.getId())).collect(Collectors.toList());
		}

		List<ScsiInitiator> mappedScsiInitiators(Long volumeId) throws PluginServiceException {
			List<Long> ids = volume(volumeId).getMappedScsiInitiatorIdsList();
			return all(ScsiInitiator.class).stream().filter(ini -> contains(ids, ini.getId())).collect(Collectors.toList());
		}

		ProtectionDomainObj pd(ProtectionDomain pd) {
			return new ProtectionDomainObj(clusterId, pd.getId(), pd.getName());
		}

		StoragePoolObj pool(StoragePool pool) {
			// The write handling mode is passed on as its enum name, or null when the MDM gave
			// none.
			return new StoragePoolObj(clusterId, pool.getId(), pool.getName(), pool.getUseRmcache(),
					pool.getRmcacheWriteHandlingMode() == null ? null : pool.getRmcacheWriteHandlingMode().name());
		}

		FaultSetObj faultSet(FaultSet faultSet) {
			return new FaultSetObj(clusterId, faultSet.getId(), faultSet.getName());
		}

		Server server(Sds sds) {
			List<String> ips = new ArrayList<>();
			// A null IP list gives a server with no IPs.
			for (SdsIp ip : sds.getSdsIpsList() == null ? new ArrayList<SdsIp>() : sds.getSdsIpsList()) {
				ips.add(ip.getIp());
			}
			// The RAM cache size stays in KB as the MDM reports it, or null when it is unset.
			return new Server(clusterId, sds.getId(), sds.getName(), ips,
					sds.getRmcacheSizeInKb() == null ? null : sds.getRmcacheSizeInKb().longValue());
		}

		SdsDevice device(Device device) {
			return new SdsDevice(clusterId, device.getId(), device.getName(), device.getDeviceCurrentPathname(),
					device.getSdsId(), device.getCapacityLimitInKb());
		}

		Volume volume(com.emc.ecs.api.model.gen.Volume volume) {
			return new Volume(clusterId, volume.getId(), volume.getName(), volume.getStoragePoolId(),
					volume.getVolumeSizeInKb(), volume.getUseRmcache());
		}

		ClientObj client(Sdc sdc) {
			// Each client reads the System, so converting many SDCs parses the version once per
			// SDC.
			Double version = majorAndMinor(system().getSystemVersionName());
			// The two flags say whether the SDC's name starts with ESX_SDC_PREFIX and whether the
			// system version is at least ESX_SDC_VERSION. Example: version 2.0 gives true for the
			// second flag, and an unparsable version gives false.
			return new ClientObj(clusterId, sdc.getId(), sdc.getName(), sdc.getSdcIp(),
					sdc.getName() != null && sdc.getName().startsWith(ESX_SDC_PREFIX),
					version != null && version >= ESX_SDC_VERSION);
		}

		/**
		 * The cluster as its MDM shows it; with no system, as stored and disconnected.
		 * @param counts whether to count its objects
		 */
		MdmCluster cluster(MdmCluster entry, boolean counts) {
			// An empty snapshot stands for an unreadable cluster. An empty System fills the MDM
			// fields, mostly with nulls, and the stored entry supplies the id and IPs.
			com.emc.ecs.api.model.gen.System system = objects.isEmpty() ? new com.emc.ecs.api.model.gen.System() : system();
			// Counts need objects, so for an empty snapshot they stay null even when asked for.
			counts = counts && !objects.isEmpty();
			LicenseInfo license = system.getLicenseInfo();
			// The counts are all SDCs, the SDCs with MDM_CONNECTED, SDSs, devices, the devices'
			// total capacity limit in KB, and volumes. The license state is NOT_INITIAL unless the
			// license is flagged initial. An initial license is LIMITED_CAPACITY when it has a
			// maximum capacity, otherwise LIMITED_TIME.
			return new MdmCluster(objects.isEmpty() ? entry.getId() : system.getId(), system.getName(),
					objects.isEmpty() ? CLUSTER_DISCONNECTED : name(system.getMdmClusterState()), name(system.getMdmMode()),
					system.getSystemVersionName(), counts ? (long) all(Sdc.class).size() : null,
					counts ? all(Sdc.class).stream().filter(sdc -> sdc.getMdmConnectionState() == MdmConnectionState.MDM_CONNECTED).count() : null,
					counts ? (long) all(Sds.class).size() : null, counts ? (long) all(Device.class).size() : null,
					counts ? all(Device.class).stream().mapToLong(Device::getCapacityLimitInKb).sum() : null,
					counts ? (long) all(com.emc.ecs.api.model.gen.Volume.class).size() : null,
					objects.isEmpty() ? entry.getMdmManagementIps() : system.getMdmManagementIpsList(),
					system.getPrimaryMdmActorIpsList(), system.getSecondaryMdmActorIpsList(), system.getTiebreakerMdmActorIpsList(),
					system.getMdmManagementPort(), system.getPrimaryMdmActorPort(), system.getSecondaryMdmActorPort(),
					system.getTiebreakerMdmActorPort(), license == null ? null : license.getInstallId(),
					entry == null ? null : entry.getImIp(),
					system.getRemoteReadOnlyLimitState(), license == null ? null
							: !Boolean.TRUE.equals(license.getIsInitialLicense()) ? MdmCluster.LICENSE_NOT_INITIAL
							: license.getMaxCapacityInGb() != null ? MdmCluster.LICENSE_INITIAL_LIMITED_CAPACITY
							: MdmCluster.LICENSE_INITIAL_LIMITED_TIME);
		}

		private static String name(Enum<?> value) {
			return value == null ? null : value.name();
		}
	}

	// clusters

	@Override
	public List<MdmCluster> getAllRegisteredClusters(boolean fullData) {
		List<MdmCluster> clusters = new ArrayList<>();
		try {
			for (MdmCluster entry : persistenceService.getAllMdmClustersFromFile()) {
				Snapshot snapshot;
				try {
					snapshot = read(entry.getId());
				} catch (PluginServiceException e) {
					log.warn("cannot read cluster " + entry.getId() + ": " + e.getMessage());
					// A cluster that cannot be read is still listed, from an empty snapshot, so it
					// shows as CLUSTER_DISCONNECTED with its stored id and IPs.
					snapshot = new Snapshot(entry.getId());
				}
				clusters.add(snapshot.cluster(entry, fullData));
			}
		} catch (PluginServiceException e) {
			// When the stored entries cannot be read at all, the returned list is empty.
			log.error("cannot read the registered clusters", e);
		}
		return clusters;
	}

	@Override
	public MdmCluster getMdmClusterById(Long clusterId) throws PluginServiceException {
		// Unlike the list, a read failure here goes to the caller.
		return read(clusterId).cluster(persistenceService.getMdmClusterEntryFromFile(clusterId), true);
	}

	/**
	 * The returned cluster carries what registering it stores: the given IPs first, then the MDM's,
	 * and the given credentials.
	 */
	@Override
	public MdmCluster getMdmClusterByIp(MdmCluster cluster) throws PluginServiceException {
		// Uses a connection of its own that is not yet in sessions, because the system id is known
		// only after the login.
		LayeredProtocolConnection connection = login(cluster.getMdmManagementIps(), cluster.getUsername(),
				cluster.getDecryptedPassword());
		Long clusterId = connection.getSystemId();
		// A stored entry under this id means the cluster is already registered. The new login is
		// logged out, and the id goes with the error.
		if (persistenceService.getMdmClusterEntryFromFile(clusterId) != null) {
			connection.logout();
			throw new PluginServiceException(ErrorCode.MDM_ALREADY_REGISTERED, (Object) clusterId);
		}
		// Drops and logs out any session already held under this id before the new connection
		// takes its place.
		disconnectFromCluster(clusterId);
		synchronized (sessions) {
			sessions.put(clusterId, connection);
		}
		// Read over the new connection. The given entry supplies the imIp and, if the read comes
		// back empty, the id and IPs.
		MdmCluster found = read(clusterId).cluster(cluster, true);
		List<String> ips = new ArrayList<>(cluster.getMdmManagementIps());
		// Given IPs first, then the MDM's IPs that are not among them. Example: given [a] and MDM
		// [b, a] give [a, b]; with no IPs from the MDM, only the given ones remain.
		for (String ip : found.getMdmManagementIps() == null ? ips : found.getMdmManagementIps()) {
			if (!ips.contains(ip)) {
				ips.add(ip);
			}
		}
		found.setMdmManagementIps(ips);
		found.setUsername(cluster.getUsername());
		found.setDecryptedPassword(cluster.getDecryptedPassword());
		return found;
	}

	@Override
	public void disconnectFromCluster(Long clusterId) {
		LayeredProtocolConnection connection;
		synchronized (sessions) {
			// Removed under the lock but logged out outside it, so the logout does not hold up
			// other clusters' sessions.
			connection = sessions.remove(clusterId);
		}
		if (connection != null) {
			connection.logout();
		}
	}

	@Override
	public boolean hasIscsiInitiatorsInAllSystems() {
		// Any unreadable cluster, or any cluster without a SCSI initiator, gives false. With no
		// registered cluster, the result is false as well.
		List<Long> ids = registeredIds();
		for (Long clusterId : ids) {
			try {
				if (read(clusterId).all(ScsiInitiator.class).isEmpty()) {
					return false;
				}
			} catch (PluginServiceException e) {
				return false;
			}
		}
		return !ids.isEmpty();
	}

	@Override
	public double systemMajorAndMinorVersion(Long clusterId) throws PluginServiceException {
		String version = getSystemVersion(clusterId);
		Double majorAndMinor = majorAndMinor(version);
		// A version name with fewer than two runs of digits is reported as INTERNAL_SCALEIO_ERROR.
		if (majorAndMinor == null) {
			throw new PluginServiceException("no version number in " + version, ErrorCode.INTERNAL_SCALEIO_ERROR);
		}
		return majorAndMinor;
	}

	@Override
	public String getSystemVersion(Long clusterId) throws PluginServiceException {
		// Does a full read of all objects just for the System's version name.
		return read(clusterId).system().getSystemVersionName();
	}

	// clients

	@Override
	public List<ClientObj> getAllClients() throws PluginServiceException {
		// Returns the clients of every readable cluster, each client flagged from its own
		// cluster's version.
		return fromAll(s -> s.list(Sdc.class, sdc -> true, s::client));
	}

	@Override
	public List<ClientObj> getAllClients(Long clusterId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(Sdc.class, sdc -> true, s::client);
	}

	@Override
	public ClientObj getClientById(Long clusterId, Long sdcId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.client(s.get(Sdc.class, sdcId, ErrorCode.SDC_NOT_FOUND));
	}

	@Override
	public ClientObj getClientByIp(Long clusterId, String ip) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// Matched by exact IP, and ip must not be null. The first SDC with that IP wins.
		return s.client(s.one(Sdc.class, sdc -> ip.equals(sdc.getSdcIp()), ErrorCode.SDC_NOT_FOUND));
	}

	// fault sets

	@Override
	public List<FaultSetObj> getAllFaultSets() throws PluginServiceException {
		return fromAll(s -> s.list(FaultSet.class, fs -> true, s::faultSet));
	}

	@Override
	public FaultSetObj getFaultSetById(Long clusterId, Long faultSetId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.faultSet(s.get(FaultSet.class, faultSetId, ErrorCode.FAULT_SET_DOES_NOT_EXIST));
	}

	@Override
	public List<FaultSetObj> getFaultSetsByPdIs(Long clusterId, Long pdId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// pdId must not be null. Fault sets without a domain id never match.
		return s.list(FaultSet.class, fs -> pdId.equals(fs.getProtectionDomainId()), s::faultSet);
	}

	/** The fault sets of the SDS's protection domain, but its own. */
	@Override
	public List<FaultSetObj> getFaultSetsForSdsAddition(Long clusterId, Long sdsId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		Sds sds = s.sds(sdsId);
		// When the SDS is in no fault set, its fault set id is null, so the second test is true
		// and every fault set of its domain is returned.
		return s.list(FaultSet.class, fs -> fs.getProtectionDomainId().equals(sds.getProtectionDomainId())
				&& !fs.getId().equals(sds.getFaultSetId()), s::faultSet);
	}

	/** @return null for an SDS in no fault set */
	@Override
	public FaultSetObj getFsByServerId(Long clusterId, Long serverId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		Long faultSetId = s.sds(serverId).getFaultSetId();
		// A fault set id that the snapshot lacks fails with FAULT_SET_DOES_NOT_EXIST.
		return faultSetId == null ? null : s.faultSet(s.get(FaultSet.class, faultSetId, ErrorCode.FAULT_SET_DOES_NOT_EXIST));
	}

	// protection domains

	@Override
	public List<ProtectionDomainObj> getAllProtectionDomains() throws PluginServiceException {
		return fromAll(s -> s.list(ProtectionDomain.class, pd -> true, s::pd));
	}

	@Override
	public List<ProtectionDomainObj> getProtectionDomainsByClusterId(Long clusterId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(ProtectionDomain.class, pd -> true, s::pd);
	}

	@Override
	public List<ProtectionDomainForWizard> getProtectionDomainsForWizards(Long clusterId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// Each domain gets the names of its pools and fault sets, all taken from the one read.
		return s.list(ProtectionDomain.class, pd -> true, pd -> new ProtectionDomainForWizard(clusterId, pd.getId(), pd.getName(),
				s.list(StoragePool.class, sp -> pd.getId().equals(sp.getProtectionDomainId()), StoragePool::getName),
				s.list(FaultSet.class, fs -> pd.getId().equals(fs.getProtectionDomainId()), FaultSet::getName)));
	}

	@Override
	public ProtectionDomainObj getProtectionDomainById(Long clusterId, Long pdId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.pd(s.get(ProtectionDomain.class, pdId, ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST));
	}

	@Override
	public ProtectionDomainObj getProtectionDomainForServer(Long clusterId, Long serverId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// A missing SDS fails with SERVER_DOES_NOT_EXIST before the domain is looked up.
		return s.pd(s.get(ProtectionDomain.class, s.sds(serverId).getProtectionDomainId(), ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST));
	}

	@Override
	public ProtectionDomainObj getProtectionDomainForStoragePool(Long clusterId, Long spId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		Long pdId = s.get(StoragePool.class, spId, ErrorCode.STORAGE_POOL_DOES_NOT_EXIST).getProtectionDomainId();
		return s.pd(s.get(ProtectionDomain.class, pdId, ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST));
	}

	@Override
	public ProtectionDomainObj getPdByFsId(Long clusterId, Long faultSetId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		Long pdId = s.get(FaultSet.class, faultSetId, ErrorCode.FAULT_SET_DOES_NOT_EXIST).getProtectionDomainId();
		return s.pd(s.get(ProtectionDomain.class, pdId, ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST));
	}

	@Override
	public Long getPdIdByName(Long clusterId, String pdName) throws PluginServiceException {
		// Exact, case-sensitive match on the name; the first domain with that name wins.
		return read(clusterId).one(ProtectionDomain.class, pd -> pd.getName().equals(pdName),
				ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST).getId();
	}

	// servers (SDSs)

	@Override
	public List<Server> getAllServers() throws PluginServiceException {
		return fromAll(s -> s.list(Sds.class, sds -> true, s::server));
	}

	@Override
	public List<Server> getServersByMdmId(Long clusterId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(Sds.class, sds -> true, s::server);
	}

	@Override
	public List<Server> getServersByFsId(Long clusterId, Long faultSetId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// faultSetId must not be null. SDSs in no fault set never match.
		return s.list(Sds.class, sds -> faultSetId.equals(sds.getFaultSetId()), s::server);
	}

	@Override
	public List<Server> getServersByProtectionDomainId(Long clusterId, Long pdId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(Sds.class, sds -> pdId.equals(sds.getProtectionDomainId()), s::server);
	}

	@Override
	public Server getServerById(Long clusterId, Long serverId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.server(s.sds(serverId));
	}

	@Override
	public Server getSdsById(Long clusterId, Long sdsId) throws PluginServiceException {
		return getServerById(clusterId, sdsId);
	}

	@Override
	public Server getServerForSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// Looks up the device, then its SDS, each failing with its own not-found code.
		return s.server(s.sds(s.device(deviceId).getSdsId()));
	}

	// devices

	@Override
	public List<SdsDevice> getAllSdsDevices() throws PluginServiceException {
		return fromAll(s -> s.list(Device.class, device -> true, s::device));
	}

	@Override
	public SdsDevice getSdsDeviceById(Long clusterId, Long deviceId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.device(s.device(deviceId));
	}

	@Override
	public List<SdsDevice> getSdsDevicesByServerId(Long clusterId, Long serverId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(Device.class, device -> serverId.equals(device.getSdsId()), s::device);
	}

	@Override
	public List<SdsDevice> getSdsDevicesByStoragePoolId(Long clusterId, Long spId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(Device.class, device -> spId.equals(device.getStoragePoolId()), s::device);
	}

	@Override
	public Long getSdsIdByDeviceId(Long clusterId, Long deviceId) throws PluginServiceException {
		// Does a whole read for one device's SDS id. MdmCmdServiceImpl.clearDeviceError calls it
		// before sending its command.
		return read(clusterId).device(deviceId).getSdsId();
	}

	@Override
	public String getDeviceCurrentPathById(Long clusterId, Long deviceId) throws PluginServiceException {
		return read(clusterId).device(deviceId).getDeviceCurrentPathname();
	}

	/** True once the SDS no longer has the device. */
	@Override
	public boolean isDeviceFinishedRemoval(Long clusterId, Long deviceId, Long sdsId) throws PluginServiceException {
		// Only the device and SDS pair is tested, so an unknown device id also gives true.
		return read(clusterId).all(Device.class).stream()
				.noneMatch(device -> device.getId().equals(deviceId) && device.getSdsId().equals(sdsId));
	}

	// storage pools

	@Override
	public List<StoragePoolObj> getAllStoragePools() throws PluginServiceException {
		return fromAll(s -> s.list(StoragePool.class, sp -> true, s::pool));
	}

	@Override
	public StoragePoolObj getStoragePoolById(Long clusterId, Long spId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.pool(s.get(StoragePool.class, spId, ErrorCode.STORAGE_POOL_DOES_NOT_EXIST));
	}

	@Override
	public StoragePoolObj getSpById(Long spId, Long clusterId) throws PluginServiceException {
		// Swaps the arguments back into getStoragePoolById's order.
		return getStoragePoolById(clusterId, spId);
	}

	@Override
	public List<StoragePoolObj> getStoragePoolsByProtectionDomain(Long clusterId, Long pdId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(StoragePool.class, sp -> pdId.equals(sp.getProtectionDomainId()), s::pool);
	}

	@Override
	public StoragePoolObj getStoragePoolForVolume(Long clusterId, Long volumeId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// Looks up the volume, then its pool, each failing with its own not-found code.
		return s.pool(s.get(StoragePool.class, s.volume(volumeId).getStoragePoolId(), ErrorCode.STORAGE_POOL_DOES_NOT_EXIST));
	}

	@Override
	public StoragePoolObj getStoragePoolForSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.pool(s.get(StoragePool.class, s.device(deviceId).getStoragePoolId(), ErrorCode.STORAGE_POOL_DOES_NOT_EXIST));
	}

	/** The names of the pools the SDS has devices in. */
	@Override
	public List<String> getStoragePoolNamesByServerId(Long clusterId, Long serverId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		// Collects the ids of the pools the SDS's devices sit in. An SDS without devices gives no
		// names.
		Set<Long> poolIds = s.all(Device.class).stream().filter(device -> serverId.equals(device.getSdsId()))
				.map(Device::getStoragePoolId).collect(Collectors.toSet());
		return s.list(StoragePool.class, sp -> poolIds.contains(sp.getId()), StoragePool::getName);
	}

	// volumes and their mappings

	@Override
	public List<Volume> getAllVolumes() throws PluginServiceException {
		return fromAll(s -> s.list(com.emc.ecs.api.model.gen.Volume.class, volume -> true, s::volume));
	}

	@Override
	public Volume getVolumeById(Long clusterId, Long volumeId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.volume(s.volume(volumeId));
	}

	@Override
	public List<Volume> getVolumesByClientId(Long clusterId, Long sdcId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(com.emc.ecs.api.model.gen.Volume.class, volume -> contains(volume.getMappedSdcIdsList(), sdcId), s::volume);
	}

	@Override
	public List<Volume> getVolumesByStoragePoolId(Long clusterId, Long spId) throws PluginServiceException {
		Snapshot s = read(clusterId);
		return s.list(com.emc.ecs.api.model.gen.Volume.class, volume -> spId.equals(volume.getStoragePoolId()), s::volume);
	}

	/** The volumes mapped to the SCSI initiator with the IQN; none when the cluster has no such initiator. */
	@Override
	public Set<Volume> getVolumesForScsiInitiator(String hostName, ScsiInitiatorObj scsiInitiator, Long clusterId)
			throws PluginServiceException {
		Snapshot s = read(clusterId);
		Set<Volume> volumes = new HashSet<>();
		for (ScsiInitiator ini : s.all(ScsiInitiator.class)) {
			// Every initiator with the IQN counts, so volumes mapped to any of them are gathered.
			if (ini.getIqn().equals(scsiInitiator.getIqn())) {
				volumes.addAll(s.list(com.emc.ecs.api.model.gen.Volume.class,
						volume -> contains(volume.getMappedScsiInitiatorIdsList(), ini.getId()), s::volume));
			}
		}
		return volumes;
	}

	@Override
	public List<String> getScsiInitiatorIqnsForVolume(Long clusterId, Long volumeId) throws PluginServiceException {
		// Follows the order of the initiators in the snapshot, not the order of the volume's own
		// id list.
		return read(clusterId).mappedScsiInitiators(volumeId).stream().map(ScsiInitiator::getIqn).collect(Collectors.toList());
	}

	@Override
	public List<String> getSdcsIpForVolume(Long clusterId, Long volumeId) throws PluginServiceException {
		return read(clusterId).mappedSdcs(volumeId).stream().map(Sdc::getSdcIp).collect(Collectors.toList());
	}

	@Override
	public Map<String, String> getSdcNameForIp(Long clusterId) throws PluginServiceException {
		return ipTo(read(clusterId).all(Sdc.class), Sdc::getName);
	}

	@Override
	public Map<String, String> getSdcNameForIpPerVolume(Long clusterId, Long volumeId) throws PluginServiceException {
		return ipTo(read(clusterId).mappedSdcs(volumeId), Sdc::getName);
	}

	@Override
	public Map<String, Long> getSdcIdMapByIp(Long clusterId, Long volumeId) throws PluginServiceException {
		return ipTo(read(clusterId).mappedSdcs(volumeId), Sdc::getId);
	}

	private static <V> Map<String, V> ipTo(List<Sdc> sdcs, Function<Sdc, V> value) {
		// Keeps the SDCs' order. When SDCs share an IP, only the last one's value is kept.
		Map<String, V> map = new LinkedHashMap<>();
		for (Sdc sdc : sdcs) {
			map.put(sdc.getSdcIp(), value.apply(sdc));
		}
		return map;
	}
}
