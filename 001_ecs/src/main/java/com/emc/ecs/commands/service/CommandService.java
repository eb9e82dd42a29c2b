/*
 * Sends the program's management commands over one injected Connection and hands back the pending
 * results. Each public method turns handles and plain values into a generated request, taking
 * object keys from the handles' ids through the small key helpers at the end, and passes it to
 * serve, the single place that calls connection.send. The session calls connect and logout go
 * straight to the connection and return its own futures rather than command results. As a Guava
 * idle service it does nothing on start and logs the connection out on stop.
 */
package com.emc.ecs.commands.service;

import java.io.IOException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dyuproject.protostuff.ByteString;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.DataIntegrityScannerMode;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.IoPriorityPolicy;
import com.emc.ecs.api.model.gen.IoPriorityPolicyParams;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AbortRemTgtDevRequest;
import com.emc.ecs.api.net.gen.AbortRemTgtRequest;
import com.emc.ecs.api.net.gen.ActivateFdRequest;
import com.emc.ecs.api.net.gen.ActivateTgtDevRequest;
import com.emc.ecs.api.net.gen.AddFaultSetRequest;
import com.emc.ecs.api.net.gen.AddFaultSetResponse;
import com.emc.ecs.api.net.gen.AddFdRequest;
import com.emc.ecs.api.net.gen.AddFdResponse;
import com.emc.ecs.api.net.gen.AddStoragePoolRequest;
import com.emc.ecs.api.net.gen.AddStoragePoolResponse;
import com.emc.ecs.api.net.gen.AddTgtIpRequest;
import com.emc.ecs.api.net.gen.AddTgtRequest;
import com.emc.ecs.api.net.gen.AddTgtResponse;
import com.emc.ecs.api.net.gen.ClearTgtDeviceErrorRequest;
import com.emc.ecs.api.net.gen.DevKey;
import com.emc.ecs.api.net.gen.DevTestParams;
import com.emc.ecs.api.net.gen.DevTestPatternType;
import com.emc.ecs.api.net.gen.DeviceFilterCriteria;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.FSKey;
import com.emc.ecs.api.net.gen.ModifySparePolicyRequest;
import com.emc.ecs.api.net.gen.ModifyTgtIpRoleRequest;
import com.emc.ecs.api.net.gen.ModifyTgtPortRequest;
import com.emc.ecs.api.net.gen.ModifyZeroPadPolicyRequest;
import com.emc.ecs.api.net.gen.QueryClusterMdmRequest;
import com.emc.ecs.api.net.gen.QueryClusterMdmResponse;
import com.emc.ecs.api.net.gen.QueryDeviceTestResultsRequest;
import com.emc.ecs.api.net.gen.RemFaultSetRequest;
import com.emc.ecs.api.net.gen.RemFdRequest;
import com.emc.ecs.api.net.gen.RemStoragePoolRequest;
import com.emc.ecs.api.net.gen.RemTgtDevRequest;
import com.emc.ecs.api.net.gen.RemTgtIpRequest;
import com.emc.ecs.api.net.gen.RemTgtRequest;
import com.emc.ecs.api.net.gen.RenameFaultSetRequest;
import com.emc.ecs.api.net.gen.RenameFdRequest;
import com.emc.ecs.api.net.gen.RenameStoragePoolRequest;
import com.emc.ecs.api.net.gen.RenameSystemRequest;
import com.emc.ecs.api.net.gen.RenameTgtDevRequest;
import com.emc.ecs.api.net.gen.RenameTgtRequest;
import com.emc.ecs.api.net.gen.ResetDeviceErrorCountersRequest;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.SetCapAlrtThresholdRequest;
import com.emc.ecs.api.net.gen.SetDataIntegrityScannerRequest;
import com.emc.ecs.api.net.gen.SetDrlPropertiesRequest;
import com.emc.ecs.api.net.gen.SetNetCopyLimitRequest;
import com.emc.ecs.api.net.gen.SetPasswordRequest;
import com.emc.ecs.api.net.gen.SetRebalanceEnabledRequest;
import com.emc.ecs.api.net.gen.SetRebalanceIoPriorityPolicyRequest;
import com.emc.ecs.api.net.gen.SetRebuildEnabledRequest;
import com.emc.ecs.api.net.gen.SetRebuildIoPriorityPolicyRequest;
import com.emc.ecs.api.net.gen.SetRmcacheWriteHandlingModeRequest;
import com.emc.ecs.api.net.gen.SetTgtDevCapacityRequest;
import com.emc.ecs.api.net.gen.SetTgtRmcacheEnabledRequest;
import com.emc.ecs.api.net.gen.SetTgtRmcacheSizeRequest;
import com.emc.ecs.api.net.gen.SetUseRmcacheRequest;
import com.emc.ecs.api.net.gen.ShutdownFdRequest;
import com.emc.ecs.api.net.gen.StartDeviceTestRequest;
import com.emc.ecs.api.net.gen.StartTgtNetTestRequest;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.api.net.gen.TgtKey;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.net.events.LogoutEvent;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The commands the program sends to the MDM. Each method builds the protocol request, with keys made
 * from the handles' ids, and returns the pending result; it never returns null: a request that can't be
 * sent completes at once with ERROR.
 */
@Singleton
public class CommandService extends AbstractIdleService {

	/**
	 * Used only by serve, when a send fails.
	 */
	private final static Logger log = LoggerFactory.getLogger(CommandService.class);

	/**
	 * The one connection that all commands and session calls go through.
	 */
	private final Connection connection;

	/**
	 * Guice injects the connection; with the class a singleton, all callers share this instance
	 * and so the same connection.
	 */
	@Inject
	public CommandService(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Nothing to prepare: the connection is opened later by connect, not when the service starts.
	 */
	@Override
	protected void startUp() {
	}

	@Override
	protected void shutDown() {
		// The logout future is dropped, so stopping the service does not wait for the logout to
		// finish.
		connection.logout();
	}

	// session

	/** @param port null for the default port */
	public Future<ConnectionEvent> connect(String host, Integer port, String user, char[] password) {
		// A null port is replaced before any unboxing happens, so passing null never throws here.
		return connection.connect(host, port == null ? Connection.DEFAULT_PORT : port, user, password);
	}

	public Future<LogoutEvent> logout() {
		return connection.logout();
	}

	public FutureCommandResult<Response> setPassword(char[] oldPassword, char[] newPassword) {
		// Both passwords become UTF-8 bytes before the request is built; a null array throws a
		// NullPointerException here, outside serve's catch.
		return serve(new SetPasswordRequest(utf8(oldPassword), utf8(newPassword)));
	}

	public FutureCommandResult<QueryClusterMdmResponse> queryCluster() throws IOException, IllegalAccessException,
			InstantiationException {
		return serve(new QueryClusterMdmRequest());
	}

	/**
	 * The response type T is chosen by the caller's assignment and is not checked against the
	 * request, so a wrong pairing fails only when the response is used.
	 */
	public <T extends Response> FutureCommandResult<T> serve(Request request) {
		try {
			// Only failures thrown by send itself are caught; if a key helper fails, for example
			// on a null handle, the exception reaches the caller before serve runs.
			return connection.send(request);
		} catch (Exception e) {
			log.error("Couldn't send " + request.getClass().getSimpleName(), e);
			// The failure is logged and reported through the returned result, so callers check the
			// result code instead of catching an exception.
			return FutureCommandResult.immediate(ResultCode.ERROR);
		}
	}

	public FutureCommandResult<Response> queryDeviceTestResults(Handle device) {
		// The filter names just the one device, by its id alone.
		return serve(new QueryDeviceTestResultsRequest(new DeviceFilterCriteria().setDevKey(devKey(device))));
	}

	// system

	public FutureCommandResult<Response> rename(Handle handle, String newName) {
		Class<?> type = handle.getType();
		Request request;
		// Types are matched by exact class, so only these six can be renamed; the system class is
		// written in full because System alone would mean java.lang.System.
		if (type == com.emc.ecs.api.model.gen.System.class) {
			// The system request carries only the new name and no key.
			request = new RenameSystemRequest(newName);
		} else if (type == ProtectionDomain.class) {
			request = new RenameFdRequest(fdKey(handle), newName);
		} else if (type == StoragePool.class) {
			request = new RenameStoragePoolRequest(spKey(handle), newName);
		} else if (type == Sds.class) {
			request = new RenameTgtRequest(tgtKey(handle), newName);
		} else if (type == Device.class) {
			request = new RenameTgtDevRequest(devKey(handle), newName);
		} else if (type == FaultSet.class) {
			request = new RenameFaultSetRequest(fsKey(handle), newName);
		} else {
			// This throws before serve is reached, so an unsupported handle comes back to the
			// caller as an exception rather than an ERROR result.
			throw new IllegalArgumentException("Can't rename " + handle);
		}
		return serve(request);
	}

	public FutureCommandResult<Response> setCapacityAlertThresholds(Integer highPercent, Integer criticalPercent) {
		// Both percentages go into the request as given, nulls included.
		return serve(new SetCapAlrtThresholdRequest().setCapHighThresholdPct(highPercent)
				.setCapCriticalThresholdPct(criticalPercent));
	}

	// protection domains and fault sets

	public FutureCommandResult<AddFdResponse> createProtectionDomain(String name) {
		// Only the name is set here; the reply is typed as AddFdResponse rather than the plain
		// Response.
		return serve(new AddFdRequest().setName(name));
	}

	public FutureCommandResult<Response> removeProtectionDomain(Handle pd) {
		return serve(new RemFdRequest(fdKey(pd)));
	}

	public FutureCommandResult<Response> activateProtectionDomain(Handle pd) {
		// The second constructor argument is always false from this method; no caller choice
		// reaches it.
		return serve(new ActivateFdRequest(fdKey(pd), false));
	}

	public FutureCommandResult<Response> shutdownProtectionDomain(Handle pd, boolean force) {
		return serve(new ShutdownFdRequest(fdKey(pd), force));
	}

	/** Limits in KB/s; null leaves a limit as it is. */
	public FutureCommandResult<Response> setNetCopyLimits(Handle pd, Integer rebuildKbps, Integer rebalanceKbps,
			Integer overallKbps) {
		// Each limit goes through its own setter, so the request carries all three fields, any of
		// them possibly null.
		return serve(new SetNetCopyLimitRequest(fdKey(pd)).setRebuildLimitInKbps(rebuildKbps)
				.setRebalanceLimitInKbps(rebalanceKbps).setOverallLimitInKbps(overallKbps));
	}

	public FutureCommandResult<AddFaultSetResponse> addFaultSet(Handle pd, String name) {
		// The fault set is keyed to its domain through pd's id, and its name is set afterwards on
		// the same request.
		return serve(new AddFaultSetRequest(fdKey(pd)).setFaultSetName(name));
	}

	public FutureCommandResult<Response> removeFaultSet(Handle faultSet) {
		return serve(new RemFaultSetRequest(fsKey(faultSet)));
	}

	// storage pools

	public FutureCommandResult<AddStoragePoolResponse> createStoragePool(Handle pd, String name,
			boolean ramCacheEnabled, CacheHandlingMode mode) {
		// The pool is keyed to its protection domain through pd's id; RAM cache use and write
		// handling mode are set on the same request.
		return serve(new AddStoragePoolRequest(fdKey(pd)).setName(name).setBUseRmcache(ramCacheEnabled)
				.setWriteHandlingMode(mode));
	}

	public FutureCommandResult<Response> removeStoragePool(Handle sp) {
		return serve(new RemStoragePoolRequest(spKey(sp)));
	}

	public FutureCommandResult<Response> modifySparePolicy(Handle sp, Integer percent) {
		return serve(new ModifySparePolicyRequest(spKey(sp), percent));
	}

	public FutureCommandResult<Response> modifySpZeroPaddingPolicy(Handle sp, Boolean enabled) {
		return serve(new ModifyZeroPadPolicyRequest(spKey(sp), enabled));
	}

	public FutureCommandResult<Response> setRamCacheUsedByStoragePool(Handle sp, Boolean used) {
		return serve(new SetUseRmcacheRequest(spKey(sp), used));
	}

	public FutureCommandResult<Response> setCacheWriteHandlingMode(Handle sp, CacheHandlingMode mode) {
		return serve(new SetRmcacheWriteHandlingModeRequest(spKey(sp), mode));
	}

	public FutureCommandResult<Response> setRebuildMode(Handle sp, Boolean enabled) {
		return serve(new SetRebuildEnabledRequest(spKey(sp), enabled));
	}

	public FutureCommandResult<Response> setRebalanceMode(Handle sp, Boolean enabled) {
		return serve(new SetRebalanceEnabledRequest(spKey(sp), enabled));
	}

	public FutureCommandResult<Response> setRebuildThrottlePolicy(Handle sp, IoPriorityPolicy policy,
			Integer concurrentIos, Integer bwLimitKbps, Integer quietPeriodMsec, Integer appIops, Integer appBwKbps) {
		// The six throttle values are bundled by policyParams, the same helper the rebalance
		// setter uses, so both build identical parameter blocks.
		return serve(new SetRebuildIoPriorityPolicyRequest(spKey(sp),
				policyParams(policy, concurrentIos, bwLimitKbps, quietPeriodMsec, appIops, appBwKbps)));
	}

	public FutureCommandResult<Response> setRebalanceThrottlePolicy(Handle sp, IoPriorityPolicy policy,
			Integer concurrentIos, Integer bwLimitKbps, Integer quietPeriodMsec, Integer appIops, Integer appBwKbps) {
		return serve(new SetRebalanceIoPriorityPolicyRequest(spKey(sp),
				policyParams(policy, concurrentIos, bwLimitKbps, quietPeriodMsec, appIops, appBwKbps)));
	}

	public FutureCommandResult<Response> setDataIntegrityEnabled(Handle sp, boolean enabled,
			DataIntegrityScannerMode mode, Integer bwLimitKbps) {
		// enabled goes into the constructor, while mode and the bandwidth limit are set afterwards
		// and may be null.
		return serve(new SetDataIntegrityScannerRequest(spKey(sp), enabled).setMode(mode)
				.setBwLimitInKbps(bwLimitKbps));
	}

	public FutureCommandResult<Response> resetDeviceErrorCounters(Handle sp, boolean resetFixedRead,
			boolean resetCompare) {
		// The pool key is set on the request and each counter has its own flag, so either counter
		// or both can be reset in one call.
		return serve(new ResetDeviceErrorCountersRequest().setSpKey(spKey(sp))
				.setResetFixedReadErrorCounter(resetFixedRead).setResetDataCompareErrorCounter(resetCompare));
	}

	// SDSs

	public FutureCommandResult<AddTgtResponse> addSds(AddTgtRequest request) {
		// The caller builds the whole request, so no keys are derived here.
		return serve(request);
	}

	public FutureCommandResult<Response> removeSds(Handle sds, boolean force) {
		// Unlike device removal, the force flag comes from the caller.
		return serve(new RemTgtRequest(tgtKey(sds)).setForce(force));
	}

	public FutureCommandResult<Response> abortRemoveSds(Handle sds) {
		return serve(new AbortRemTgtRequest(tgtKey(sds)));
	}

	public FutureCommandResult<Response> addSdsIp(Handle sds, String ip, SdsIpRole role) {
		// The address and its role travel together as one host-name entry under the SDS key.
		return serve(new AddTgtIpRequest(tgtKey(sds), new TgtHostName(ip, role)));
	}

	public FutureCommandResult<Response> modifySdsIpRole(Handle sds, String ip, SdsIpRole role) {
		return serve(new ModifyTgtIpRoleRequest(tgtKey(sds), ip, role));
	}

	public FutureCommandResult<Response> removeSdsIp(Handle sds, String ip) {
		return serve(new RemTgtIpRequest(tgtKey(sds), ip));
	}

	public FutureCommandResult<Response> modifySdsPort(Handle sds, Integer port) {
		return serve(new ModifyTgtPortRequest(tgtKey(sds), port));
	}

	public FutureCommandResult<Response> modifySdsRamSize(Handle sds, Integer sizeInMb) {
		return serve(new SetTgtRmcacheSizeRequest(tgtKey(sds), sizeInMb));
	}

	public FutureCommandResult<Response> enableRamCacheOnSds(Handle sds, Boolean enabled) {
		return serve(new SetTgtRmcacheEnabledRequest(tgtKey(sds), enabled));
	}

	public FutureCommandResult<Response> modifyDrlPropertiesOnSds(Handle sds, DrlMode mode) {
		// The mode goes into the constructor; the SDS key is set afterwards, with setAll false.
		return serve(new SetDrlPropertiesRequest(mode).setTgtKey(tgtKey(sds)).setSetAll(false));
	}

	public FutureCommandResult<Response> startNetworkTestOnSds(Handle sds, int parallelMessages, int sizeInGb,
			int lengthInSecs) {
		// The counts, size and duration go in as plain ints, with no range check here.
		return serve(new StartTgtNetTestRequest(tgtKey(sds)).setParallelMessages(parallelMessages)
				.setNetworkTestSizeInGb(sizeInGb).setTestLengthInSecs(lengthInSecs));
	}

	// devices

	public FutureCommandResult<Response> removeDevice(Handle device) {
		// Device removal is always sent without force.
		return serve(new RemTgtDevRequest(devKey(device)).setForce(false));
	}

	public FutureCommandResult<Response> abortRemoveDevice(Handle device) {
		return serve(new AbortRemTgtDevRequest(devKey(device)));
	}

	public FutureCommandResult<Response> activateDevice(Handle device, Handle sds) {
		// tgtKey is built twice, once for the request and once inside the device key, giving two
		// equal keys; for device 7 on SDS 3 the request carries TgtKey 3 and DevKey 7 with its own
		// TgtKey 3.
		return serve(new ActivateTgtDevRequest().setTgtKey(tgtKey(sds))
				.setTgtDevKey(devKey(device).setTgtKey(tgtKey(sds))).setActivateAll(false));
	}

	public FutureCommandResult<Response> clearDeviceError(Handle device, Handle sds) {
		// Built like activateDevice: the SDS key appears both on the request and inside the device
		// key.
		return serve(new ClearTgtDeviceErrorRequest().setTgtKey(tgtKey(sds))
				.setTgtDevKey(devKey(device).setTgtKey(tgtKey(sds))).setClearAllDevices(false));
	}

	public FutureCommandResult<Response> resizeDevice(Handle device, int capacityInMb) {
		// The device key holds only the device id; unlike activate and clear, no SDS key is
		// attached.
		return serve(new SetTgtDevCapacityRequest(devKey(device), capacityInMb));
	}

	/** A time limit of 0 means unlimited. */
	public FutureCommandResult<Response> startTestOnDevice(Handle device, DevTestPatternType pattern, int ioSizeInKb,
			int totalIoSizeInMb, int timeLimitInSecs) {
		// The pattern is fixed in the test-parameter constructor and the sizes and time limit are
		// set afterwards; the device is named through filter criteria, as in
		// queryDeviceTestResults.
		return serve(new StartDeviceTestRequest(new DeviceFilterCriteria().setDevKey(devKey(device)))
				.setDevTestParams(new DevTestParams(pattern).setIoSizeInKb(ioSizeInKb)
						.setTotalIoSizeInMb(totalIoSizeInMb).setTimeLimitInSecs(timeLimitInSecs)));
	}

	// helpers

	private static ByteString utf8(char[] chars) {
		// The chars go through a String and out as UTF-8 bytes, so a character such as é becomes
		// two bytes.
		return ByteString.copyFromUtf8(new String(chars));
	}

	private static IoPriorityPolicyParams policyParams(IoPriorityPolicy policy, Integer concurrentIos,
			Integer bwLimitKbps, Integer quietPeriodMsec, Integer appIops, Integer appBwKbps) {
		// Every parameter is set on one fresh block, and null arguments are passed on as they are.
		return new IoPriorityPolicyParams().setPolicy(policy).setNumOfConcurrentIosPerDevice(concurrentIos)
				.setBwLimitPerDeviceInKbps(bwLimitKbps).setQuietPeriodInMsec(quietPeriodMsec)
				.setAppIopsPerDeviceThreshold(appIops).setAppBwPerDeviceThresholdInKbps(appBwKbps);
	}

	/**
	 * Each key helper takes only the handle's id and never checks its type, so a storage pool
	 * handle given to fdKey yields a protection domain key with the pool's id.
	 */
	private static FDKey fdKey(Handle handle) {
		return new FDKey().setId(handle.getId());
	}

	private static SPKey spKey(Handle handle) {
		return new SPKey().setId(handle.getId());
	}

	private static FSKey fsKey(Handle handle) {
		return new FSKey().setId(handle.getId());
	}

	private static TgtKey tgtKey(Handle handle) {
		return new TgtKey().setId(handle.getId());
	}

	private static DevKey devKey(Handle handle) {
		return new DevKey().setId(handle.getId());
	}
}
