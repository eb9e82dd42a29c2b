/*
 * Stand-in for the cluster's management server (MDM): the system it manages, kept in memory.
 */
package com.emc.ecs.stubs.mdm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.dyuproject.protostuff.ByteString;
import com.emc.ecs.api.model.gen.*;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.*;

/**
 * The users and the object tree of one system, with its SCSI initiators, the volumes' mappings and
 * the remote syslog servers. Queries read it, commands change it. Removing an SDS or
 * a device and changing a protection domain's state pass through a pending state that ends after a
 * delay; an abort in between restores the object. Capacities are computed from the device sizes: a
 * pool's thick volumes use twice their size, spread over its devices, and its spare percentage is held
 * back; activity counters are zero. Callers synchronise on this object.
 */
public class SystemState {

	/** A command refused with a result code. */
	public static class Failure extends RuntimeException {
		final ResultCode code;

		Failure(ResultCode code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class User {
		String password;
		UserRole role;
		boolean mustChangePassword;
	}

	/** The login of one connection. */
	static class Session {
		User user;
	}

	private static final long KB_PER_GB = 1024L * 1024;
	private static final long NEW_DEVICE_KB = 500 * KB_PER_GB;
	private static final long BASIC_LICENSE_GB = 1024;
	private static final Map<Class<?>, ObjectType> TYPES = new LinkedHashMap<>();
	static {
		TYPES.put(com.emc.ecs.api.model.gen.System.class, ObjectType.SYSTEM_TYPE);
		TYPES.put(ProtectionDomain.class, ObjectType.PROTECTION_DOMAIN_TYPE);
		TYPES.put(StoragePool.class, ObjectType.STORAGE_POOL_TYPE);
		TYPES.put(FaultSet.class, ObjectType.FAULT_SET_TYPE);
		TYPES.put(Sds.class, ObjectType.SDS_TYPE);
		TYPES.put(Device.class, ObjectType.DEVICE_TYPE);
		TYPES.put(VTree.class, ObjectType.VTREE_TYPE);
		TYPES.put(Volume.class, ObjectType.VOLUME_TYPE);
		TYPES.put(Sdc.class, ObjectType.SDC_TYPE);
		TYPES.put(ScsiInitiator.class, ObjectType.SCSI_INITIATOR_TYPE);
	}

	private final Map<String, User> users = new HashMap<>();
	private final Map<Long, Object> objects = new LinkedHashMap<>();
	private final Map<Long, SingleDevTestResults> tests = new HashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "mdm-stand-in-timer");
		t.setDaemon(true);
		return t;
	});
	private final long delayMs;
	private final com.emc.ecs.api.model.gen.System system = new com.emc.ecs.api.model.gen.System();
	private long nextId = 0x1000;
	private final List<StartRemoteSyslogRequest> syslogs = new ArrayList<>();
	private final Set<Long> inactiveFaultSets = new HashSet<>();

	/**
	 * @param delayMs how long removals and protection domain state changes stay pending
	 */
	public SystemState(Path file, long delayMs) throws IOException {
		this.delayMs = delayMs;
		system.setId(nextId++).setSystemVersionName("Version: R2_0.5014.0").setMdmMode(ClusterMode.SINGLE_MODE)
				.setMdmClusterState(ClusterState.NOT_CLUSTERED).addMdmManagementIps("127.0.0.1").addPrimaryMdmActorIps("127.0.0.1")
				.setCapacityAlertHighThresholdPercent(80).setCapacityAlertCriticalThresholdPercent(90)
				.setRemoteReadOnlyLimitState(false).setLicenseInfo(new LicenseInfo().setIsInitialLicense(true)
						// an initial license: -1 is unlimited
						.setInstallId(0x5ca1e10a11L).setSwid("").setDaysInstalled(0L).setMaxCapacityInGb(-1L)
						.setCapacityTimeLeftInDays(-1L).setObfuscationTimeLeftInDays(-1L));
		objects.put(system.getId(), system);
		int lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			try {
				load(f);
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": can't read \"" + line + "\": " + e.getMessage(), e);
			}
		}
	}

	private void load(String[] f) {
		switch (f[0]) {
		case "user":
			User user = new User();
			user.password = f[2];
			user.role = UserRole.valueOf("USER_ROLE_" + f[3]);
			user.mustChangePassword = Boolean.parseBoolean(f[4]);
			users.put(f[1], user);
			break;
		case "system":
			system.setName(f[1]);
			break;
		case "pd":
			addPd(f[1]);
			break;
		case "pool":
			addPool(named(ProtectionDomain.class, f[1]), f[2], true, null).setSparePercentage(Integer.valueOf(f[3]));
			break;
		case "fs":
			addFaultSet(named(ProtectionDomain.class, f[1]), f[2]);
			break;
		case "sds":
			AddTgtRequest sds = new AddTgtRequest().setName(f[2])
					.setFdKey(new FDKey().setId(named(ProtectionDomain.class, f[1]).getId()))
					.setTestMode(TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST);
			if (!f[3].equals("-")) {
				sds.setFsKey(new FSKey().setId(named(FaultSet.class, f[3]).getId()));
			}
			for (String ip : f[4].split(",")) {
				sds.addTgtHostNames(new TgtHostName(ip, null));
			}
			addSds(sds);
			break;
		case "dev":
			Sds owner = named(Sds.class, f[1]);
			Device device = addDevice(owner, named(StoragePool.class, f[2]), f[3], null,
					TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST, null);
			device.setCapacityLimitInKb(Long.parseLong(f[4]) * KB_PER_GB).setMaxCapacityInKb(device.getCapacityLimitInKb())
					.setErrorState(f.length > 5 ? ErrorState.valueOf(f[5]) : ErrorState.NO_ERROR);
			break;
		case "vol":
			addVolume(named(StoragePool.class, f[1]), f[2], Long.parseLong(f[3]) * KB_PER_GB,
					VolumeType.valueOf(f[4] + "_PROVISIONED"), false, null);
			break;
		case "sdc":
			put(new Sdc().setId(nextId++)).setName(f[1]).setSdcIp(f[2]).setSystemId(system.getId())
					.setSdcGuid(UUID.nameUUIDFromBytes(f[1].getBytes(StandardCharsets.UTF_8)).toString())
					.setMdmConnectionState(f.length > 3 ? MdmConnectionState.valueOf(f[3]) : MdmConnectionState.MDM_CONNECTED);
			break;
		case "ini":
			put(new ScsiInitiator().setId(nextId++)).setName(f[1]).setIqn(f[2]).setSystemId(system.getId());
			break;
		default:
			throw new IllegalArgumentException("unknown item " + f[0]);
		}
	}

	/**
	 * An SDC driver connects from ip: the client with its GUID or IP, or else a new one, is connected.
	 */
	Sdc connectSdc(String guid, String name, String ip) {
		Sdc sdc = all(Sdc.class).stream().filter(x -> guid.equals(x.getSdcGuid()) || ip.equals(x.getSdcIp())).findFirst()
				.orElseGet(() -> put(new Sdc().setId(nextId++)).setName(name).setSdcIp(ip).setSystemId(system.getId()));
		return sdc.setSdcGuid(guid).setMdmConnectionState(MdmConnectionState.MDM_CONNECTED);
	}

	void setPort(int port) {
		system.setMdmManagementPort(port);
	}

	/**
	 * @return the response, or null for a command answered by its result code alone
	 * @throws Failure for a request that is refused
	 */
	Object apply(Session session, Object request) {
		if (request instanceof LoginRequest r) {
			User user = users.get(r.getUsername());
			if (user == null || !user.password.equals(r.getPassword().toStringUtf8())) {
				throw new Failure(ResultCode.AUTHENTICATION_FAILED, "wrong user name or password");
			}
			session.user = user;
			return new LoginResponse(ByteString.copyFromUtf8(UUID.randomUUID().toString()), user.role,
					user.mustChangePassword).setSystemID(system.getId());
		}
		if (session.user == null) {
			throw new Failure(ResultCode.NOT_CONNECTED, "not logged in");
		}
		if (request instanceof SetPasswordRequest r) {
			if (!session.user.password.equals(r.getOldPassword().toStringUtf8())) {
				throw new Failure(ResultCode.AUTHENTICATION_FAILED, "wrong password");
			}
			session.user.password = r.getNewPassword().toStringUtf8();
			session.user.mustChangePassword = false;
			return null;
		}
		if (session.user.mustChangePassword) {
			throw new Failure(ResultCode.PERMISSION_DENIED, "the password must be changed first");
		}
		Object answer = query(request);
		if (answer != null) {
			return answer;
		}
		if (session.user.role == UserRole.USER_ROLE_MONITOR) {
			throw new Failure(ResultCode.PERMISSION_DENIED, "a monitor can't change the system");
		}
		return command(request);
	}

	// queries

	private Object query(Object request) {
		if (request instanceof QueryClusterMdmRequest) {
			return new QueryClusterMdmResponse(new MdmClusterInfo());
		}
		if (request instanceof QueryMultipleObjectsRequest r) {
			QueryMultipleObjectsResponse response = new QueryMultipleObjectsResponse().setSystemID(system.getId());
			if (r.getRequestsCount() == 0) {
				for (Class<?> type : TYPES.keySet()) {
					for (Object o : all(type)) {
						response.addObjects(describe(o, null));
					}
				}
			}
			for (int i = 0; i < r.getRequestsCount(); i++) {
				QuerySingleObjectRequest single = r.getRequests(i);
				for (Object o : select(single.getKey())) {
					response.addObjects(describe(o, single.getRequestedOnDemandPropertiesList()));
				}
			}
			return response;
		}
		if (request instanceof QuerySingleObjectRequest r) {
			List<Object> found = select(r.getKey());
			if (found.size() != 1) {
				throw new Failure(ResultCode.OBJECT_NOT_FOUND, "no single object for the key");
			}
			return describe(found.get(0), r.getRequestedOnDemandPropertiesList());
		}
		if (request instanceof PropertiesSetRequest r) {
			List<Property> columns = r.getOutputPropertiesList() == null ? List.of() : r.getOutputPropertiesList();
			List<Object> rows = new ArrayList<>();
			if (r.getBringAllOfThisType() != null) {
				TYPES.forEach((type, objectType) -> {
					if (objectType == r.getBringAllOfThisType()) {
						rows.addAll(all(type));
					}
				});
			}
			for (int i = 0; i < r.getSelectionKeyCount(); i++) {
				Object o = objects.get(r.getSelectionKey(i).getId());
				if (o != null) {
					rows.add(o);
				}
			}
			PropertiesSetResponse response = new PropertiesSetResponse().setColumnsList(new ArrayList<>(columns));
			for (Object o : rows) {
				Row row = new Row(new TypedKey(TYPES.get(o.getClass())).setId(idOf(o)));
				for (Property p : columns) {
					row.addValues(value(p, o));
				}
				response.addRows(row);
			}
			return response;
		}
		if (request instanceof QueryDeviceTestResultsRequest r) {
			QueryDeviceTestResultsResponse response = new QueryDeviceTestResultsResponse();
			DevKey key = r.getDeviceFilterCriteria().getDevKey();
			for (Device d : key == null ? all(Device.class) : List.of(device(key))) {
				response.addDeviceTestResults(testsOf(d));
			}
			return response;
		}
		return null;
	}

	/** The objects a key names: one by id or name, or all of its type; all objects for no key. */
	private List<Object> select(ObjectKey key) {
		List<Object> found = new ArrayList<>();
		for (Map.Entry<Class<?>, ObjectType> type : TYPES.entrySet()) {
			if (key == null || type.getValue() == key.getObjectType()) {
				for (Object o : all(type.getKey())) {
					if (key == null || (key.getId() == null || key.getId().equals(idOf(o)))
							&& (key.getName() == null || key.getName().equals(nameOf(o)))) {
						found.add(o);
					}
				}
			}
		}
		return found;
	}

	private QuerySingleObjectResponse describe(Object o, List<Property> properties) {
		QuerySingleObjectResponse response = new QuerySingleObjectResponse(TYPES.get(o.getClass()))
				.setSystemID(system.getId());
		if (o instanceof com.emc.ecs.api.model.gen.System x) {
			response.setSystem(x);
		} else if (o instanceof ProtectionDomain x) {
			response.setProtectionDomain(x);
		} else if (o instanceof StoragePool x) {
			response.setStoragePool(x);
		} else if (o instanceof FaultSet x) {
			response.setFaultSet(x);
		} else if (o instanceof Sds x) {
			response.setSds(x);
		} else if (o instanceof Device x) {
			response.setDevice(x);
		} else if (o instanceof VTree x) {
			response.setVTree(x);
		} else if (o instanceof Volume x) {
			response.setVolume(x);
		} else if (o instanceof Sdc x) {
			response.setSdc(x);
		} else if (o instanceof ScsiInitiator x) {
			response.setScsiInitiator(x);
		}
		if (properties != null) {
			for (Property p : properties) {
				response.addOnDemandProperties(new GenericProperty().setPropertyId(p).setValue(value(p, o)));
			}
		}
		return response;
	}

	private PropertyValue value(Property p, Object o) {
		if (p.name().endsWith("_BWC")) {
			return new PropertyValue(PropertyValType.BWC)
					.setBwCounter(new BandwidthCounter().setNumSeconds(1).setNumOccured(0L).setTotalWeight(0L));
		}
		PropertyValType type = p.name().endsWith("_IN_KB") ? PropertyValType.CAPACITY : PropertyValType.COUNT;
		return new PropertyValue(type).setCounter(counter(p, o));
	}

	private long counter(Property p, Object o) {
		long limit = 0, inUse = 0, spare = 0, max = 0;
		for (Device d : devicesOf(o)) {
			StoragePool pool = (StoragePool) objects.get(d.getStoragePoolId());
			long poolLimit = devicesOf(pool).stream().mapToLong(Device::getCapacityLimitInKb).sum();
			long poolSpare = poolLimit * pool.getSparePercentage() / 100;
			long poolInUse = Math.min(poolLimit - poolSpare, 2 * volumesOf(pool).stream()
					.filter(v -> v.getVolumeType() == VolumeType.THICK_PROVISIONED).mapToLong(Volume::getVolumeSizeInKb).sum());
			limit += d.getCapacityLimitInKb();
			max += d.getMaxCapacityInKb();
			spare += d.getCapacityLimitInKb() * pool.getSparePercentage() / 100;
			inUse += poolLimit == 0 ? 0 : (long) ((double) poolInUse * d.getCapacityLimitInKb() / poolLimit);
		}
		switch (p) {
		case CAPACITY_LIMIT_IN_KB:
			return limit;
		case MAX_CAPACITY_IN_KB:
			return max;
		case CAPACITY_IN_USE_IN_KB:
		case PROTECTED_CAPACITY_IN_KB:
		case THICK_CAPACITY_IN_USE_IN_KB:
			return inUse;
		case SPARE_CAPACITY_IN_KB:
			return spare;
		case UNUSED_CAPACITY_IN_KB:
			return limit - inUse - spare;
		case AVAILABLE_FOR_THICK_ALLOCATION_IN_KB:
			return (limit - inUse - spare) / 2;
		case NUM_OF_VOLUMES:
		case NUM_OF_UNMAPPED_VOLUMES:
			return volumesOf(o).size();
		case RMCACHE_SIZE_IN_KB:
			return all(Sds.class).stream().filter(s -> s.getRmcacheEnabled() && (s == o || o == system
					|| s.getProtectionDomainId().equals(idOf(o)))).mapToLong(Sds::getRmcacheSizeInKb).sum();
		default:
			return 0;
		}
	}

	private List<Device> devicesOf(Object o) {
		return all(Device.class).stream().filter(d -> o == system || d == o || d.getSdsId().equals(idOf(o))
				|| d.getStoragePoolId().equals(idOf(o))
				|| ((StoragePool) objects.get(d.getStoragePoolId())).getProtectionDomainId().equals(idOf(o))
				|| Objects.equals(((Sds) objects.get(d.getSdsId())).getFaultSetId(), idOf(o))).collect(Collectors.toList());
	}

	private List<Volume> volumesOf(Object o) {
		return all(Volume.class).stream().filter(v -> o == system || v.getStoragePoolId().equals(idOf(o))
				|| ((StoragePool) objects.get(v.getStoragePoolId())).getProtectionDomainId().equals(idOf(o)))
				.collect(Collectors.toList());
	}

	private SingleDevTestResults testsOf(Device d) {
		return tests.computeIfAbsent(d.getId(), id -> new SingleDevTestResults(id, d.getName(), noTest(), noTest()));
	}

	private static DevTestResults noTest() {
		return new DevTestResults(0, 0L, 0, DevTestPatternType.PATTERN_READ_RAND, 0, 0L, 0L);
	}

	/** Records a finished test at 200 MB/s: read patterns as the first result, write patterns as the second. */
	private void recordTest(Device d, DevTestPatternType pattern, int ioSizeInKb, long totalKb) {
		SingleDevTestResults results = testsOf(d);
		boolean read = pattern.name().startsWith("PATTERN_READ");
		DevTestResults previous = read ? results.getResults1() : results.getResults2();
		DevTestResults test = new DevTestResults(previous.getTestNum() + 1, java.lang.System.currentTimeMillis() / 1000,
				ResultCode.SUCCESS.getCode(), pattern, (int) (totalKb * 5 / 1024), totalKb, totalKb / ioSizeInKb);
		if (read) {
			results.setResults1(test);
		} else {
			results.setResults2(test);
		}
	}

	// commands

	private Object command(Object request) {
		if (request instanceof RenameSystemRequest r) {
			system.setName(checkName(system, r.getNewName(), null));
		} else if (request instanceof RenameFdRequest r) {
			ProtectionDomain pd = pd(r.getFdKey());
			pd.setName(checkName(pd, r.getNewName(), null));
		} else if (request instanceof RenameStoragePoolRequest r) {
			StoragePool pool = pool(r.getSpKey());
			pool.setName(checkName(pool, r.getNewName(), pool.getProtectionDomainId()));
		} else if (request instanceof RenameFaultSetRequest r) {
			FaultSet fs = faultSet(r.getFsKey());
			fs.setName(checkName(fs, r.getNewName(), fs.getProtectionDomainId()));
		} else if (request instanceof RenameTgtRequest r) {
			Sds sds = sds(r.getTgtKey());
			sds.setName(checkName(sds, r.getNewName(), null));
		} else if (request instanceof RenameTgtDevRequest r) {
			Device d = device(r.getTgtDevKey());
			d.setName(checkName(d, r.getNewName(), d.getSdsId()));
		} else if (request instanceof RenameVolRequest r) {
			Volume v = get(Volume.class, r.getVolKey() == null ? null : r.getVolKey().getId());
			v.setName(checkName(v, r.getNewName(), null));
		} else if (request instanceof SetCapAlrtThresholdRequest r) {
			int high = r.getCapHighThresholdPct() != null ? r.getCapHighThresholdPct() : system.getCapacityAlertHighThresholdPercent();
			int critical = r.getCapCriticalThresholdPct() != null ? r.getCapCriticalThresholdPct()
					: system.getCapacityAlertCriticalThresholdPercent();
			if (high < 0 || high >= critical || critical > 99) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "thresholds must be 0 <= high < critical <= 99");
			}
			system.setCapacityAlertHighThresholdPercent(high).setCapacityAlertCriticalThresholdPercent(critical);
		} else if (request instanceof AddFdRequest r) {
			return new AddFdResponse(addPd(r.getName()).getId());
		} else if (request instanceof RemFdRequest r) {
			ProtectionDomain pd = pd(r.getFdKey());
			if (all(StoragePool.class).stream().anyMatch(p -> p.getProtectionDomainId().equals(pd.getId()))
					|| all(FaultSet.class).stream().anyMatch(f -> f.getProtectionDomainId().equals(pd.getId()))
					|| all(Sds.class).stream().anyMatch(s -> s.getProtectionDomainId().equals(pd.getId()))) {
				throw new Failure(ResultCode.OBJECT_NOT_EMPTY, "the protection domain still has pools, fault sets or SDSs");
			}
			objects.remove(pd.getId());
		} else if (request instanceof ActivateFdRequest r) {
			ProtectionDomain pd = pd(r.getFdKey());
			pd.setProtectionDomainState(ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE_PENDING);
			later(() -> pd.setProtectionDomainState(ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE));
		} else if (request instanceof ShutdownFdRequest r) {
			ProtectionDomain pd = pd(r.getFdKey());
			pd.setProtectionDomainState(ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE_PENDING);
			later(() -> pd.setProtectionDomainState(ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE));
		} else if (request instanceof SetNetCopyLimitRequest r) {
			ProtectionDomain pd = pd(r.getFdKey());
			if (r.getRebuildLimitInKbps() != null) {
				pd.setRebuildNetworkThrottlingEnabled(r.getRebuildLimitInKbps() > 0)
						.setRebuildNetworkThrottlingInKbps(r.getRebuildLimitInKbps() > 0 ? r.getRebuildLimitInKbps() : null);
			}
			if (r.getRebalanceLimitInKbps() != null) {
				pd.setRebalanceNetworkThrottlingEnabled(r.getRebalanceLimitInKbps() > 0)
						.setRebalanceNetworkThrottlingInKbps(r.getRebalanceLimitInKbps() > 0 ? r.getRebalanceLimitInKbps() : null);
			}
			if (r.getOverallLimitInKbps() != null) {
				pd.setOverallIoNetworkThrottlingEnabled(r.getOverallLimitInKbps() > 0)
						.setOverallIoNetworkThrottlingInKbps(r.getOverallLimitInKbps() > 0 ? r.getOverallLimitInKbps() : null);
			}
		} else if (request instanceof AddFaultSetRequest r) {
			return new AddFaultSetResponse(addFaultSet(pd(r.getFdKey()), r.getFaultSetName()).getId());
		} else if (request instanceof RemFaultSetRequest r) {
			FaultSet fs = faultSet(r.getFsKey());
			if (all(Sds.class).stream().anyMatch(s -> fs.getId().equals(s.getFaultSetId()))) {
				throw new Failure(ResultCode.OBJECT_NOT_EMPTY, "the fault set still has SDSs");
			}
			objects.remove(fs.getId());
		} else if (request instanceof AddStoragePoolRequest r) {
			boolean useRmcache = r.getBUseRmcache() == null || r.getBUseRmcache();
			return new AddStoragePoolResponse(addPool(pd(r.getFdKey()), r.getName(), useRmcache, r.getWriteHandlingMode()).getId());
		} else if (request instanceof RemStoragePoolRequest r) {
			StoragePool pool = pool(r.getSpKey());
			if (!devicesOf(pool).isEmpty() || !volumesOf(pool).isEmpty()) {
				throw new Failure(ResultCode.OBJECT_NOT_EMPTY, "the pool still has devices or volumes");
			}
			objects.remove(pool.getId());
		} else if (request instanceof ModifySparePolicyRequest r) {
			if (r.getSparePct() < 0 || r.getSparePct() > 100) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "spare percentage out of range");
			}
			pool(r.getSpKey()).setSparePercentage(r.getSparePct());
		} else if (request instanceof ModifyZeroPadPolicyRequest r) {
			pool(r.getSpKey()).setZeroPadEnabled(r.getBZeroPadEnabled());
		} else if (request instanceof SetUseRmcacheRequest r) {
			pool(r.getSpKey()).setUseRmcache(r.getBUseRmcache());
		} else if (request instanceof SetRmcacheWriteHandlingModeRequest r) {
			pool(r.getSpKey()).setRmcacheWriteHandlingMode(r.getMode());
		} else if (request instanceof SetRebuildEnabledRequest r) {
			pool(r.getSpKey()).setRebuildEnabled(r.getEnabled());
		} else if (request instanceof SetRebalanceEnabledRequest r) {
			pool(r.getSpKey()).setRebalanceEnabled(r.getEnabled());
		} else if (request instanceof SetRebuildIoPriorityPolicyRequest r) {
			pool(r.getSpKey()).setRebuildPolicyParams(r.getParams());
		} else if (request instanceof SetRebalanceIoPriorityPolicyRequest r) {
			pool(r.getSpKey()).setRebalancePolicyParams(r.getParams());
		} else if (request instanceof SetDataIntegrityScannerRequest r) {
			StoragePool pool = pool(r.getSpKey());
			pool.setDataIntegrityScannerMode(!r.getEnable() ? DataIntegrityScannerMode.DISABLED
					: r.getMode() != null ? r.getMode() : DataIntegrityScannerMode.DEVICE_ONLY);
			if (r.getBwLimitInKbps() != null) {
				pool.setDataIntegrityScannerBWLimitKBps(r.getBwLimitInKbps());
			}
		} else if (request instanceof ResetDeviceErrorCountersRequest r) {
			pool(r.getSpKey());
		} else if (request instanceof AddTgtRequest r) {
			return new AddTgtResponse(addSds(r).getId());
		} else if (request instanceof RemTgtRequest r) {
			Sds sds = sds(r.getTgtKey());
			if (sds.getSdsState() == RemoveState.REMOVE_PENDING) {
				throw new Failure(ResultCode.INVALID_STATE, "the SDS is already being removed");
			}
			sds.setSdsState(RemoveState.REMOVE_PENDING);
			later(() -> {
				if (sds.getSdsState() == RemoveState.REMOVE_PENDING) {
					devicesOf(sds).forEach(d -> objects.remove(d.getId()));
					objects.remove(sds.getId());
				}
			});
		} else if (request instanceof AbortRemTgtRequest r) {
			Sds sds = sds(r.getTgtKey());
			if (sds.getSdsState() != RemoveState.REMOVE_PENDING) {
				throw new Failure(ResultCode.INVALID_STATE, "the SDS is not being removed");
			}
			sds.setSdsState(RemoveState.REMOVE_STATE_NORMAL);
		} else if (request instanceof AddTgtIpRequest r) {
			Sds sds = sds(r.getTgtKey());
			checkIpFree(r.getTgtHostName().getHostName());
			sds.addSdsIps(new SdsIp().setIp(r.getTgtHostName().getHostName()).setRole(roleOr(r.getTgtHostName().getRole())));
		} else if (request instanceof ModifyTgtIpRoleRequest r) {
			ip(sds(r.getTgtKey()), r.getHostName()).setRole(roleOr(r.getRole()));
		} else if (request instanceof RemTgtIpRequest r) {
			Sds sds = sds(r.getTgtKey());
			SdsIp ip = ip(sds, r.getHostNameToRemove());
			if (sds.getSdsIpsList().size() == 1) {
				throw new Failure(ResultCode.INVALID_STATE, "an SDS keeps at least one IP");
			}
			sds.getSdsIpsList().remove(ip);
		} else if (request instanceof ModifyTgtPortRequest r) {
			if (r.getPort() == null || r.getPort() < 1025 || r.getPort() > 65535) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "port out of range");
			}
			sds(r.getTgtKey()).setSdsPort(r.getPort());
		} else if (request instanceof SetTgtRmcacheSizeRequest r) {
			sds(r.getTgtKey()).setRmcacheSizeInKb(r.getSizeInMb() * 1024);
		} else if (request instanceof SetTgtRmcacheEnabledRequest r) {
			sds(r.getTgtKey()).setRmcacheEnabled(r.getBEnabled());
		} else if (request instanceof SetDrlPropertiesRequest r) {
			for (Sds sds : Boolean.TRUE.equals(r.getSetAll()) ? all(Sds.class) : List.of(sds(r.getTgtKey()))) {
				sds.setDrlMode(r.getDrlMode());
			}
		} else if (request instanceof StartTgtNetTestRequest r) {
			sds(r.getTgtKey());
		} else if (request instanceof AddTgtDevRequest r) {
			Sds sds = sds(r.getTgtKey());
			return new AddTgtDevResponse(addDevice(sds, pool(r.getSpKey()), r.getPath(), r.getName(), r.getDevTestMode(),
					r.getDevTestTimeSecs()).getId());
		} else if (request instanceof RemTgtDevRequest r) {
			Device d = device(r.getTgtDevKey());
			if (d.getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING) {
				throw new Failure(ResultCode.INVALID_STATE, "the device is already being removed");
			}
			d.setDeviceState(DeviceState.DEVICE_REMOVE_PENDING);
			later(() -> {
				if (d.getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING) {
					objects.remove(d.getId());
				}
			});
		} else if (request instanceof AbortRemTgtDevRequest r) {
			Device d = device(r.getTgtDevKey());
			if (d.getDeviceState() != DeviceState.DEVICE_REMOVE_PENDING) {
				throw new Failure(ResultCode.INVALID_STATE, "the device is not being removed");
			}
			d.setDeviceState(DeviceState.DEVICE_NORMAL);
		} else if (request instanceof ActivateTgtDevRequest r) {
			for (Device d : Boolean.TRUE.equals(r.getActivateAll()) ? devicesOf(sds(r.getTgtKey())) : List.of(device(r.getTgtDevKey()))) {
				d.setDeviceState(DeviceState.DEVICE_NORMAL);
			}
		} else if (request instanceof ClearTgtDeviceErrorRequest r) {
			for (Device d : Boolean.TRUE.equals(r.getClearAllDevices()) ? devicesOf(sds(r.getTgtKey())) : List.of(device(r.getTgtDevKey()))) {
				d.setErrorState(ErrorState.NO_ERROR);
			}
		} else if (request instanceof SetTgtDevCapacityRequest r) {
			Device d = device(r.getTgtDevKey());
			long kb = r.getCapacityLimitInMb() * 1024L;
			if (kb <= 0 || kb > d.getMaxCapacityInKb()) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "capacity beyond the device's size");
			}
			d.setCapacityLimitInKb(kb);
		} else if (request instanceof StartDeviceTestRequest r) {
			Device d = device(r.getDeviceFilterCriteria().getDevKey());
			DevTestParams p = r.getDevTestParams() != null ? r.getDevTestParams() : new DevTestParams(DevTestPatternType.PATTERN_READ_RAND);
			int ioSize = p.getIoSizeInKb() != null && p.getIoSizeInKb() > 0 ? p.getIoSizeInKb() : 8;
			long totalKb = (p.getTotalIoSizeInMb() != null && p.getTotalIoSizeInMb() > 0 ? p.getTotalIoSizeInMb() : 1024) * 1024L;
			if (p.getTimeLimitInSecs() != null && p.getTimeLimitInSecs() > 0) {
				totalKb = Math.min(totalKb, p.getTimeLimitInSecs() * 200 * 1024L);
			}
			recordTest(d, p.getPattern(), ioSize, totalKb);
		} else if (request instanceof AddVolRequest r) {
			StoragePool pool = pool(r.getSpKey());
			long kb = r.getVolSizeInMb() == null ? 0 : r.getVolSizeInMb() * 1024L;
			VolumeType type = r.getVolumeType() != null ? r.getVolumeType() : VolumeType.THIN_PROVISIONED;
			if (kb <= 0) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "a volume needs a size");
			}
			if (type == VolumeType.THICK_PROVISIONED && kb > counter(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB, pool)) {
				throw new Failure(ResultCode.NOT_ENOUGH_CAPACITY, "the pool can't hold the thick volume");
			}
			return new AddVolResponse().setId(addVolume(pool, r.getName(), kb, type, Boolean.TRUE.equals(r.getIsObfuscated()),
					r.getBUseRmcache()).getId());
		} else if (request instanceof RemVolRequest r) {
			Volume v = volume(r.getVolKey());
			if (v.getMappedSdcIdsList() != null || v.getMappedScsiInitiatorIdsList() != null) {
				throw new Failure(ResultCode.OBJECT_NOT_EMPTY, "the volume is still mapped");
			}
			objects.remove(v.getVtreeId());
			objects.remove(v.getId());
		} else if (request instanceof SetVolUseRmcacheRequest r) {
			volume(r.getVolKey()).setUseRmcache(r.getBUseRmcache());
		} else if (request instanceof MapVolRequest r) {
			Volume v = volume(r.getVolKey());
			Sdc sdc = get(Sdc.class, r.getIniKey() == null ? null : r.getIniKey().getIniId());
			List<Long> mapped = v.getMappedSdcIdsList() == null ? List.of() : v.getMappedSdcIdsList();
			if (mapped.contains(sdc.getId())) {
				throw new Failure(ResultCode.ALREADY_IN_USE, "the volume is already mapped to the SDC");
			}
			if (!mapped.isEmpty() && !Boolean.TRUE.equals(r.getAllowMultiMap())) {
				throw new Failure(ResultCode.INVALID_STATE, "the volume is mapped to another SDC");
			}
			v.addMappedSdcIds(sdc.getId());
		} else if (request instanceof MapVolToScsiIniRequest r) {
			Volume v = volume(r.getVolKey());
			ScsiInitiator ini = get(ScsiInitiator.class, r.getIniKey() == null ? null : r.getIniKey().getIniId());
			if (v.getMappedScsiInitiatorIdsList() != null && v.getMappedScsiInitiatorIdsList().contains(ini.getId())) {
				throw new Failure(ResultCode.ALREADY_IN_USE, "the volume is already mapped to the SCSI initiator");
			}
			v.addMappedScsiInitiatorIds(ini.getId());
		} else if (request instanceof UnmapVolRequest r) {
			Volume v = volume(r.getVolKey());
			Long ini = r.getIniKey() == null ? null : r.getIniKey().getIniId();
			if (!unmap(v.getMappedSdcIdsList(), ini) && !unmap(v.getMappedScsiInitiatorIdsList(), ini)) {
				throw new Failure(ResultCode.OBJECT_NOT_FOUND, "the volume is not mapped to " + ini);
			}
			v.setMappedSdcIdsList(v.getMappedSdcIdsList() == null || v.getMappedSdcIdsList().isEmpty() ? null : v.getMappedSdcIdsList());
			v.setMappedScsiInitiatorIdsList(v.getMappedScsiInitiatorIdsList() == null || v.getMappedScsiInitiatorIdsList().isEmpty()
					? null : v.getMappedScsiInitiatorIdsList());
		} else if (request instanceof RemIniRequest r) {
			Long id = r.getIniKey() == null ? null : r.getIniKey().getIniId();
			if (!(objects.get(id) instanceof Sdc) && !(objects.get(id) instanceof ScsiInitiator)) {
				throw new Failure(ResultCode.OBJECT_NOT_FOUND, "no initiator with id " + id);
			}
			if (all(Volume.class).stream().anyMatch(v -> v.getMappedSdcIdsList() != null && v.getMappedSdcIdsList().contains(id)
					|| v.getMappedScsiInitiatorIdsList() != null && v.getMappedScsiInitiatorIdsList().contains(id))) {
				throw new Failure(ResultCode.OBJECT_NOT_EMPTY, "the initiator still has volumes mapped");
			}
			objects.remove(id);
		} else if (request instanceof AddScsiIniRequest r) {
			if (r.getIqn() == null || all(ScsiInitiator.class).stream().anyMatch(i -> r.getIqn().equals(i.getIqn()))) {
				throw new Failure(ResultCode.ALREADY_IN_USE, "IQN " + r.getIqn() + " is missing or used");
			}
			put(new ScsiInitiator().setId(nextId++).setName(checkName(ScsiInitiator.class, r.getName() != null ? r.getName() : r.getIqn(), null))
					.setSystemId(system.getId()).setIqn(r.getIqn()));
		} else if (request instanceof AddUserRequest r) {
			if (r.getUsername() == null || r.getPassword() == null || r.getUserRole() == null) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "a user needs a name, a role and a password");
			}
			if (users.containsKey(r.getUsername())) {
				throw new Failure(ResultCode.NAME_ALREADY_EXISTS, "user " + r.getUsername() + " exists");
			}
			User user = new User();
			user.password = r.getPassword().toStringUtf8();
			user.role = r.getUserRole();
			users.put(r.getUsername(), user);
		} else if (request instanceof StartRemoteSyslogRequest r) {
			if (r.getRemoteHostName() == null || r.getFacility() == null || r.getFacility() < 0 || r.getFacility() > 23) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "a syslog server needs a host and a facility of 0 to 23");
			}
			if (syslogs.stream().anyMatch(w -> w.getRemoteHostName().equals(r.getRemoteHostName()))) {
				throw new Failure(ResultCode.ALREADY_IN_USE, "events already go to " + r.getRemoteHostName());
			}
			syslogs.add(r);
		} else if (request instanceof AddMdmRequest r) {
			boolean tieBreaker = Boolean.TRUE.equals(r.getTieBreaker());
			if (r.getIpsList() == null || (tieBreaker ? system.getTiebreakerMdmActorIpsList() : system.getSecondaryMdmActorIpsList()) != null) {
				throw new Failure(ResultCode.INVALID_STATE, "no IPs, or the " + (tieBreaker ? "tie-breaker" : "secondary MDM") + " is already there");
			}
			if (tieBreaker) {
				system.setTiebreakerMdmActorIpsList(new ArrayList<>(r.getIpsList()));
			} else {
				system.setSecondaryMdmActorIpsList(new ArrayList<>(r.getIpsList()));
			}
		} else if (request instanceof SwitchClusterModeRequest r) {
			boolean cluster = r.getClusterMode() == ClusterMode.CLUSTER_MODE;
			if (r.getClusterMode() == null || r.getClusterMode() == system.getMdmMode() || cluster && (system.getSecondaryMdmActorIpsList() == null
					|| system.getTiebreakerMdmActorIpsList() == null)) {
				throw new Failure(ResultCode.INVALID_STATE, "already in this mode, or the secondary MDM or tie-breaker is missing");
			}
			system.setMdmMode(r.getClusterMode()).setMdmClusterState(cluster ? ClusterState.CLUSTERED_NORMAL : ClusterState.NOT_CLUSTERED);
		} else if (request instanceof ModifyManagementIpRequest r) {
			if (!Boolean.TRUE.equals(r.getClearAll()) && (r.getManagementIPsList() == null || r.getManagementIPsList().isEmpty())) {
				throw new Failure(ResultCode.INVALID_ARGUMENT, "no management IPs");
			}
			system.setMdmManagementIpsList(Boolean.TRUE.equals(r.getClearAll()) ? null : new ArrayList<>(r.getManagementIPsList()));
		} else if (request instanceof SetInitialLicenseTypeRequest r) {
			if (!Boolean.TRUE.equals(system.getLicenseInfo().getIsInitialLicense())) {
				throw new Failure(ResultCode.INVALID_STATE, "the system has a license already");
			}
			system.getLicenseInfo().setMaxCapacityInGb(r.getLicenseType() == InitialLicenseType.BASIC ? BASIC_LICENSE_GB : null);
		} else if (request instanceof SetFaultSetActiveRequest r) {
			FaultSet fs = faultSet(r.getFsKey());
			if (Boolean.TRUE.equals(r.getActive()) != inactiveFaultSets.contains(fs.getId())) {
				throw new Failure(ResultCode.INVALID_STATE, "the fault set is already in that state");
			}
			if (!inactiveFaultSets.remove(fs.getId())) {
				inactiveFaultSets.add(fs.getId());
			}
		} else if (request instanceof AddTgtToFaultSetRequest r) {
			Sds sds = sds(r.getTgtKey());
			FaultSet fs = faultSet(r.getFsKey());
			if (sds.getFaultSetId() != null || !fs.getProtectionDomainId().equals(sds.getProtectionDomainId())) {
				throw new Failure(ResultCode.INVALID_STATE, "the SDS is in a fault set or in another protection domain");
			}
			sds.setFaultSetId(fs.getId());
		} else if (request instanceof RemTgtFromFaultSetRequest r) {
			Sds sds = sds(r.getTgtKey());
			if (sds.getFaultSetId() == null) {
				throw new Failure(ResultCode.INVALID_STATE, "the SDS is in no fault set");
			}
			sds.setFaultSetId(null);
		} else if (request instanceof ClearFaultSetRequest r) {
			devicesOf(faultSet(r.getFskey())).forEach(d -> d.setErrorState(ErrorState.NO_ERROR));
		} else {
			throw new Failure(ResultCode.UNKNOWN_REQUEST, "not handled: " + request.getClass().getSimpleName());
		}
		return null;
	}

	private ProtectionDomain addPd(String name) {
		ProtectionDomain pd = new ProtectionDomain().setName(checkName(ProtectionDomain.class, name, null))
				.setSystemId(system.getId()).setProtectionDomainState(ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE)
				.setRebuildNetworkThrottlingEnabled(false).setRebalanceNetworkThrottlingEnabled(false)
				.setOverallIoNetworkThrottlingEnabled(false);
		return put(pd.setId(nextId++));
	}

	private StoragePool addPool(ProtectionDomain pd, String name, boolean useRmcache, CacheHandlingMode mode) {
		StoragePool pool = new StoragePool().setName(checkName(StoragePool.class, name, pd.getId()))
				.setProtectionDomainId(pd.getId()).setSparePercentage(10).setZeroPadEnabled(false).setUseRmcache(useRmcache)
				.setRmcacheWriteHandlingMode(mode != null ? mode : CacheHandlingMode.CACHED).setRebuildEnabled(true)
				.setRebalanceEnabled(true).setRebuildPolicyParams(defaultPolicy()).setRebalancePolicyParams(defaultPolicy())
				.setNumOfParallelRebuildRebalanceJobsPerDevice(2).setDataIntegrityScannerMode(DataIntegrityScannerMode.DISABLED)
				.setDataIntegrityScannerBWLimitKBps(1024);
		return put(pool.setId(nextId++));
	}

	private static IoPriorityPolicyParams defaultPolicy() {
		return new IoPriorityPolicyParams().setPolicy(IoPriorityPolicy.IO_UNLIMITED).setNumOfConcurrentIosPerDevice(1)
				.setBwLimitPerDeviceInKbps(10240).setQuietPeriodInMsec(2000).setAppIopsPerDeviceThreshold(10)
				.setAppBwPerDeviceThresholdInKbps(10240);
	}

	private FaultSet addFaultSet(ProtectionDomain pd, String name) {
		FaultSet fs = new FaultSet().setName(checkName(FaultSet.class, name, pd.getId())).setProtectionDomainId(pd.getId());
		return put(fs.setId(nextId++));
	}

	/** Adds the SDS and its devices, or nothing if any part is refused. */
	private Sds addSds(AddTgtRequest r) {
		ProtectionDomain pd = pd(r.getFdKey());
		FaultSet fs = r.getFsKey() == null ? null : faultSet(r.getFsKey());
		if (fs != null && !fs.getProtectionDomainId().equals(pd.getId())) {
			throw new Failure(ResultCode.INVALID_ARGUMENT, "the fault set is in another protection domain");
		}
		if (r.getTgtHostNamesList() == null || r.getTgtHostNamesList().isEmpty()) {
			throw new Failure(ResultCode.INVALID_ARGUMENT, "an SDS needs an IP");
		}
		r.getTgtHostNamesList().forEach(h -> checkIpFree(h.getHostName()));
		if (r.getName() != null) {
			checkName(Sds.class, r.getName(), null);
		}
		List<TgtDevInfo> devices = r.getDevInfoList() == null ? List.of() : r.getDevInfoList();
		for (TgtDevInfo d : devices) {
			checkPoolIn(pool(d.getSpKey()), pd);
			if (devices.stream().filter(o -> o.getPath().equals(d.getPath())).count() > 1) {
				throw new Failure(ResultCode.ALREADY_IN_USE, "device path given twice: " + d.getPath());
			}
		}
		Sds sds = put(new Sds().setId(nextId++)).setProtectionDomainId(pd.getId()).setFaultSetId(fs == null ? null : fs.getId())
				.setSdsPort(r.getPort() != null ? r.getPort() : 7072).setIsOnVmware(false).setDrlMode(DrlMode.DRL_VOLATILE)
				.setSdsState(RemoveState.REMOVE_STATE_NORMAL).setMembershipState(MembershipState.JOINED)
				.setMdmConnectionState(MdmConnectionState.MDM_CONNECTED)
				.setRmcacheEnabled(r.getBRmcacheEnabled() == null || r.getBRmcacheEnabled())
				.setRmcacheSizeInKb((r.getRmcacheSizeInMb() != null ? r.getRmcacheSizeInMb() : 128) * 1024)
				.setRmcacheFrozen(false).setRmcacheMemoryAllocationState(RmcacheMemoryAllocationState.ALLOCATED);
		sds.setName(r.getName() != null ? r.getName() : "sds_" + Long.toHexString(sds.getId()));
		for (TgtHostName h : r.getTgtHostNamesList()) {
			sds.addSdsIps(new SdsIp().setIp(h.getHostName()).setRole(roleOr(h.getRole())));
		}
		for (TgtDevInfo d : devices) {
			addDevice(sds, pool(d.getSpKey()), d.getPath(), d.getName(), r.getTestMode(), r.getDevTestTimeSecs());
		}
		return sds;
	}

	private Volume addVolume(StoragePool pool, String name, long kb, VolumeType type, boolean obfuscated, Boolean useRmcache) {
		String checkedName = checkName(Volume.class, name, null);
		Volume volume = put(new Volume().setId(nextId++)).setName(checkedName).setStoragePoolId(pool.getId())
				.setVolumeSizeInKb(kb).setIsObfuscated(obfuscated).setVolumeType(type)
				.setUseRmcache(useRmcache != null ? useRmcache : pool.getUseRmcache())
				.setCreationTime(java.lang.System.currentTimeMillis() / 1000);
		VTree vtree = put(new VTree().setId(nextId++)).setName("vtree_" + name).setStoragePoolId(pool.getId())
				.setBaseVolumeId(volume.getId());
		return volume.setVtreeId(vtree.getId());
	}

	private Device addDevice(Sds sds, StoragePool pool, String path, String name, TgtDeviceTestMode mode, Integer testSecs) {
		checkPoolIn(pool, (ProtectionDomain) objects.get(sds.getProtectionDomainId()));
		if (path == null || devicesOf(sds).stream().anyMatch(d -> path.equals(d.getDeviceCurrentPathname()))) {
			throw new Failure(ResultCode.ALREADY_IN_USE, "the SDS already has a device at " + path);
		}
		Device device = new Device().setSdsId(sds.getId()).setStoragePoolId(pool.getId());
		device.setName(checkName(device, name != null ? name : path, sds.getId())).setDeviceCurrentPathname(path)
				.setDeviceOriginalPathname(path).setCapacityLimitInKb(NEW_DEVICE_KB).setMaxCapacityInKb(NEW_DEVICE_KB)
				.setErrorState(ErrorState.NO_ERROR).setId(nextId++);
		put(device);
		if (mode == TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST) {
			device.setDeviceState(DeviceState.DEVICE_NORMAL);
		} else {
			device.setDeviceState(DeviceState.INITIAL_TEST);
			int secs = testSecs != null && testSecs > 0 ? testSecs : 10;
			recordTest(device, DevTestPatternType.PATTERN_READ_RAND, 8, secs * 200 * 1024L);
			later(() -> device.setDeviceState(mode == TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY
					? DeviceState.INITIAL_TEST_DONE : DeviceState.DEVICE_NORMAL));
		}
		return device;
	}

	// helpers

	private void later(Runnable change) {
		timer.schedule(() -> {
			synchronized (SystemState.this) {
				change.run();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private <T> T put(T o) {
		objects.put(idOf(o), o);
		return o;
	}

	private <T> List<T> all(Class<T> type) {
		return objects.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private <T> T get(Class<T> type, Long id) {
		Object o = id == null ? null : objects.get(id);
		if (!type.isInstance(o)) {
			throw new Failure(ResultCode.OBJECT_NOT_FOUND, "no " + type.getSimpleName() + " with id " + id);
		}
		return type.cast(o);
	}

	private <T> T named(Class<T> type, String name) {
		return all(type).stream().filter(o -> name.equals(nameOf(o))).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no " + type.getSimpleName() + " named " + name));
	}

	private ProtectionDomain pd(FDKey key) {
		return get(ProtectionDomain.class, key == null ? null : key.getId());
	}

	private StoragePool pool(SPKey key) {
		return get(StoragePool.class, key == null ? null : key.getId());
	}

	private FaultSet faultSet(FSKey key) {
		return get(FaultSet.class, key == null ? null : key.getId());
	}

	private Sds sds(TgtKey key) {
		return get(Sds.class, key == null ? null : key.getId());
	}

	private Volume volume(VolumeKey key) {
		return get(Volume.class, key == null ? null : key.getId());
	}

	private static boolean unmap(List<Long> mapped, Long id) {
		return mapped != null && mapped.remove(id);
	}

	private Device device(DevKey key) {
		return get(Device.class, key == null ? null : key.getId());
	}

	private void checkPoolIn(StoragePool pool, ProtectionDomain pd) {
		if (!pool.getProtectionDomainId().equals(pd.getId())) {
			throw new Failure(ResultCode.INVALID_ARGUMENT, "pool " + pool.getName() + " is in another protection domain");
		}
	}

	private void checkIpFree(String ip) {
		if (ip == null || all(Sds.class).stream().anyMatch(s -> s.getSdsIpsList().stream().anyMatch(i -> i.getIp().equals(ip)))) {
			throw new Failure(ResultCode.ALREADY_IN_USE, "IP " + ip + " is missing or used by an SDS");
		}
	}

	private static SdsIpRole roleOr(SdsIpRole role) {
		return role != null ? role : SdsIpRole.SDS_AND_SDC_COMMUNICATION;
	}

	private static SdsIp ip(Sds sds, String ip) {
		return sds.getSdsIpsList().stream().filter(i -> i.getIp().equals(ip)).findFirst()
				.orElseThrow(() -> new Failure(ResultCode.OBJECT_NOT_FOUND, "the SDS has no IP " + ip));
	}

	/**
	 * @param self the object being named, or its class for a new one
	 * @return the name, if no other object of the kind under the same parent has it
	 */
	private String checkName(Object self, String name, Long parentId) {
		if (name == null || name.isBlank()) {
			throw new Failure(ResultCode.INVALID_ARGUMENT, "a name is needed");
		}
		Class<?> type = self instanceof Class<?> c ? c : self.getClass();
		for (Object o : all(type)) {
			if (o != self && name.equals(nameOf(o)) && Objects.equals(parentId, parentOf(o))) {
				throw new Failure(ResultCode.NAME_ALREADY_EXISTS, "name already used: " + name);
			}
		}
		return name;
	}

	private static Long idOf(Object o) {
		return ((com.emc.ecs.api.model.Handled) o).getId();
	}

	private static String nameOf(Object o) {
		if (o instanceof com.emc.ecs.api.model.gen.System x) return x.getName();
		if (o instanceof ProtectionDomain x) return x.getName();
		if (o instanceof StoragePool x) return x.getName();
		if (o instanceof FaultSet x) return x.getName();
		if (o instanceof Sds x) return x.getName();
		if (o instanceof Device x) return x.getName();
		if (o instanceof VTree x) return x.getName();
		if (o instanceof Volume x) return x.getName();
		if (o instanceof ScsiInitiator x) return x.getName();
		return o instanceof Sdc x ? x.getName() : null;
	}

	/** The parent within which names must differ: null where they must differ in the whole system. */
	private static Long parentOf(Object o) {
		if (o instanceof StoragePool x) return x.getProtectionDomainId();
		if (o instanceof FaultSet x) return x.getProtectionDomainId();
		return o instanceof Device x ? x.getSdsId() : null;
	}
}
