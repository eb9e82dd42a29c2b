/*
 * Installs an SDC driver VIB on a batch of ESX hosts in parallel and keeps a per-host progress
 * record that callers can poll. installVibOnEsxes builds one Runnable per host, recording each as
 * NotStarted first, then hands them to a fixed thread pool and returns without waiting. Each
 * Runnable finds the vCenter that knows the host, installs the driver over SSH through EsxSshUtil,
 * and writes Started, Finished or Failed into the shared statuses map, which getStatuses copies
 * out.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installVib;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxLoginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.VibInstallState;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.VibInstallStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.util.EsxSshUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VibInstaller {
	/**
	 * Keyed by host name, so two logins with the same name share one status record; a
	 * ConcurrentHashMap because pool threads write while getStatuses reads.
	 */
	private Map<String, VibInstallStatus> statuses = new ConcurrentHashMap<>();

	private EsxSshService esxSshService;
	private List<PluginVmwareService> pluginVmwareServices;

	private static final EcsLogger log = ECSLogFactory
			.getLogger(VibInstaller.class);

	public VibInstaller(EsxSshService esxSshService,
			List<PluginVmwareService> pluginVmwareServices) {
		this.esxSshService = esxSshService;
		this.pluginVmwareServices = pluginVmwareServices;
	}

	public synchronized void installVibOnEsxes(List<EsxLoginInfo> esxes55,
			List<EsxLoginInfo> esxes60, String vibFile55, String vibFile60,
			final int parallelismLimit, final boolean supportUnsignedVib) {
		int esxesNum = esxes55.size() + esxes60.size();
		ArrayList<Runnable> runnables = new ArrayList<>(esxesNum);

		for (EsxLoginInfo esx : esxes55)
			addInstallVibRunnable(esx, runnables, vibFile55, supportUnsignedVib);
		for (EsxLoginInfo esx : esxes60)
			addInstallVibRunnable(esx, runnables, vibFile60, supportUnsignedVib);

		// Pool size is the smaller of the limit and the host count, floored at 1: a limit of 4
		// with 10 hosts gives 4 threads, and with no hosts gives 1.
		final ExecutorService executor = Executors
				.newFixedThreadPool(Math
						.min(parallelismLimit, Math.max(1, esxesNum)));

		for (Runnable runnable : runnables)
			executor.submit(runnable);
		// shutdown lets the queued tasks run to completion but accepts no new ones, and it does
		// not block, so the threads end by themselves once every host is processed.
		executor.shutdown();
	}

	private void addInstallVibRunnable(final EsxLoginInfo esx,
			ArrayList<Runnable> runnables, final String vibFile,
			final boolean supportUnsignedVib) {
		statuses.put(esx.getName(), new VibInstallStatus(esx.getName(), null,
				VibInstallState.NotStarted.name(), null));

		runnables.add(new Runnable() {
			@Override
			public void run() {
				PluginVmwareService pluginVmwareServiceToUse = null;
				// The first service whose getHostData returns a non-null host is used; a service
				// that throws is skipped as if it lacked the host.
				for (PluginVmwareService service : pluginVmwareServices) {
					try {
						ESX host = service.getHostData(esx.getName(),
								false);
						if (host != null) {
							pluginVmwareServiceToUse = service;
							break;
						}
					} catch (PluginServiceException e) {
						continue;
					}
				}
				if (pluginVmwareServiceToUse == null) {
					log.error(String.format("Could not find on which vCenter resides host %s", esx.getName()));
					statuses.get(esx.getName()).setStatus(VibInstallState.Failed);
					statuses.get(esx.getName()).setMessage(
							ErrorCode.VMWARE_HOST_NOT_FOUND.name());
					return;
				}
				try {
					// Started replaces the NotStarted entry with a new record, and the later
					// Finished or Failed updates change that new record in place.
					statuses.put(
							esx.getName(),
							new VibInstallStatus(esx.getName(), null,
									VibInstallState.Started.name(), null));

					// Connects as root with the password and IPs from the login info, using the
					// vibFile chosen for this host's version group and the unsigned-VIB setting.
					EsxSshUtil.installSdcDriver(
							esxSshService,
							pluginVmwareServiceToUse,
							esx.getName(),
							esx.getIps(),
							"root", esx.getPassword(),
							vibFile,
							supportUnsignedVib);

					statuses.get(esx.getName()).setStatus(
							VibInstallState.Finished);
				} catch (PluginServiceException e) {
					log.error("failed to install sdc driver on "
							+ esx.getName(), e);
					statuses.get(esx.getName()).setStatus(
							VibInstallState.Failed);
					statuses.get(esx.getName()).setMessage(
							e.getErrorCode().name());
					statuses.get(esx.getName()).setErrorDetails(e.getMessage());
				}
			}
		});
	}

	public synchronized List<VibInstallStatus> getStatuses() {
		return new ArrayList<>(statuses.values());
	}
}
