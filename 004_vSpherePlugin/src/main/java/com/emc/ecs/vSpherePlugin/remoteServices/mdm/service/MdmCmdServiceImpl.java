/*
 * Turns each plug-in command into MDM requests on the cluster session that MdmServiceImpl keeps,
 * and holds no state of its own beyond that service. Commands with a generated request type go out
 * through serve, and the rest go through a CommandService made per call over the same connection.
 * Both paths end in MdmServiceImpl.answer, which waits for the MDM and maps its result code.
 * Commands that need ids take one Snapshot first and resolve names, IPs and IQNs from it before
 * sending anything. Commands made of several requests send them one at a time, so a failure leaves
 * the earlier ones applied.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.dyuproject.protostuff.ByteString;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.ClusterMode;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.InitialLicenseType;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.model.gen.VolumeType;
import com.emc.ecs.api.net.gen.AddMdmRequest;
import com.emc.ecs.api.net.gen.AddScsiIniRequest;
import com.emc.ecs.api.net.gen.AddStoragePoolRequest;
import com.emc.ecs.api.net.gen.AddStoragePoolResponse;
import com.emc.ecs.api.net.gen.AddTgtDevRequest;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.AddTgtToFaultSetRequest;
import com.emc.ecs.api.net.gen.AddUserRequest;
import com.emc.ecs.api.net.gen.AddVolRequest;
import com.emc.ecs.api.net.gen.AddVolResponse;
import com.emc.ecs.api.net.gen.ClearFaultSetRequest;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.FSKey;
import com.emc.ecs.api.net.gen.IniKey;
import com.emc.ecs.api.net.gen.MapVolRequest;
import com.emc.ecs.api.net.gen.MapVolToScsiIniRequest;
import com.emc.ecs.api.net.gen.ModifyManagementIpRequest;
import com.emc.ecs.api.net.gen.RemIniRequest;
import com.emc.ecs.api.net.gen.RemTgtFromFaultSetRequest;
import com.emc.ecs.api.net.gen.RemVolRequest;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.SetFaultSetActiveRequest;
import com.emc.ecs.api.net.gen.SetInitialLicenseTypeRequest;
import com.emc.ecs.api.net.gen.SetVolUseRmcacheRequest;
import com.emc.ecs.api.net.gen.StartRemoteSyslogRequest;
import com.emc.ecs.api.net.gen.SwitchClusterModeRequest;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.api.net.gen.TgtKey;
import com.emc.ecs.api.net.gen.UnmapVolRequest;
import com.emc.ecs.api.net.gen.VolRemoveMode;
import com.emc.ecs.api.net.gen.VolumeKey;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the plug-in's commands to the registered clusters over the sessions of MdmServiceImpl, with
 * 001's CommandService where it has the command. What a command names by IP, IQN or name is looked
 * up in a fresh read first. A refusal comes back with the plug-in's error code; where a caller tells
 * "already there" apart, that case has its own code.
 */
public class MdmCmdServiceImpl implements MdmCmdService {

	private static final EcsLogger log = ECSLogFactory.getLogger(MdmCmdServiceImpl.class);

	/** the role of the users the plug-in adds (the call-home user) */
	private static final UserRole ADDED_USER_ROLE = UserRole.USER_ROLE_MONITOR;
	/**
	 * Up to this many reads while waiting for unmappings to show. A pause of WATCH_INTERVAL_MS
	 * follows each read that still finds a mapping, so the wait is at most ten reads and about ten
	 * seconds of sleep.
	 */
	private static final int WATCH_READS = 10;
	private static final long WATCH_INTERVAL_MS = 1000;

	/**
	 * Owns the sessions, the reads and the answer handling that every command here goes through.
	 */
	private final MdmServiceImpl mdmService;

	public MdmCmdServiceImpl(MdmServiceImpl mdmService) {
		this.mdmService = mdmService;
	}

	/**
	 * Passes no exists code, so a name clash or in-use refusal comes back as the general
	 * ALREADY_EXISTS. Any response is dropped.
	 */
	private void send(Long clusterId, com.emc.ecs.api.net.Request request) throws PluginServiceException {
		mdmService.serve(clusterId, request, null);
	}

	/**
	 * A new CommandService over the cluster's current connection, which MdmServiceImpl logs in
	 * again first when it is not connected.
	 */
	private CommandService commands(Long clusterId) throws PluginServiceException {
		return mdmService.commands(clusterId);
	}

	private static VolumeKey volumeKey(Long volumeId) {
		return new VolumeKey().setId(volumeId);
	}

	private static IniKey iniKey(Long iniId) {
		return new IniKey().setIniId(iniId);
	}

	/**
	 * Returns the first initiator in the snapshot whose IQN equals the given one. iqn must not be
	 * null, since the comparison calls equals on it.
	 */
	private static ScsiInitiator scsiInitiator(Snapshot s, String iqn) throws PluginServiceException {
		return s.one(ScsiInitiator.class, ini -> iqn.equals(ini.getIqn()), ErrorCode.SCSI_INITIATOR_NOT_FOUND);
	}

	// system

	@Override
	public void setInitialLicenseType(Long clusterId, boolean limitedCapacity) throws PluginServiceException {
		// Limited capacity selects the BASIC initial license; otherwise TRIAL.
		send(clusterId, new SetInitialLicenseTypeRequest()
				.setLicenseType(limitedCapacity ? InitialLicenseType.BASIC : InitialLicenseType.TRIAL));
	}

	@Override
	public void addSecondaryMdm(Long clusterId, List<String> ips) throws PluginServiceException {
		// Secondary MDM and tie-breaker use the same request and differ only in the tie-breaker
		// flag.
		send(clusterId, new AddMdmRequest().setIpsList(ips).setTieBreaker(false));
	}

	@Override
	public void addTieBreaker(Long clusterId, List<String> ips) throws PluginServiceException {
		send(clusterId, new AddMdmRequest().setIpsList(ips).setTieBreaker(true));
	}

	@Override
	public void modifyMgmtIps(Long clusterId, List<String> mgmtIps) throws PluginServiceException {
		send(clusterId, new ModifyManagementIpRequest(false).setManagementIPsList(mgmtIps));
	}

	@Override
	public void switchToClusterMode(Long clusterId) throws PluginServiceException {
		send(clusterId, new SwitchClusterModeRequest().setClusterMode(ClusterMode.CLUSTER_MODE));
	}

	@Override
	public void setSystemName(Long clusterId, String name) throws PluginServiceException {
		// The System handle uses the cluster id as its id, because the cluster id is the MDM's
		// system id.
		MdmServiceImpl.answer(commands(clusterId).rename(new Handle(com.emc.ecs.api.model.gen.System.class, clusterId), name),
				"the new system name " + name, null);
	}

	/**
	 * Sets each pool's spare capacity to the share of its largest fault unit, a fault set or an SDS
	 * in none, so that the pool can rebuild after losing it.
	 */
	@Override
	public void setSystemSpareCapacities(Long clusterId) throws PluginServiceException {
		// One snapshot serves every pool, so all the percentages come from the same read.
		Snapshot s = mdmService.read(clusterId);
		for (StoragePool pool : s.all(StoragePool.class)) {
			// Capacity of the pool per fault unit. The key is the SDS's fault set id when it has
			// one, else the SDS's own id, so all SDSs of one fault set add up to one unit.
			Map<Long, Long> kbPerUnit = new HashMap<>();
			long kb = 0;
			for (Device device : s.all(Device.class)) {
				if (pool.getId().equals(device.getStoragePoolId())) {
					Sds sds = s.sds(device.getSdsId());
					kbPerUnit.merge(sds.getFaultSetId() != null ? sds.getFaultSetId() : sds.getId(), device.getCapacityLimitInKb(), Long::sum);
					kb += device.getCapacityLimitInKb();
				}
			}
			// A pool with no devices, or whose devices sum to zero KB, is left alone. This also
			// keeps the next line from dividing by zero.
			if (kb > 0) {
				// Rounded up so the spare covers the whole largest unit. Example: fault set 7 with
				// devices of 100 and 100 KB, plus an SDS in no fault set with 150 KB, gives units
				// of 200 and 150 out of 350 KB; 100 × 200 / 350 = 57.14, so 58 percent.
				int percent = (int) Math.ceil(100.0 * Collections.max(kbPerUnit.values()) / kb);
				MdmServiceImpl.answer(commands(clusterId).modifySparePolicy(new Handle(StoragePool.class, pool.getId()), percent),
						"spare policy of pool " + pool.getName(), null);
			}
		}
	}

	@Override
	public void addUser(Long clusterId, String username, String password) throws PluginServiceException {
		// The password goes to the MDM as its UTF-8 bytes. Every user added here gets
		// ADDED_USER_ROLE, and a taken name comes back as USER_ALREADY_EXIST.
		mdmService.serve(clusterId, new AddUserRequest().setUsername(username).setUserRole(ADDED_USER_ROLE)
				.setPassword(ByteString.copyFromUtf8(password)), ErrorCode.USER_ALREADY_EXIST);
	}

	/** Logs in and out again; false when the MDM refuses the credentials. */
	@Override
	public boolean testMdmUser(List<String> mgmtIps, String username, String password) throws PluginServiceException {
		try {
			// Uses a connection of its own that is never stored as any cluster's session; it is
			// logged out as soon as the login succeeds.
			mdmService.login(mgmtIps, username, password).logout();
			return true;
		} catch (PluginServiceException e) {
			if (e.getErrorCode() == ErrorCode.INVALID_MDM_CREDENTIALS) {
				return false;
			}
			// Other failures, such as no MDM answering or a required password change, say nothing
			// about the credentials, so they go to the caller.
			throw e;
		}
	}

	@Override
	public void startRemoteSyslog(Long clusterId, String server, Integer port, Integer facility) throws PluginServiceException {
		send(clusterId, new StartRemoteSyslogRequest().setRemoteHostName(server).setPort(port).setFacility(facility));
	}

	// protection domains, storage pools and fault sets

	@Override
	public void createPD(Long clusterId, String pdName) throws PluginServiceException {
		// A name already in use comes back as FD_ALREADY_EXISTS.
		MdmServiceImpl.answer(commands(clusterId).createProtectionDomain(pdName), "the new protection domain " + pdName,
				ErrorCode.FD_ALREADY_EXISTS);
	}

	@Override
	public void removePD(Long clusterId, Long pdId) throws PluginServiceException {
		MdmServiceImpl.answer(commands(clusterId).removeProtectionDomain(new Handle(ProtectionDomain.class, pdId)),
				"removing protection domain " + pdId, null);
	}

	/** The pool gets the MDM's default RAM read cache settings. */
	@Override
	public Long createSP(Long clusterId, Long pdId, String spName) throws PluginServiceException {
		// The response carries the id the MDM gave the new pool, which is returned. A taken name
		// comes back as STORAGE_POOL_NAME_ALREADY_EXISTS.
		AddStoragePoolResponse response = mdmService.serve(clusterId,
				new AddStoragePoolRequest(new FDKey().setId(pdId)).setName(spName), ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS);
		return response.getId();
	}

	@Override
	public void removeSP(Long clusterId, Long spId) throws PluginServiceException {
		MdmServiceImpl.answer(commands(clusterId).removeStoragePool(new Handle(StoragePool.class, spId)),
				"removing storage pool " + spId, null);
	}

	@Override
	public void setZeroPadding(Long clusterId, Long spId, Boolean zeroPadding) throws PluginServiceException {
		MdmServiceImpl.answer(commands(clusterId).modifySpZeroPaddingPolicy(new Handle(StoragePool.class, spId), zeroPadding),
				"zero padding of storage pool " + spId, null);
	}

	/** @param writeHandlingMode a CacheHandlingMode name in any case; null leaves the mode */
	@Override
	public void configSpRmCache(Long clusterId, Long spId, boolean useRmCache, String writeHandlingMode)
			throws PluginServiceException {
		Handle pool = new Handle(StoragePool.class, spId);
		// These are two separate commands. If setting the write mode fails, the cache switch stays
		// applied.
		MdmServiceImpl.answer(commands(clusterId).setRamCacheUsedByStoragePool(pool, useRmCache), "RAM read cache of pool " + spId, null);
		if (writeHandlingMode != null) {
			// valueOf throws IllegalArgumentException for a name that no CacheHandlingMode has. By
			// then the first command has already been sent.
			MdmServiceImpl.answer(commands(clusterId).setCacheWriteHandlingMode(pool,
					CacheHandlingMode.valueOf(writeHandlingMode.toUpperCase())), "cache write handling of pool " + spId, null);
		}
	}

	@Override
	public void addFaultSet(Long clusterId, Long pdId, String pdName, String fsName) throws PluginServiceException {
		// A given id wins. Only without one is the domain looked up by name, which costs a read
		// and fails with PROTECTION_DOMAIN_DOES_NOT_EXIST when no domain has that name.
		Long pd = pdId != null ? pdId : mdmService.getPdIdByName(clusterId, pdName);
		MdmServiceImpl.answer(commands(clusterId).addFaultSet(new Handle(ProtectionDomain.class, pd), fsName),
				"the new fault set " + fsName, ErrorCode.FAULT_SET_NAME_ALREADY_EXISTS);
	}

	@Override
	public void removeFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException {
		MdmServiceImpl.answer(commands(clusterId).removeFaultSet(new Handle(FaultSet.class, faultSetId)),
				"removing fault set " + faultSetId, null);
	}

	@Override
	public void enableFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException {
		send(clusterId, new SetFaultSetActiveRequest().setFsKey(new FSKey().setId(faultSetId)).setActive(true));
	}

	@Override
	public void disableFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException {
		send(clusterId, new SetFaultSetActiveRequest().setFsKey(new FSKey().setId(faultSetId)).setActive(false));
	}

	@Override
	public void clearFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException {
		send(clusterId, new ClearFaultSetRequest(new FSKey().setId(faultSetId)));
	}

	@Override
	public void addSdsToFaultSet(Long clusterId, Long faultSetId, Long sdsId) throws PluginServiceException {
		send(clusterId, new AddTgtToFaultSetRequest().setTgtKey(new TgtKey().setId(sdsId)).setFsKey(new FSKey().setId(faultSetId)));
	}

	@Override
	public void removeSdsFromFaultSet(Long clusterId, Long sdsId) throws PluginServiceException {
		send(clusterId, new RemTgtFromFaultSetRequest(new TgtKey().setId(sdsId)));
	}

	// SDSs and devices

	/**
	 * Adds the SDS at each task's IP, named after its ESX host, with the tasks' devices; to an SDS
	 * already there, only the devices it lacks.
	 */
	@Override
	public void addSdsWithDevices(List<AddSdsDeviceTask> tasks, Long clusterId) throws PluginServiceException {
		// Groups the tasks by SDS IP, keeping the order in which each IP first appears, so each
		// SDS is handled once with all its devices.
		Map<String, List<AddSdsDeviceTask>> tasksPerSds = new LinkedHashMap<>();
		for (AddSdsDeviceTask task : tasks) {
			tasksPerSds.computeIfAbsent(task.getSdsIp(), ip -> new ArrayList<>()).add(task);
		}
		// One snapshot serves all groups and is taken before any command, so SDSs and devices
		// added during this call are not in it.
		Snapshot s = mdmService.read(clusterId);
		for (List<AddSdsDeviceTask> sdsTasks : tasksPerSds.values()) {
			// The first task of a group supplies everything that belongs to the SDS itself:
			// domain, name, RAM cache size, second IP and fault set.
			AddSdsDeviceTask first = sdsTasks.get(0);
			ProtectionDomain pd = s.one(ProtectionDomain.class, x -> x.getName().equals(first.getPdName()),
					ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST);
			// An existing SDS is one with any IP equal to the group's IP. SDSs without an IP list
			// never match.
			Sds sds = s.all(Sds.class).stream().filter(x -> x.getSdsIpsList() != null
					&& x.getSdsIpsList().stream().anyMatch(ip -> ip.getIp().equals(first.getSdsIp()))).findFirst().orElse(null);
			// Built for a new SDS; for an existing one it is filled in but never sent.
			AddTgtRequest addSds = new AddTgtRequest(new FDKey().setId(pd.getId())).setName(first.getShortEsxName())
					.setRmcacheSizeInMb(first.getRmCacheSizeInMb()).addTgtHostNames(new TgtHostName(first.getSdsIp(), SdsIpRole.SDS_AND_SDC_COMMUNICATION));
			if (first.getSdsIp2() != null) {
				addSds.addTgtHostNames(new TgtHostName(first.getSdsIp2(), SdsIpRole.SDS_AND_SDC_COMMUNICATION));
			}
			// The named fault set must exist in the domain even when the SDS already does;
			// otherwise the whole call fails with FAULT_SET_DOES_NOT_EXIST.
			if (first.getFaultSetName() != null) {
				addSds.setFsKey(new FSKey().setId(s.one(FaultSet.class, fs -> fs.getProtectionDomainId().equals(pd.getId())
						&& fs.getName().equals(first.getFaultSetName()), ErrorCode.FAULT_SET_DOES_NOT_EXIST).getId()));
			}
			for (AddSdsDeviceTask task : sdsTasks) {
				// Each device's pool is looked up by name within the SDS's domain. A missing pool
				// fails the call before this group's SDS is added.
				SPKey pool = new SPKey().setId(s.one(StoragePool.class, sp -> sp.getProtectionDomainId().equals(pd.getId())
						&& sp.getName().equals(task.getSpName()), ErrorCode.STORAGE_POOL_DOES_NOT_EXIST).getId());
				// For a new SDS, the devices ride along in its add request. For an existing SDS, a
				// device is sent on its own only when none of that SDS's devices has the same
				// current path.
				if (sds == null) {
					addSds.addDevInfo(new TgtDevInfo(pool, task.getDevicePath()).setName(task.getDeviceDisplayName()));
				} else if (s.all(Device.class).stream().noneMatch(d -> d.getSdsId().equals(sds.getId())
						&& d.getDeviceCurrentPathname().equals(task.getDevicePath()))) {
					// Sent at once, one command per device; DEV_ALREADY_EXISTS marks a device the
					// MDM already has.
					mdmService.serve(clusterId, new AddTgtDevRequest(new TgtKey().setId(sds.getId()), task.getDevicePath())
							.setSpKey(pool).setName(task.getDeviceDisplayName()), ErrorCode.DEV_ALREADY_EXISTS);
				}
			}
			// The new SDS and all its devices go in one command, after every pool has been
			// resolved. Groups handled before stay added if this one fails.
			if (sds == null) {
				log.info("adding SDS " + first.getSdsIp() + " with " + sdsTasks.size() + " devices");
				MdmServiceImpl.answer(commands(clusterId).addSds(addSds), "the new SDS " + first.getSdsIp(), null);
			}
		}
	}

	@Override
	public void removeSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException {
		MdmServiceImpl.answer(commands(clusterId).removeDevice(new Handle(Device.class, deviceId)), "removing device " + deviceId, null);
	}

	@Override
	public void clearDeviceError(Long clusterId, Long deviceId) throws PluginServiceException {
		// The device's SDS comes from a fresh read. A missing device fails with
		// DEVICE_DOES_NOT_EXIST before any command is sent.
		Long sdsId = mdmService.getSdsIdByDeviceId(clusterId, deviceId);
		MdmServiceImpl.answer(commands(clusterId).clearDeviceError(new Handle(Device.class, deviceId), new Handle(Sds.class, sdsId)),
				"clearing the error of device " + deviceId, null);
	}

	// volumes and their mappings

	@Override
	public Long createVolume(Long clusterId, Long spId, String name, int sizeMb, Boolean thick, Boolean obfuscated,
			Boolean useRmCache) throws PluginServiceException {
		// A null or false thick flag makes the volume thin. The response holds the new volume's
		// id, and a taken name comes back as VOL_NAME_IN_USE.
		AddVolResponse response = mdmService.serve(clusterId, new AddVolRequest().setName(name).setSpKey(new SPKey().setId(spId))
				.setVolSizeInMb(sizeMb).setVolumeType(Boolean.TRUE.equals(thick) ? VolumeType.THICK_PROVISIONED : VolumeType.THIN_PROVISIONED)
				.setIsObfuscated(obfuscated).setBUseRmcache(useRmCache), ErrorCode.VOL_NAME_IN_USE);
		return response.getId();
	}

	@Override
	public void removeVolume(Long clusterId, Long volumeId) throws PluginServiceException {
		send(clusterId, new RemVolRequest(volumeKey(volumeId), VolRemoveMode.ONLY_ME));
	}

	@Override
	public void configVolumeRmCache(Long clusterId, Long volumeId, Boolean useRmCache) throws PluginServiceException {
		send(clusterId, new SetVolUseRmcacheRequest(volumeKey(volumeId), useRmCache));
	}

	@Override
	public void mapVolumeToSdc(Long clusterId, Long volumeId, Set<String> sdcIps) throws PluginServiceException {
		Snapshot s = mdmService.read(clusterId);
		// Every IP is resolved against the one snapshot and mapped by its own command. An unknown
		// IP fails with SDC_NOT_FOUND after the IPs iterated before it have been mapped; the set's
		// order decides which those are.
		for (String ip : sdcIps) {
			Sdc sdc = s.one(Sdc.class, x -> ip.equals(x.getSdcIp()), ErrorCode.SDC_NOT_FOUND);
			// Multi-mapping is allowed, so a volume can be mapped to several SDCs. A mapping that
			// is already there comes back as VOL_ALREADY_MAPPED_TO_INI.
			mdmService.serve(clusterId, new MapVolRequest(volumeKey(volumeId)).setIniKey(iniKey(sdc.getId())).setAllowMultiMap(true),
					ErrorCode.VOL_ALREADY_MAPPED_TO_INI);
		}
	}

	@Override
	public void unMapVolumeFromSdc(Long sdcId, Long clusterId, Long volumeId) throws PluginServiceException {
		// Note the parameter order: the SDC id comes before the cluster id.
		send(clusterId, new UnmapVolRequest().setVolKey(volumeKey(volumeId)).setIniKey(iniKey(sdcId)));
	}

	@Override
	public void unMapVolumesFromSdc(Long sdcId, Long clusterId, Set<Long> volumeIds) throws PluginServiceException {
		// Stops at the first volume whose unmapping fails; the volumes before it stay unmapped.
		for (Long volumeId : volumeIds) {
			unMapVolumeFromSdc(sdcId, clusterId, volumeId);
		}
	}

	@Override
	public void removeSdc(Long clusterId, Long sdcId) throws PluginServiceException {
		// An SDC is removed through its initiator key, with the same request that removes a SCSI
		// initiator.
		send(clusterId, new RemIniRequest().setIniKey(iniKey(sdcId)));
	}

	@Override
	public void addScsiInitiator(Long clusterId, String iqn, String name) throws PluginServiceException {
		mdmService.serve(clusterId, new AddScsiIniRequest().setName(name).setIqn(iqn), ErrorCode.ISCSI_WITH_IQN_ALRADY_EXISTS);
	}

	@Override
	public void removeScsiInitiator(Long clusterId, String iqn) throws PluginServiceException {
		// A read resolves the IQN to the initiator's id before the removal is sent.
		send(clusterId, new RemIniRequest().setIniKey(iniKey(scsiInitiator(mdmService.read(clusterId), iqn).getId())));
	}

	@Override
	public void mapVolumeToScsiInitiator(Long clusterId, Long volumeId, String iqn, Integer lunNumber) throws PluginServiceException {
		Long iniId = scsiInitiator(mdmService.read(clusterId), iqn).getId();
		// A clash or in-use refusal comes back as SCSI_INITIATOR_IS_MAPPED.
		mdmService.serve(clusterId, new MapVolToScsiIniRequest().setVolKey(volumeKey(volumeId)).setIniKey(iniKey(iniId))
				.setLunNumber(lunNumber), ErrorCode.SCSI_INITIATOR_IS_MAPPED);
	}

	@Override
	public void unMapVolumeFromScsiInitiator(Long clusterId, Long volumeId, String iqn) throws PluginServiceException {
		// Each call reads the cluster to resolve the IQN, so unMapVolumesFromScsiInitiator does
		// one read per volume.
		Long iniId = scsiInitiator(mdmService.read(clusterId), iqn).getId();
		send(clusterId, new UnmapVolRequest().setVolKey(volumeKey(volumeId)).setIniKey(iniKey(iniId)));
	}

	@Override
	public void unMapVolumesFromScsiInitiator(Long clusterId, Set<Long> volumeIds, String iqn) throws PluginServiceException {
		for (Long volumeId : volumeIds) {
			unMapVolumeFromScsiInitiator(clusterId, volumeId, iqn);
		}
	}

	/** Reads the volume's mappings up to WATCH_READS times, WATCH_INTERVAL_MS apart. */
	@Override
	public List<String> watchForUnMapModelUpdate(Long clusterId, Long volumeId, Map<String, Object> removedIqns,
			Map<String, String> removedSdcs) throws PluginServiceException {
		// Holds what the latest read still showed as mapped: IQNs, and SDC ids as decimal strings.
		// It is cleared before each read is checked.
		List<String> stillMapped = new ArrayList<>();
		for (int i = 0; i < WATCH_READS; i++) {
			// A read failure ends the wait with that exception. This includes VOL_NOT_FOUND from
			// the mapping lookup once the volume is gone.
			Snapshot s = mdmService.read(clusterId);
			stillMapped.clear();
			// Only the keys of the two maps are read. removedSdcs is keyed by SDC id as a string,
			// for example "12" for SDC 12, not by IP.
			for (ScsiInitiator ini : s.mappedScsiInitiators(volumeId)) {
				if (removedIqns.containsKey(ini.getIqn())) {
					stillMapped.add(ini.getIqn());
				}
			}
			for (Sdc sdc : s.mappedSdcs(volumeId)) {
				if (removedSdcs.containsKey(sdc.getId().toString())) {
					stillMapped.add(sdc.getId().toString());
				}
			}
			// All the requested unmappings are visible, so the loop stops without sleeping.
			if (stillMapped.isEmpty()) {
				break;
			}
			try {
				// This also sleeps after the last read when mappings remain. A call that never
				// sees them go returns after about ten seconds with the last list.
				Thread.sleep(WATCH_INTERVAL_MS);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again and ends the loop, returning what the last read
				// found.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return stillMapped;
	}
}
