/*
 * Gathers the data for the install wizard's host list. It reads the components of every connected
 * registered MDM system, looks up the VMware hosts and the VMs behind those components in
 * parallel, and turns each host into an EsxForView marked with its SVM, its roles and whether
 * another system uses it. getHostsForWizard runs these three steps in order, passing a map of
 * system ID to SioSystemComponents and two lists that the VMware step fills in place.
 * SioSystemComponents records each system's IPs so that SDC and MDM IPs already seen are not
 * looked up again, and its combined IP set later tells which hosts belong to the selected system.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WizardDataRetrivingService {

	private static final EcsLogger _logger = ECSLogFactory
			.getLogger(InstallWizardServiceImpl.class);

	/**
	 * An SVM annotation containing this marker has its roles read from words in it; an SVM without
	 * the marker is shown with every role.
	 */
	public static final String ANNOTATION_SVM = "ScaleIO VM:";
	public static final String CONFIG_CALL_HOME = "CONFIG_CALL_HOME";

	private final PluginVmwareService pluginVmwareService;
	private final MdmService mdmService;
	private	final PersistenceService persistenceService;

	public WizardDataRetrivingService(PluginVmwareService pluginVmwareService,
			MdmService mdmService, PersistenceService persistenceService) {
		this.pluginVmwareService = pluginVmwareService;
		this.mdmService = mdmService;
		this.persistenceService = persistenceService;
	}



	/**
	 * A null mdmId means no system is selected, so no host gets its used-by-other-system flag
	 * cleared. getHostsWithAdapters is passed on to the host lookup.
	 */
	public List<EsxForView> getHostsForWizard(String mdmId, boolean getHostsWithAdapters)
			throws PluginServiceException {
		Map<Long, SioSystemComponents> systemsMap = getSioComponentsFromAllMdms();
		
		List<ESX> hostsList = new ArrayList<ESX>();
		List<VM> vmsList = new ArrayList<VM>();
		// VMware errors are only logged in that step, so the lists may come back partly filled or
		// empty, and the view then lacks those hosts or SVMs.
		getVmwareDataForSioComponents(systemsMap, hostsList, vmsList, getHostsWithAdapters);

		List<EsxForView> retList = constructObjectsForView(systemsMap,
				hostsList, vmsList, mdmId);

		return retList;

	}

	private List<EsxForView> constructObjectsForView(
			Map<Long, SioSystemComponents> systemsMap, List<ESX> hostsList,
			List<VM> vmsList, String mdmId) {

		Long systemId = null;
		MdmCluster sioSystem = null;
		// Stays -1 when no system is selected; it is read only in the branch where sioSystem is
		// set.
		int networksNum = -1;
		if (mdmId != null) {
			// mdmId must parse as a long and name a system in systemsMap, otherwise
			// NumberFormatException or NullPointerException is thrown.
			systemId = Long.parseLong(mdmId);
			sioSystem = systemsMap.get(systemId).getSystem();
			networksNum = getNumberOfSystemDataNetworks(sioSystem);
		}
		// These sets are unions across all systems, used to set a role by IP when the annotation
		// word for that role is missing.
		Set<String> allSdsIpsInAllSystems = new HashSet<String>();
		Set<String> allSdcIpsInAllSystems = new HashSet<String>();
		Set<String> allMdmIpsInAllSystems = new HashSet<String>();
		for (SioSystemComponents sioSys : systemsMap.values()) {
			allSdcIpsInAllSystems.addAll(sioSys.allSdcIps);
			allSdsIpsInAllSystems.addAll(sioSys.allSdsIps);
			allMdmIpsInAllSystems.addAll(sioSys.primaryMdmIpsForGetVm);
			allMdmIpsInAllSystems.addAll(sioSys.secondaryMdmIpsForGetVm);
			allMdmIpsInAllSystems.addAll(sioSys.tbIpsForGetVm);
		}
		
		boolean allowOlder = persistenceService.isAllowSvmAndOlderVersions();
		List<EsxForView> retList = new LinkedList<EsxForView>();
		for (ESX esx : hostsList) {
			if (esx != null) {
				retList.add(new EsxForView(esx.getName(), esx.getIps(), esx
						.getDatacenterName(), esx.getClusterName(), false, esx
						.getConnectionState(), esx.getVersion(), false, false,
						false, false, false, null, null, esx
								.getTotalMemoryInMB(), false, esx
								.isSdcFirewallRuleExists(), esx.isInMaintenanceMode(), allowOlder));
			}
		}
		// Keyed by the VM's host name and matched to each view's host name; with two VMs on one
		// host, the later one in vmsList wins.
		Map<String, VM> esxToVmMap = getEsxToVmMap(hostsList, vmsList);
		for (EsxForView esxForView : retList) {
			VM vm = esxToVmMap.get(esxForView.getName());
			if (vm != null) {
				esxForView.setHasSvm(true);
				// Every host with an SVM starts as used by another system; the checks at the end
				// of this loop clear the flag for the selected system.
				esxForView.setUsedByOtherSystem(true);

				String vmAnnotation = vm.getAnnotation();
				esxForView.setVmId(vm.getId());
				// The first VM IP is taken as the management IP, so the VM must report at least
				// one IP.
				esxForView.setMgmtIp(vm.getIp().get(0));
				// With a selected system, index 1 is kept when networksNum is at least 1, and index
				// 2 only when it is 2.
				if (sioSystem == null) {
					esxForView
							.setDataIp1(vm.getIp().size() > 1 ? vm.getIp()
									.get(1) : null);
					esxForView
							.setDataIp2(vm.getIp().size() > 2 ? vm.getIp()
									.get(2) : null);

				} else {
					// if system is selected, test svm nics
					esxForView
							.setDataIp1((vm.getIp().size() > 1 && networksNum >= 1) ? vm
									.getIp().get(1) : null);
					esxForView
							.setDataIp2((vm.getIp().size() > 2 && networksNum == 2) ? vm
									.getIp().get(2) : null);
				}
				// For example, the annotation "ScaleIO VM: SDS SDC" sets isSDS and isSDC. It sets
				// isMdm only if an SVM IP is a known MDM or tiebreaker IP, and it leaves call home
				// unconfigured.
				if (vmAnnotation != null
						&& vmAnnotation
								.contains(WizardDataRetrivingService.ANNOTATION_SVM)) {
					esxForView
							.setIsSDS(vm.getAnnotation().contains("SDS")
									|| isIpContainedInSet(esxForView,
											allSdsIpsInAllSystems));
					esxForView
							.setIsSDC(vm.getAnnotation().contains("SDC")
									|| isIpContainedInSet(esxForView,
											allSdcIpsInAllSystems));
					esxForView
							.setIsMdm(vm.getAnnotation().contains("MDM")
									|| vm.getAnnotation().contains("TB")
									|| isIpContainedInSet(esxForView,
											allMdmIpsInAllSystems));
					esxForView
							.setIsCallHomeConfigured(vm
									.getAnnotation()
									.contains(
											WizardDataRetrivingService.CONFIG_CALL_HOME));


				} else {
					// An SVM without the marker is taken to hold every role and to have call home
					// configured.
					esxForView.setIsSDS(true);
					esxForView.setIsSDC(true);
					esxForView.setIsMdm(true);
					esxForView.setIsCallHomeConfigured(true);
				}
				esxForView.setSvmMemoryInMb(vm.getMemoryInMB());
			}

			// hosted by another system
			systemsLoop:
			for (SioSystemComponents sioSys : systemsMap.values()) {
				// Any host IP that is an SDC in any system marks the host as having an SDC and as
				// used elsewhere. The labelled break leaves both loops at the first hit.
				for (String esxIp : esxForView.getIps()) {
					if (sioSys.allSdcIps.contains(esxIp)) {

						esxForView.setHasSdcOnEsx(true);
						esxForView.setIsSDC(true);
						esxForView.setUsedByOtherSystem(true);
						break systemsLoop;
					}
				}
			}

			// hosts used in selected system don't check
			if (systemId == null || !esxForView.getUsedByOtherSystem()) {
				continue;
			}
			SioSystemComponents sys = systemsMap.get(systemId);
			for (String esxIp : esxForView.getIps()) {
				// A host IP in the selected system's combined IP set means the host belongs to
				// that system rather than another.
				if (sys != null && sys.ipsIntersection.contains(esxIp)) {
					esxForView.setUsedByOtherSystem(false);
					break;
				}
			}
			// The SVM IPs are checked the same way, so a host whose SVM serves the selected system
			// is also cleared.
			if (sys.ipsIntersection.contains(esxForView.getMgmtIp())
					|| sys.ipsIntersection.contains(esxForView.getDataIp1())
					|| sys.ipsIntersection.contains(esxForView.getDataIp2())) {

				esxForView.setUsedByOtherSystem(false);
			}
		}

		return retList;
	}

	/**
	 * True if any non-null SVM IP of the view (management, data 1 or data 2) is in the set.
	 */
	private boolean isIpContainedInSet(EsxForView esxForView,
			Set<String> ipsSet) {
		return (esxForView.getMgmtIp() != null && ipsSet.contains(esxForView
				.getMgmtIp()))
				|| (esxForView.getDataIp1() != null && ipsSet
						.contains(esxForView.getDataIp1()))
				|| (esxForView.getDataIp2() != null && ipsSet
						.contains(esxForView.getDataIp2()));
	}

	/**
	 * Counts data networks from the primary MDM actor IPs. No IPs gives 0, and one IP with no
	 * management IPs gives 1. One IP gives 0 if it is also a management IP and 1 if it is not. Two
	 * or more IPs give their count. For example, actors [a] with management [a] gives 0, and
	 * actors [a, b] gives 2.
	 */
	private int getNumberOfSystemDataNetworks(MdmCluster system) {
		_logger.info(String.format(
				"getNumberOfSystemDataNetworks for system with prinary actor IPs: %s, mgmt IPs: %s", system.getPrimaryMdmActorIps(),
				system.getMdmManagementIps()));
		int retVal = 0;
		if (system.getPrimaryMdmActorIps() == null || system.getPrimaryMdmActorIps().isEmpty() ) {
			return 0;
		}
		if (system.getPrimaryMdmActorIps().size() == 1) {
			if (system.getMdmManagementIps() == null || system.getMdmManagementIps().isEmpty() ) { 
				_logger.info("Found" + system.getPrimaryMdmActorIps().size() + " data networks");
				return  system.getPrimaryMdmActorIps().size();
			}
			if (system.getMdmManagementIps().contains(
					system.getPrimaryMdmActorIps().get(0))) {
				_logger.info("Found 0 data networks");
				retVal = 0;
			} else {
				_logger.info("Found 1 data network");
				retVal = 1;
			}
		} else
		{
			_logger.info("Found" + system.getPrimaryMdmActorIps().size() + " data networks");
			retVal = system.getPrimaryMdmActorIps().size();
		}

		return retVal;
	}

	private Map<String, VM> getEsxToVmMap(List<ESX> hostsList, List<VM> vmsList) {
		Map<String, VM> retMap = new HashMap<String, VM>();
		for (VM vm : vmsList) {
			retMap.put(vm.getHostName(), vm);
		}
		return retMap;
	}

	/**
	 * Only connected clusters with a non-zero ID are read. If any of the three MDM calls fails for
	 * a cluster, the error is logged, that cluster is left out and the rest go on.
	 */
	private Map<Long, SioSystemComponents> getSioComponentsFromAllMdms() { 
		Map<Long, SioSystemComponents> systemsMap = new HashMap<Long, SioSystemComponents>();
		List<MdmCluster> registeredClusters = mdmService.getAllRegisteredClusters(true);
		for (MdmCluster cluster : registeredClusters) {
			if (cluster.getId().longValue() == 0L || !cluster.isConnected()) {
				continue;
			}
			try{
			systemsMap
					.put(cluster.getId(),
							new SioSystemComponents(
									mdmService.getServersByMdmId(cluster.getId()),
									mdmService.getAllClients(cluster.getId()),
									mdmService.getMdmClusterById(cluster.getId())));
			}catch (PluginServiceException e) {
				_logger.error(String.format("Cannot retrieve info from mdm %s", cluster.getId() ));
			}
		}
		return systemsMap;
	}

	private void getVmwareDataForSioComponents(
			Map<Long, SioSystemComponents> systemsMap, List<ESX> hostsList,
			List<VM> vmsList, boolean getHostsWithAdapters) {
		ServerConfig serverConfig = persistenceService.getServerConfig();
		// one thread more than the limit: the host fetch waits on the host tasks it hands to this
		// same pool, and with a limit of 1 it would hold the only thread and wait forever
		ExecutorService executor = Executors.newFixedThreadPool(serverConfig
				.getParalellismLimit() + 1);
		HostsCallable hostsCallable = new HostsCallable(executor, getHostsWithAdapters);
		// The host fetch is submitted before any VM lookup, so it gets a pool thread while the
		// lookups queue behind it.
		Future<List<ESX>> hostsFuture = executor.submit(hostsCallable);
		List<Future<VM>> vmFutures = new ArrayList<Future<VM>>();
		for (SioSystemComponents components : systemsMap.values()) {
			// One lookup per SDS tries all of that server's IPs. There is one lookup per SDC IP
			// not already seen, and one each for the primary, secondary and tiebreaker MDM IP
			// lists.
			for (Server sds : components.sdss) {
				vmFutures.add(executor.submit(new VmInfoCallable(sds.getIps())));
			}

			for (String sdcIp : components.sdcIpsForGetVm) {
				vmFutures
						.add(executor.submit(new VmInfoCallable(Collections
								.singletonList(sdcIp))));
			}

			vmFutures.add(executor.submit(new VmInfoCallable(
					components.primaryMdmIpsForGetVm)));

			vmFutures.add(executor.submit(new VmInfoCallable(
					components.secondaryMdmIpsForGetVm)));

			vmFutures.add(executor.submit(new VmInfoCallable(
					components.tbIpsForGetVm)));

		}
		try {
			// Blocks until all hosts are fetched before reading any VM result.
			List<ESX> retrievedHosts = hostsFuture.get();
			for (ESX esx : retrievedHosts) {
				hostsList.add(esx);
			}

			// Results are read in submission order, and null results (no VM found) are skipped.
			// The first failed task ends the loop through the ExecutionException catch, so the VMs
			// after it are not added.
			for (Future<VM> vmFuture : vmFutures) {
				VM retrievedVm = vmFuture.get();
				if (retrievedVm != null) {
					vmsList.add(retrievedVm);
				}
			}
		} catch (InterruptedException e) {
			_logger.error("Received excption while retrieving vmware data", e);
		} catch (ExecutionException e) {
			_logger.error("Received excption while retrieving vmware data", e);
		} finally {
			// shutdown stops new submissions but lets queued tasks run; it does not wait for them
			// to finish.
			executor.shutdown();
		}

	}

	/**
	 * Holds one system's SDS, SDC and MDM IPs, grouped both for VM lookups and for role and
	 * membership checks.
	 */
	private class SioSystemComponents {
		private List<Server> sdss = new LinkedList<Server>();
		private Set<String> allSdcIps = new HashSet<String>();
		private Set<String> sdcIpsForGetVm = new HashSet<String>();

		private Set<String> allSdsIps = new HashSet<String>();

		private List<String> primaryMdmIpsForGetVm = new LinkedList<String>();
		private LinkedList<String> secondaryMdmIpsForGetVm = new LinkedList<String>();
		private LinkedList<String> tbIpsForGetVm = new LinkedList<String>();
		/**
		 * Every IP of this system: all SDS IPs plus each SDC and MDM IP added in the constructor.
		 */
		Set<String> ipsIntersection = new HashSet<String>();
		MdmCluster system;

		public MdmCluster getSystem() {
			return system;
		}

		public void setSystem(MdmCluster system) {
			this.system = system;
		}

		/**
		 * SDS IPs are added first, so an SDC or MDM IP that is already in the combined set gets no
		 * lookup of its own. For example, an SDC at IP a that is also an SDS lands in allSdcIps
		 * but not in sdcIpsForGetVm, and its VM is found through the SDS lookup.
		 */
		public SioSystemComponents(List<Server> sdss, List<ClientObj> sdcs,
				MdmCluster system) {
			this.sdss = sdss;
			this.system = system;
			for (Server server : sdss) {
				for (String ip : server.getIps()) {
					ipsIntersection.add(ip);
					allSdsIps.add(ip);
				}

			}
			for (ClientObj client : sdcs) {
				allSdcIps.add(client.getIp());
				if (!ipsIntersection.contains(client.getIp())) {
					sdcIpsForGetVm.add(client.getIp());
					ipsIntersection.add(client.getIp());
				}

			}
			// Null primary, secondary or tiebreaker IP lists are skipped; the same check guards
			// the two blocks below.
			if (system.getPrimaryMdmActorIps() != null ) {

			for (String ip : system.getPrimaryMdmActorIps()) {
				if (!ipsIntersection.contains(ip)) {
					primaryMdmIpsForGetVm.add(ip);
					ipsIntersection.add(ip);
				}
			}
			}

			if (system.getSecondaryMdmActorIps() != null ) {
			for (String ip : system.getSecondaryMdmActorIps()) {
				if (!ipsIntersection.contains(ip)) {
					secondaryMdmIpsForGetVm.add(ip);
					ipsIntersection.add(ip);
				}
			}
			}

			if (system.getTiebreakerMdmIps() != null ) {

			for (String ip : system.getTiebreakerMdmIps()) {
				if (!ipsIntersection.contains(ip)) {
					tbIpsForGetVm.add(ip);
					ipsIntersection.add(ip);
				}
			}
			}
		}

		public Set<String> getAllSdsIps() {
			return allSdsIps;
		}

		public void setAllSdsIps(Set<String> allSdsIps) {
			this.allSdsIps = allSdsIps;
		}

	}

	/**
	 * Runs getAllHosts with the shared executor, so the host fetch spreads its work over the same
	 * pool.
	 */
	private class HostsCallable implements Callable<List<ESX>> {
		ExecutorService executor;
		boolean withAdapters;

		public HostsCallable(ExecutorService executor, boolean withAdapters) {
			this.executor = executor;
			this.withAdapters = withAdapters;
		}

		@Override
		public List<ESX> call() throws Exception {
			return pluginVmwareService.getAllHosts(executor, withAdapters);
		}
	}

	/**
	 * Returns the first VM found among its IPs, tried in order, or null if none matches or the
	 * list is empty.
	 */
	private class VmInfoCallable implements Callable<VM> {
		private List<String> vmIps;

		public VmInfoCallable(List<String> vmIps) {
			this.vmIps = vmIps;
		}

		@Override
		public VM call() throws Exception {
			for (String ip : vmIps) {
				VM vm = pluginVmwareService.getVmByIpNoException(ip);
				if (vm != null) {
					return vm;
				}
			}
			return null;
		}

	}

}
