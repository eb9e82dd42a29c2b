/*
 * Backs the plugin's volume actions: listing the hosts a volume is or could be mapped to, and
 * creating, mapping, unmapping, removing and configuring volumes. Each call answers with a
 * CommandResult that carries an ErrorCode and event data. Host views come from matching the MDM's
 * SDC IPs against every vCenter in the user session, with one VMwareDataFetcher per SDC IP run on
 * a bounded thread pool. Create and map commands register a cluster-and-pool entry in the shared
 * runningCmds list, so a second command on that pool is refused and getVolumeCmdStatus can report
 * progress. Mapping runs iSCSI initiator mapping, then SDC mapping, then adapter rescans;
 * unmapping runs detach, unmap, model-update waits and cleanup.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.EsxHostsLazyFetcher;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.AttachDeviceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DetachDeviceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DeviceAlreadyAttachedException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.MountDatastoreException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.UnmountDatastoreException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESXAdapter;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.CreateDialogInfo;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.CreateVolResultToClient;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.EsxForVolumeMapping;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.RunningAddMapVolumeCmd;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.VolumeCmdStatus;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.VolumeForRmCache;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VolumeCmdServiceImpl implements VolumeCmdService {
    private static final EcsLogger log = ECSLogFactory.getLogger(VolumeCmdServiceImpl.class);
    private final MdmService _mdmService;
    private final UserSessionService _userSessionService;
    private final IVMwareService _vmwareService;
    private final MdmCmdService _mdmCmdService;
    private final PersistenceService _persistenceService;
    /**
     * Static, so one lock guards the runningCmds lists of every instance; every read or change of
     * runningCmds in this class happens inside a synchronized block on it.
     */
    private static final Object runningCmdsLock = new Object();
    /**
     * Holds one RunningAddMapVolumeCmd per cluster and storage pool while a create or map command
     * is in progress; addNewRunningCmd adds an entry, updateRunningTask advances it and
     * removeRunningTask drops it.
     */
    private List<RunningAddMapVolumeCmd> runningCmds = new ArrayList<RunningAddMapVolumeCmd>();

    /**
     * Keeps the five collaborators for the instance's lifetime; a null argument is only logged,
     * and the field is still assigned.
     */
    public VolumeCmdServiceImpl(MdmService mdmService, UserSessionService userSessionService,
                                IVMwareService vmwareService, MdmCmdService mdmCmdService,
                                PersistenceService persistenceService)
    {
        log.info("VolumeCmdServiceImpl()");
        if (mdmService == null || userSessionService == null || vmwareService == null || mdmCmdService == null                || persistenceService == null) {
            log.error("One of InstallWizardService c'tor arguments is null");
        }
        _mdmService = mdmService;
        _userSessionService = userSessionService;
        _vmwareService = vmwareService;
        _mdmCmdService = mdmCmdService;
        _persistenceService = persistenceService;
    }

    /**
     * Builds the list of hosts that already see the volume. Initiator IQNs, SDC IPs and the SDC
     * name map all come from the MDM, and getEsxForViewList resolves each SDC IP to a host. A
     * PluginServiceException sets its error code but still returns whatever retList holds, which
     * is empty if the failure came before the loop.
     */
    public CommandResult getServersMappedToVolume(String clusterId, String volumeId) {
        log.info("getServersMappedToVolume(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        List<EsxForVolumeMapping> retList = new ArrayList<EsxForVolumeMapping>();
        Long systemId = Long.parseLong(clusterId);
        Long volId = Long.parseLong(volumeId);
        // getClientsMap records a connection failure in result rather than throwing, so the error
        // code is checked here and the method stops before asking the MDM for anything.
        Map<String, VMwareClient> clientsMap = getClientsMap(result);
        if(result.getErrorCode() != ErrorCode.SUCCESS){
            log.error("failed to get clients map, result was " + result.getErrorCode());
            return result;
        }
        try {
            log.info("getting initiators from mdm for volume " + volId);
            List<String> initiators = _mdmService.getScsiInitiatorIqnsForVolume(systemId, volId);
            log.info("initiators=" + initiators);
            // The map is used only as a lookup set of initiator IQNs, exactly as the MDM returned
            // them.
            Map<String, String> initiatorsMap = new HashMap<String, String>(initiators.size());
            for (String initiator : initiators) {
                initiatorsMap.put(initiator, initiator);
            }
            log.info("getting sdc ips from mdm for volume " + volId);
            List<String> sdcIps = _mdmService.getSdcsIpForVolume(systemId, volId);
            log.info("sdcIps= " + sdcIps);
            Set<String> sdcIpsSet = new HashSet<String>(sdcIps.size());
            for (String sdc : sdcIps) {
                sdcIpsSet.add(sdc);
            }
            log.info("getting sdc ip->name map for volume " + volId);
            Map<String, String> sdcIpToName = _mdmService.getSdcNameForIpPerVolume(systemId, volId);
            log.info("sdcIpToName=" + sdcIpToName);
            ServerConfig serverConfig = _persistenceService.getServerConfig();
            // The fetcher lets a VMwareDataFetcher fall back to a host list keyed by IP when no VM
            // or name hint finds the host; it is built with the configured parallelism and
            // timeout.
            EsxHostsLazyFetcher fetcher = new EsxHostsLazyFetcher(clientsMap, _vmwareService,
                    serverConfig.getParalellismLimit(), serverConfig.getVmwareTimeoutInMinutes());
            // Passing null for the IQN and mapped-host sets makes each fetcher skip setting the
            // mappedToSdcOnEsx and mappedToIscsiInitiator flags, which this view does not need.
            List<EsxForVolumeMapping> esxForMappingList = getEsxForViewList(sdcIpsSet, sdcIpToName, volId,                     clientsMap, /*iqnsSet*/null, /* mappedEsxs*/null,                    /* allHosts */fetcher);
            log.info("esxForMappingList=" + esxForMappingList);
            // An entry with an IQN is kept when that IQN is one of the volume's initiators or when
            // the SDC runs on the host itself. Entries without an IQN are kept unconditionally,
            // including placeholder entries that only carry an SDC IP. Example: IQN "iqn.a" mapped
            // → kept; IQN "iqn.b" not mapped and installedOnEsx false → dropped.
            for (EsxForVolumeMapping esxOrSdc : esxForMappingList) {
                if (esxOrSdc.getIqn() != null) {
                    if (initiatorsMap.containsKey(esxOrSdc.getIqn())) {
                        retList.add(esxOrSdc);
                    } else {
                        if (esxOrSdc.getInstalledOnEsx()) {
                            retList.add(esxOrSdc);
                        }
                    }
                } else {
                    retList.add(esxOrSdc);
                }
            }
        } catch (PluginServiceException e) {
            log.error("Could not retrieve SDCs list for volume " + volumeId);
            result.setErrorCode(e.getErrorCode());
        }
        log.info("serversMappedToVolume=" + retList);
        result.setEventData(retList);
        return result;
    }

    /**
     * Connects to every named server in the user session and keys each VMwareClient by server
     * name. A connection failure does not stop the loop: it sets VMWARE_CANNOT_CONNECT_TO_VCENTER
     * and puts the server name in the event data, so with several failures the last one named
     * wins.
     */
    private Map<String, VMwareClient> getClientsMap(CommandResult result) {
        log.info("getClientsMap()");
        ServerInfo[] serversInfo = _userSessionService.getUserSession().serversInfo;
        Map<String, VMwareClient> clientsMap = new HashMap<String, VMwareClient>();
        for (ServerInfo serverInfo : serversInfo) {
            String url = serverInfo.serviceUrl;
            String cookie = serverInfo.sessionCookie;
            try {
                // Servers without a name are skipped, because the name is the map key that later
                // ties each host entry back to its vCenter.
                if(serverInfo.name != null){
                    VMwareClient client = _vmwareService.connect(url, cookie);
                    clientsMap.put(serverInfo.name, client);
                }
            } catch (Exception e) {
                log.error("Was unable to create VMware client for url " + url, e);
                result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
                result.setEventData(serverInfo.name);
            }
        }
        return clientsMap;
    }

    /**
     * Lists every host reachable through the session's vCenters that runs or can reach an SDC of
     * the system. When volumeId is non-empty, each entry is also flagged with whether the volume
     * is already mapped to it through SDC or iSCSI. Only entries resolved to a host name are
     * returned.
     */
    public CommandResult getESXsForVolumeMapping(String systemId, final String volumeId) {
        log.info("getESXsForVolumeMapping(:systemId = [" + systemId + "], volumeId = [" + volumeId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        List<EsxForVolumeMapping> retList = new ArrayList<EsxForVolumeMapping>();
        Map<String, VMwareClient> clientsMap = getClientsMap(result);
        if(result.getErrorCode() != ErrorCode.SUCCESS){
            log.error("failed to get clients map, result was " + result.getErrorCode());
            return result;
        }
        log.info("getting sdc ips for system " + systemId);
        // getSdcIps logs MDM failures and returns an empty set, so a failure here yields an empty
        // host list with SUCCESS rather than an error.
        Set<String> sdcIps = getSdcIps(Long.parseLong(systemId));
        log.info("sdcIps= " + sdcIps);
        Map<String, String> sdcIpToName;
        try {
            log.info("getting sdcIpToName for system " + systemId);
            sdcIpToName = _mdmService.getSdcNameForIp(Long.parseLong(systemId));
            log.info("sdcIpToName=" + sdcIpToName);
        } catch (PluginServiceException e) {
            log.error(String.format("Could not retrieve SDC IP to name map from ScaleIO system %s",                    systemId, e.getErrorCode()));
            result.setErrorCode(e.getErrorCode());
            result.setEventData(e.getData());
            return result;
        }
        // Left empty, not null, when no volume is given, so every fetcher still sets
        // mappedToIscsiInitiator, and to false in that case.
        Set<String> iqnsSet = new HashSet<String>();
        if (volumeId != null && volumeId.length() > 0) {
            try {
                log.info("getting mapped iqns for volume " + volumeId);
                List<String> mappedIqns = _mdmService.getScsiInitiatorIqnsForVolume(Long.parseLong(systemId),                        Long.parseLong(volumeId));
                log.info("mappedIqns=" + mappedIqns);
                iqnsSet = new HashSet<String>(mappedIqns.size());
                for (String iqn : mappedIqns) {
                    iqnsSet.add(iqn);
                }
            } catch (PluginServiceException e) {
                log.error(String.format("Could not detect mapped scsi initiators for volume %s. Error: %s", volumeId, e.getErrorCode()));
                result.setErrorCode(e.getErrorCode());
                result.setEventData(e.getData());
                return result;
            }
        }
        Set<String> mappedEsxsSet = new HashSet<String>();
        if(volumeId != null && volumeId.length() > 0){
            try {
                log.info("getting sdc ips for volume " + volumeId);
                List<String> mappedEsxs = _mdmService.getSdcsIpForVolume(Long.parseLong(systemId),                        Long.parseLong(volumeId));
                log.info("mappedEsxs=" + mappedEsxs);
                mappedEsxsSet = new HashSet<String>(mappedEsxs.size());
                for (String esxIp : mappedEsxs) {
                    mappedEsxsSet.add(esxIp);
                }
            } catch (PluginServiceException e) {
                log.error(String.format("Could not detect mapped ESXs for volume %s. Error: %s", volumeId, e.getErrorCode()));
                result.setErrorCode(e.getErrorCode());
                result.setEventData(e.getData());
                return result;
            }
        }
        ServerConfig serverrConfig = _persistenceService.getServerConfig();
        EsxHostsLazyFetcher fetcher = new EsxHostsLazyFetcher(clientsMap, _vmwareService,
                serverrConfig.getParalellismLimit(), serverrConfig.getVmwareTimeoutInMinutes());
        // A null or empty volumeId becomes a null volId, which makes each fetcher skip the
        // mappedToSdcOnEsx flag.
        List<EsxForVolumeMapping> allSdcs = getEsxForViewList(sdcIps, sdcIpToName,                volumeId != null && volumeId.length() > 0 ? Long.parseLong(volumeId) : null, clientsMap,                iqnsSet, mappedEsxsSet, fetcher);
        log.info("allSdcs=" + allSdcs);
        // Placeholder entries produced when no vCenter knows the SDC IP carry no host name and are
        // dropped here.
        for (EsxForVolumeMapping entry : allSdcs) {
            if(entry.getHostName() != null){
                retList.add(entry);
            }
        }
        log.info("retList=" + retList);
        result.setEventData(retList);
        return result;
    }

    /**
     * Runs one VMwareDataFetcher per SDC IP in parallel and collects the host entries they return.
     * The results come back in the iteration order of sdcIps because invokeAll keeps the order of
     * the callables. A fetcher that throws is logged and left out; an interrupt ends collection
     * with whatever was gathered.
     */
    private List<EsxForVolumeMapping> getEsxForViewList(Set<String> sdcIps, Map<String, String> sdcIpToName, Long volId,                                                        Map<String, VMwareClient> clientsMap, Set<String> iqnsSet, Set<String> mappedEsxsSet,                                                        EsxHostsLazyFetcher allHosts)
    {
        log.info("getEsxForViewList(" + ":sdcIps = [" + sdcIps + "], sdcIpToName = [" + sdcIpToName + "]," +                " volId = [" + volId + "], " + "clientsMap = " + "[" + clientsMap + "]," + " iqnsSet = [" + iqnsSet + "]," +                " mappedEsxsSet = [" + mappedEsxsSet + "]," + " allHosts = [" + allHosts + "]" + ")");
        // The pool is the configured limit capped by the number of IPs, but never below one
        // thread: with limit 10 and 3 IPs it gets 3 threads, and with no IPs it gets 1, since
        // newFixedThreadPool rejects zero.
        Integer threadsNum = Math.max(1, Math.min(_persistenceService.getServerConfig().getParalellismLimit(), sdcIps.size()));
        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);
        List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
        List<EsxForVolumeMapping> retList = new ArrayList<EsxForVolumeMapping>();
        for (String ip : sdcIps) {
            callables.add(new VMwareDataFetcher(ip, volId, clientsMap, iqnsSet, mappedEsxsSet, allHosts,                    sdcIpToName.get(ip)));
        }
        try {
            // invokeAll blocks until every fetcher has finished, so each get below returns
            // immediately.
            List<Future<CommandResult>> futureResults = executor.invokeAll(callables);
            for (Future<CommandResult> result : futureResults) {
                try {
                    CommandResult finishedResult = result.get();
                    if (finishedResult.getEventData() != null &&                            finishedResult.getEventData() instanceof EsxForVolumeMapping) {
                        retList.add((EsxForVolumeMapping) finishedResult.getEventData());
                    }
                } catch (ExecutionException e) {
                    log.error("failed to execute callable", e);
                }
            }
        } catch (InterruptedException e) {
            log.error("failed to vmware data fetchers", e);
        }
        // Shutting down releases the pool threads once all tasks are done; a new pool is created
        // on each call.
        executor.shutdown();
        return retList;
    }

    /**
     * Resolves one SDC IP to the host it belongs to across all vCenter clients and wraps the
     * result, with its mapping flags, in an EsxForVolumeMapping.
     */
    private class VMwareDataFetcher implements Callable<CommandResult> {
        private String sdcIp;
        /**
         * Holds the value sdcIpToName gives for this IP, the SDC's name, which is used as a hint
         * for finding the host when no VM has the IP.
         */
        private String sdcMgmtIp;
        private Long volId;
        private Map<String, VMwareClient> clientsMap;
        private Set<String> iqnsSet;
        /**
         * Shared by all fetchers of one listing; its data keyed by IP is the last fallback when
         * neither a VM nor the name hint leads to a host.
         */
        private EsxHostsLazyFetcher allHosts;
        private Set<String> mappedEsxsSet;

        private VMwareDataFetcher(String sdcIp, Long volId, Map<String, VMwareClient> clientsMap,                                  Set<String> iqnsSet, Set<String> mappedEsxsSet, EsxHostsLazyFetcher allHosts, String sdcMgmtIp)
        {
            this.sdcIp = sdcIp;
            this.volId = volId;
            this.clientsMap = clientsMap;
            this.iqnsSet = iqnsSet;
            this.allHosts = allHosts;
            this.sdcMgmtIp = sdcMgmtIp;
            this.mappedEsxsSet = mappedEsxsSet;
        }

        /**
         * Never returns a null event data: getEsxHostingSvm returns a placeholder entry when no
         * host is found.
         */
        public CommandResult call() throws Exception {
            CommandResult result = new CommandResult(ErrorCode.SUCCESS);
            EsxForVolumeMapping esx = getEsxHostingSvm();
            result.setEventData(esx);
            return result;
        }

        /**
         * Walks the vCenter clients and returns the first host found for the SDC IP. If a VM owns
         * the IP and its annotation holds the marker checked below, the host is the one running
         * that VM and installedOnEsx stays false. Otherwise the SDC name hint and then the fetched
         * host list are tried, and a host found that way counts as installedOnEsx.
         */
        private EsxForVolumeMapping getEsxHostingSvm() {
            log.info("getEsxHostingSvm()" + "-> " + "sdcIp = [" + sdcIp + "], " + "volId = [" + volId + "], " +                    "clientsMap = [" + clientsMap + "]," + " iqnsSet = [" + iqnsSet + "]," + " mappedEsxsSet = [" +                    mappedEsxsSet + "]," + " allHosts = [" + allHosts + "]," + " sdcMgmtIp = [" + sdcMgmtIp + "]" + ")");
            // Returned when no vCenter yields a host or a remote call fails; only the SDC IP is
            // set, so callers can tell it apart by its null host name and IQN.
            EsxForVolumeMapping dummyEsx = new EsxForVolumeMapping();
            dummyEsx.setSdcIp(sdcIp);
            // The first vCenter that produces a host ends the search; vCenters with no match move
            // on to the next through the continue below.
            for (Map.Entry<String, VMwareClient> entry : clientsMap.entrySet()) {
                VMwareClient client = entry.getValue();
                String vCenterName = entry.getKey();
                try {
                    boolean sdcInstalledOnEsx = false;
                    ESX esx = null;
                    log.info("getting vm for " + sdcIp);
                    VM vm = _vmwareService.getVirtualMachineInfo(client, sdcIp);
                    // Fields requested for the host lookups; the EsxForVolumeMapping below needs
                    // the disks, datacenter and cluster, the hint branch checks the IPs and
                    // firewall rule, and other fields are requested as well.
                    VMwareService.EsxField[] hostFields = {VMwareService.EsxField.DiskNumber, VMwareService.EsxField.Adapters, VMwareService.EsxField.Firewall, VMwareService.EsxField.Datacenter, VMwareService.EsxField.Cluster, VMwareService.EsxField.IpAddresses};                    if (vm != null) {
                        log.info("found vm for " + sdcIp);
                        // Only a VM whose annotation contains this marker is treated as an SDC VM;
                        // any other VM with the IP leaves esx null, so this vCenter is skipped.
                        if (vm.getAnnotation().contains("ScaleIO VM:")) {
                            try {
                                esx = _vmwareService.getEsxCustomFieldsByHostname(client, vm.getHostName(), hostFields);                            } catch (VMwareService.UnacceptableFieldsException e) {
                                log.error("", e);
                            }
                            log.info("found esx for " + vm.getHostName());
                        } else {
                            log.info("annotation for vm " + sdcIp +                                    " doesn't contain Scaleio. not getting esx host.");
                        }
                    } else {
                        log.info("didn't find a vm for " + sdcIp);
                        // With no VM for the IP, the SDC's name is tried as a host identifier, but
                        // only when a non-empty name is known for this IP.
                        if (sdcMgmtIp != null && sdcMgmtIp.length() > 0) {
                            // Strips the "ESX-" text from the SDC name to get the value looked up
                            // as a host IP; for example "ESX-host7" becomes "host7".
                            String esxNameByHint = sdcMgmtIp.replace("ESX-", "");                            log.info("getting esx for " + esxNameByHint + " (using sdc name as hint)");
                            try {
                                esx = _vmwareService.getEsxCustomFieldsByIp(client, esxNameByHint, hostFields);                            } catch (VMwareService.UnacceptableFieldsException e) {
                                log.error("", e);
                            }
                            // A host found by the hint is accepted only if the SDC IP is one of
                            // its own IPs, so a name that points at a different host is ignored.
                            if (esx != null && !esx.getIps().contains(sdcIp)) {
                                esx = null;
                            }
                            if (esx == null) {
                                log.error("failed to get esx");
                            } else if (esx.isSdcFirewallRuleExists()) {
                                sdcInstalledOnEsx = true;
                                log.info("esx " + esxNameByHint + " has sdc installed");
                            } else {
                                log.warn(String.format("Found an ESX using the name of the SDC (%s) but it has no adapter.", sdcMgmtIp));
                                esx = null;
                            }
                        }
                        // Last fallback: hosts fetched by EsxHostsLazyFetcher are looked up
                        // directly by the SDC IP.
                        if(esx == null && allHosts.getFetchedData().containsKey(sdcIp)){
                            log.info("getting esx from all hosts...");
                            esx = allHosts.getFetchedData().get(sdcIp);
                            log.info("found esx");
                        }
                        // In this no-VM branch, any host found by the hint or the fallback means
                        // the SDC runs on the host itself.
                        if (esx != null) {
                            sdcInstalledOnEsx = true;
                        }
                    }
                    if (esx == null) {
                        continue;
                    }
                    // The IQN is stored in lowercase so it can be compared with other lowercased
                    // IQNs such as those from getHostsToMap.
                    EsxForVolumeMapping esxForVolumeMapping = new EsxForVolumeMapping(vCenterName,                            esx.getDatacenterName(),                            esx.getClusterName(),                            esx.getName(),                            esx.getIqn() != null ? esx.getIqn().toLowerCase() : null,                            esx.getDisks().size(),                            esx.getConnectionState());
                    esxForVolumeMapping.setSdcIp(sdcIp);
                    esxForVolumeMapping.setSvmId(vm != null ? vm.getId() : null);
                    esxForVolumeMapping.setInstalledOnEsx(sdcInstalledOnEsx);
                    // The SDC-mapped flag is set only when a volume is given, the SDC is on the
                    // host itself and a mapped-host set was supplied; otherwise the entry keeps
                    // its default.
                    if (volId != null && sdcInstalledOnEsx && mappedEsxsSet != null) {
                        esxForVolumeMapping.setMappedToSdcOnEsx(mappedEsxsSet.contains(sdcIp));
                        log.info("esxForVolumeMapping.mappedToSdcOnEsx=" + mappedEsxsSet.contains(sdcIp));
                    }
                    // Set whenever an IQN set is supplied, including an empty one; membership is
                    // checked with the IQN exactly as the host reports it.
                    if (iqnsSet != null) {
                        esxForVolumeMapping.setMappedToIscsiInitiator(iqnsSet.contains(esx.getIqn()));
                        log.info("esxForVolumeMapping.mappedToIscsiInitiator=" + iqnsSet.contains(esx.getIqn()));
                    }
                    log.info("esxForVolumeMapping=" + esxForVolumeMapping);
                    return esxForVolumeMapping;
                } catch (RemoteException e) {
                    log.error("Could not retrieve VM with ip " + sdcIp, e);
                    return dummyEsx;
                }
            }
            return dummyEsx;
        }
    }

    /**
     * True when any of the host's adapters uses the driver named "scini", compared without regard
     * to case; false for a host with no adapters.
     */
    public static boolean hasInstalledSdc(ESX esx) {
        log.info("hasInstalledSdc(" + ":esx.adapters = [" + esx.getAdapters() + "]" + ")");
        for (ESXAdapter adapter : esx.getAdapters()) {
            if (adapter.getDriver().equalsIgnoreCase("scini")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the IP of every client the MDM knows for the system; duplicates collapse in the
     * set, and an MDM failure is logged and yields an empty set.
     */
    private Set<String> getSdcIps(Long systemId){
        log.info("getSdcIps(" + ":systemId = [" + systemId + "]" + ")");
        Set<String> retList = new HashSet<String>();
        try {
            List<ClientObj> clients = _mdmService.getAllClients(systemId);
            for(ClientObj client : clients){
                retList.add(client.getIp());
            }
        } catch (PluginServiceException e) {
            log.error("failed to get all clients for system " + systemId, e);
        }
        log.info("sdc Ips=" + retList);
        return retList;
    }

    /**
     * Creates numOfVolumes volumes in the pool and maps each created one to the hosts marked for
     * mapping. Per-volume and per-host failures are gathered in a CreateVolResult and sent back as
     * lists of strings. The ErrorCode becomes ERROR when those lists report errors and no more
     * specific code was set. The pool's running-command entry is registered before any work and
     * removed at the end.
     */
    public CommandResult createAndMapVolume(String clusterIdString,                                            String spIdString,                                            String volumeName,                                            int numOfVolumes,                                            int volumeSizeInGb,                                            Boolean isThickProvisioning,                                            Boolean isObfuscated,                                            Boolean useRmCache,                                            List<EsxForVolumeMapping> fullEsxList,                                            Integer lunNumber)
    {
        log.info("createAndMapVolume(" + ":clusterIdString = [" + clusterIdString + "]," +                " spIdString = [" + spIdString + "], volumeName = [" + volumeName + "], " +                "numOfVolumes = [" + numOfVolumes + "], volumeSizeInGb = [" + volumeSizeInGb + "], " +                "isThickProvisioning = [" + isThickProvisioning + "], isObfuscated = [" + isObfuscated + "]," +                " useRmCache = [" + useRmCache + "], " + "fullEsxList = [" + fullEsxList + "], lunNumber = [" + lunNumber + "]" + ")");
        // A LUN number of -1 from the client means none, and becomes null for the iSCSI mapping
        // calls.
        if(lunNumber.equals(-1)){
            lunNumber = null;
        }
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        // The CreateVolResult collects results while the command runs and is replaced by its list
        // form before returning.
        result.setEventData(new CreateVolResult());
        Long clusterId = Long.parseLong(clusterIdString);
        Long spId = Long.parseLong(spIdString);
        // Falls back to 1.31 when the version lookup fails, so the rm-cache option is still passed
        // in that case.
        double systemVersion = 1.31;
        try {
            systemVersion = _mdmService.systemMajorAndMinorVersion(clusterId);
        } catch (PluginServiceException e) {
            log.error("Create volume - failed to get system version, assuming v1.31 compatibility", e);
        }
        // Only hosts the user marked for mapping take part; their IQNs are lowercased in place.
        List<EsxForVolumeMapping> esxsToMap = getHostsToMap(fullEsxList);
        log.info("esxsToMap=" + esxsToMap);
        log.info("trying to add a new vol command...");
        // Total tasks for progress: one per volume and host mapping, one per volume creation, plus
        // one per host. Example: 2 volumes and 3 hosts give 3*2 + 2 + 3 = 11. Registration fails
        // when the pool already has a running create or map command.
        if (!addNewRunningCmd(clusterId, spId, esxsToMap.size() * numOfVolumes /*mapping*/ + numOfVolumes /*create*/ + esxsToMap.size() /*models updates*/)) {
            log.error("received ADD_MAP_VOLUME_CMD_ALREADY_RUNNING_FOR_THIS_SP");
            result.setErrorCode(ErrorCode.ADD_MAP_VOLUME_CMD_ALREADY_RUNNING_FOR_THIS_SP);
            return result;
        }
        Map<Long, String> newVolumeIds = new HashMap<Long, String>();
        for(int volNum = 1; volNum <= numOfVolumes; volNum++){
            // A single volume keeps the given name; several get numbered suffixes, so "data" with
            // 3 volumes yields "data-1", "data-2" and "data-3".
            String calcVolumeName = volumeName + (numOfVolumes > 1 ? "-" + volNum : "");
            try{
                log.info(String.format("Start creating a new volume %s, volume size in GB: %d", calcVolumeName, volumeSizeInGb));
                // The size is multiplied by 1024 before the call, so 8 GB is passed as 8192. The
                // rm-cache flag is sent only to systems at version 1.31 or later and is null
                // otherwise.
                Long newVolumeId = _mdmCmdService.createVolume(clusterId, spId, calcVolumeName,                        volumeSizeInGb * 1024, isThickProvisioning, isObfuscated, systemVersion >= 1.31 ? useRmCache : null);
                log.info(String.format("Successfully created a new volume %s (ID: %s), volume size in GB: %d", calcVolumeName, Long.toHexString(newVolumeId), volumeSizeInGb));
                newVolumeIds.put(newVolumeId, calcVolumeName);
                updateRunningTask(clusterId, spId);
            }catch(PluginServiceException e){
                log.error(String.format("Could not create volume %s", calcVolumeName), e);
                ((CreateVolResult) result.getEventData()).createVolResult.put(calcVolumeName, e.getErrorCode().toString());
                // A failed creation advances progress by one plus the host count, covering its own
                // create step and the mappings that will never run for it, since the volume never
                // enters newVolumeIds.
                updateRunningTask(clusterId, spId, esxsToMap.size() + 1);
            }catch (Exception e){
                log.error(String.format("Could not create volume %s", calcVolumeName), e);
                ((CreateVolResult) result.getEventData()).createVolResult.put(calcVolumeName, ErrorCode.ERROR.name());
                updateRunningTask(clusterId, spId, esxsToMap.size() + 1);
            }
        }
        // Mapping runs only when there are marked hosts and at least one volume was created; true
        // marks these as new volumes, so the attach-and-mount step is skipped.
        if(esxsToMap.size() > 0 && newVolumeIds.size() > 0){
            mapVolumeToEsxs(esxsToMap, result, ((CreateVolResult)result.getEventData()).mappingResult,                    clusterId, spId, newVolumeIds, lunNumber, true);
        }
        log.info("create volumes result=" + result.getEventData());
        // From here on the event data is a CreateVolResultToClient holding "key;value" strings
        // rather than the maps.
        result.setEventData(((CreateVolResult)result.getEventData()).ConvertResultsToLists());
        if(((CreateVolResultToClient) result.getEventData()).hasErrors() && result.getErrorCode() == ErrorCode.SUCCESS){
            result.setErrorCode(ErrorCode.ERROR);
        }
        // Frees the pool for the next create or map command; this runs on every path after
        // registration succeeds.
        removeRunningTask(clusterId, spId);
        return result;
    }

    /**
     * Removes the running entry matching both ids; with no match, remove gets null and the list is
     * left unchanged.
     */
    private void removeRunningTask(Long clusterId, Long spId){
        synchronized (runningCmdsLock){
            RunningAddMapVolumeCmd cmdToRemove = null;
            for(RunningAddMapVolumeCmd cmd : runningCmds){
                if(cmd.getClusterId().equals(clusterId) && cmd.getSpId().equals(spId)){
                    cmdToRemove = cmd;
                }
            }
            runningCmds.remove(cmdToRemove);
        }
    }

    private void updateRunningTask(Long clusterId, Long spId){
        updateRunningTask(clusterId, spId, 1);
    }

    /**
     * Adds numToIncrease to the completed-task count of the first entry matching the cluster and
     * pool; without a matching entry nothing changes.
     */
    private void updateRunningTask(Long clusterId, Long spId, int numToIncrease){
        synchronized (runningCmdsLock){
            for(RunningAddMapVolumeCmd cmd : runningCmds){
                if(cmd.getClusterId().equals(clusterId) && cmd.getSpId().equals(spId)){
                    cmd.setCompletedTasks(cmd.getCompletedTasks() + numToIncrease);
                    break;
                }
            }
        }
    }

    /**
     * Maps a volume to the SDC side of one host and returns whether at least one mapping exists.
     * For a host running its own SDC, the host's vNIC IP known to the MDM is mapped. Otherwise the
     * host's iSCSI targets that are SDCs are mapped, counting ones already mapped. A host already
     * in failedMappings is skipped with false. On no mapping, the host is recorded with an error
     * and result is set to CANNOT_MAP_VOLUME_TO_ALL_ESXS.
     */
    private boolean mapVolumeToSdcs(EsxForVolumeMapping esxToMap, Set<String> sdcs, Long mdmId,                                    Long volumeId, VMwareClient client, CommandResult result,                                    Map<String, String> failedMappings)
    {
        log.info("mapVolumeToSdcs(" + ":esxToMap = [" + esxToMap + "], sdcs = " + "[" + sdcs + "]," +                " mdmId = [" + mdmId + "], volumeId = [" + volumeId + "],"                + " client = [" + client + "], result = [" + result + "]," + " failedMappings = [" + failedMappings + "]" + ")");
        boolean retVal = true;
        int numOfMappings = 0;
        ServerConfig serverConfig = _persistenceService.getServerConfig();
        // A fresh helper is built per call with the client of the host's vCenter and the
        // configured parallelism and timeout.
        PluginVmwareService pluginvmwareService = new PluginVmwareService(_vmwareService, client,                serverConfig.getParalellismLimit(), serverConfig.getVmwareTimeoutInMinutes());
        if (failedMappings.containsKey(esxToMap.getHostName())) {
            log.warn("esx " + esxToMap.getHostName() + " has failed mapping. skipping...");
            return false;
        }
        ErrorCode errorCode;
        // Starts from a branch-specific error code, which is what gets recorded for the host when
        // no mapping succeeds.
        if (esxToMap.getInstalledOnEsx()) {
            errorCode = ErrorCode.CANNOT_MAP_VOLUME_TO_ESX;
            String esxIpToMap;
            try {
                log.info("getting host nics for " + esxToMap.getHostName());
                List<VirtualNic> hostNics = pluginvmwareService.getHostVirtualNics(esxToMap.getHostName());
                List<String> esxIps = new ArrayList<String>(hostNics.size());
                for (VirtualNic hostNic : hostNics) {
                    esxIps.add(hostNic.getIp());
                }
                // Keeps only vNIC IPs the MDM knows as SDC IPs. Example: NICs with IPs A, B and C,
                // where the MDM knows B and C, leave [B, C]; B is mapped and a warning notes the
                // extra IP.
                esxIps.retainAll(sdcs);
                log.info("esxIps=" + esxIps);
                if (esxIps.size() == 0) {
                    log.error(String.format("ESX %s does not contain IP recognized by MDM", esxToMap.getHostName()));
                    failedMappings.put(esxToMap.getHostName(), ErrorCode.CANNOT_MAP_VOLUME_TO_ESX.toString());
                    result.setErrorCode(ErrorCode.CANNOT_MAP_VOLUME_TO_ALL_ESXS);
                    return false;
                }
                if(esxIps.size() > 1){
                    log.warn(String.format("Found %d IPs for ESX %s recognized by MDM", esxIps.size(), esxToMap.getHostName()));
                }
                // Only the first matching IP is mapped; the order follows the NIC list returned
                // for the host.
                esxIpToMap = esxIps.get(0);
            } catch (PluginServiceException e1) {
                log.error("couldn't map volume to esx", e1);
                failedMappings.put(esxToMap.getHostName(), ErrorCode.CANNOT_MAP_VOLUME_TO_ESX.toString());
                result.setErrorCode(ErrorCode.CANNOT_MAP_VOLUME_TO_ALL_ESXS);
                return false;
            }
            try {
                log.info("mapping volume " + volumeId + " to esx " + esxIpToMap);
                _mdmCmdService.mapVolumeToSdc(mdmId, volumeId, new HashSet<String>(Arrays.asList(esxIpToMap)));
                log.info("successfully mapped volume " + volumeId + " to esx " + esxIpToMap);
                numOfMappings++;
            } catch (PluginServiceException e) {
                log.error(String.format("Failed to map volume %s to sdc %s.", Long.toHexString(volumeId), esxIpToMap), e);
                // A mapping failure replaces the default error code with the MDM's own code, which
                // is then recorded for the host.
                errorCode = e.getErrorCode();
            }
        } else {
            // Without an SDC on the host, the volume must reach the host through the SDCs that
            // serve as its iSCSI targets.
            errorCode = ErrorCode.CANNOT_MAP_VOLUME_TO_AT_LEAST_ONE_SDC_IN_CLUSTER;
            try {
                log.info("getting host iSCSI targets for " + esxToMap.getHostName());
                Set<String> targets = pluginvmwareService.getHostIscsiTargets(esxToMap.getHostName());
                log.info("targets=" + targets);
                Set<String> sdcsAlreadyMapped = new HashSet<String>();
                log.info("getting sdc ips for volume " + Long.toHexString(volumeId));
                // SDCs that already have the volume count as mappings without another map call, so
                // re-running a mapping does not fail on them.
                for (String sdc : _mdmService.getSdcsIpForVolume(mdmId, volumeId)) {
                    sdcsAlreadyMapped.add(sdc);
                }
                for (String target : targets) {
                    if (sdcsAlreadyMapped.contains(target)) {
                        numOfMappings++;
                        continue;
                    }
                    // Targets the MDM does not know as SDCs are ignored; a failed map for one
                    // target is logged, and the remaining targets are still tried.
                    if (sdcs.contains(target)) {
                        try {
                            log.info("mapping volume " + Long.toHexString(volumeId) + " to sdc " + target);
                            _mdmCmdService.mapVolumeToSdc(mdmId, volumeId, new HashSet<String>(Arrays.asList(target)));
                            log.info("successfully mapped volume " + Long.toHexString(volumeId) + " to sdc " + target);
                            numOfMappings++;
                        } catch (PluginServiceException e) {
                            log.error(String.format("Failed mapping volume %s to SDC %s", Long.toHexString(volumeId), target), e);
                        }
                    }
                }
            } catch (PluginServiceException e) {
                log.error(String.format("Error finding to which SDC we need to map the volume %s for ESX %s", Long.toHexString(volumeId), esxToMap.getHostName()), e);
            }
        }
        // Zero mappings means the host cannot see the volume through any SDC; an error recorded
        // earlier for the host is not overwritten.
        if (numOfMappings == 0) {
            log.error("failed to map volume to all esxes");
            retVal = false;
            if (!failedMappings.containsKey(esxToMap.getHostName())) {
                failedMappings.put(esxToMap.getHostName(), errorCode.toString());
                result.setErrorCode(ErrorCode.CANNOT_MAP_VOLUME_TO_ALL_ESXS);
                log.error(String.format("Could not map any SDC on a cluster of %s for volume %s", esxToMap.getHostName(), Long.toHexString(volumeId)));
            }
        }
        return retVal;
    }

    /**
     * Maps the volume to the host's IQN with the optional LUN number and returns whether the host
     * now has the mapping. A host already in failedMappings is skipped with false.
     */
    private boolean mapVolumeToIscsiInitiator(EsxForVolumeMapping esxToMap, Long clusterId, Long volumeId,                                              CommandResult result, Map<String, String> failedMappings,                                              Integer lunNumber)
    {
        log.info("mapVolumeToIscsiInitiator(" + ":esxToMap = [" + esxToMap + "]," + " clusterId = [" +                clusterId + "], volumeId = [" + volumeId + "]," + " result = [" + result + "], " + "failedMappings = [" +                failedMappings + "], lunNumber = [" + lunNumber + "]" + ")");
        boolean retVal = true;
        if (failedMappings.containsKey(esxToMap.getHostName())) {
            return false;
        }
        try {
            log.info(String.format("Start mapping volume %s to SCSI initiator %s (ESX: %s)",                    Long.toHexString(volumeId), esxToMap.getIqn(), esxToMap.getHostName()));
            _mdmCmdService.mapVolumeToScsiInitiator(clusterId, volumeId, esxToMap.getIqn(), lunNumber);
            log.info(String.format("Successfully mapped volume %s to SCSI initiator %s (ESX: %s)",                    Long.toHexString(volumeId), esxToMap.getIqn(), esxToMap.getHostName()));
        } catch (PluginServiceException e) {
            // SCSI_INITIATOR_IS_MAPPED means the mapping already exists, so it counts as success;
            // any other code records the first error for the host and marks the command as not
            // mapped to all hosts.
            if(e.getErrorCode() != ErrorCode.SCSI_INITIATOR_IS_MAPPED){
                if (!failedMappings.containsKey(esxToMap.getHostName())) {
                    failedMappings.put(esxToMap.getHostName(), e.getErrorCode().toString());
                }
                result.setErrorCode(ErrorCode.CANNOT_MAP_VOLUME_TO_ALL_ESXS);
                log.error(String.format("Failed mapping volume %s to SCSI initiator %s (ESX: %s)",                        Long.toHexString(volumeId), esxToMap.getIqn(), esxToMap.getHostName()));
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Connects only to the vCenters named by the given hosts and returns their clients keyed by
     * name. When a vCenter cannot be reached and every host belongs to it, result becomes
     * VMWARE_CANNOT_CONNECT_TO_VCENTER. When only some hosts belong to it, result becomes
     * CANNOT_MAP_VOLUME_TO_ALL_ESXS and those hosts are added to failedMappings.
     */
    private Map<String, VMwareClient> getClientsMap(List<EsxForVolumeMapping> esxsToMap,                                                    CommandResult result, Map<String, String> failedMappings)
    {
        Map<String, VMwareClient> clientsMap = new HashMap<String, VMwareClient>();
        log.info("getClientsMap(" + ":esxsToMap = [" + esxsToMap + "]," + " result = [" +                result + "], failedMappings = [" + failedMappings + "]" + ")");
        List<String> vcenterNames = new ArrayList<String>();
        for (EsxForVolumeMapping esxToMap : esxsToMap) {
            // Distinct non-empty names are collected so each vCenter is connected once; the
            // duplicate check here is case-sensitive.
            if (esxToMap.getvCenterName() != null && esxToMap.getvCenterName().length() != 0 &&                    !vcenterNames.contains(esxToMap.getvCenterName())) {
                vcenterNames.add(esxToMap.getvCenterName());
            }
        }
        log.info("vcenterNames= " + vcenterNames);
        for (String vCenter : vcenterNames) {
            for (ServerInfo serverInfo : _userSessionService.getUserSession().serversInfo) {
                // Session servers are matched to the collected names case-insensitively, and each
                // matching server is connected.
                if (serverInfo.name != null && serverInfo.name.equalsIgnoreCase(vCenter)) {
                    String url = serverInfo.serviceUrl;
                    String cookie = serverInfo.sessionCookie;
                    try {
                        log.info("connecting to vcenter " + vCenter + " (url=" + url + ")");
                        VMwareClient client = _vmwareService.connect(url, cookie);
                        log.info("connected to vcenter " + vCenter);
                        clientsMap.put(vCenter, client);
                    } catch (Exception e) {
                        log.error("Was unable to create VMware client for url " + url, e);
                        List<String> hostsInVcenter = getAllHostsForVCenter(esxsToMap, vCenter);
                        log.info("hosts in vCenter " + vCenter + " = " + hostsInVcenter);
                        // Compares host counts: if the unreachable vCenter holds every host to
                        // map, nothing can proceed, so the connection error is reported instead of
                        // a partial-mapping error.
                        if (hostsInVcenter.size() == esxsToMap.size()) {
                            log.error("hostsInVcenter.size() = esxsToMap.size => vmware cannot connect to vCenter");
                            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
                        } else {
                            log.error("cannot map volume to all esxes");
                            result.setErrorCode(ErrorCode.CANNOT_MAP_VOLUME_TO_ALL_ESXS);
                            // A result already carrying a CreateVolResult keeps it; otherwise the
                            // event data gets the failures recorded so far as "host;error"
                            // strings, taken before this vCenter's hosts are added.
                            if (!(result.getEventData() instanceof CreateVolResult)) {
                                result.setEventData(convertMapToList(failedMappings));
                            }
                            for (String host : hostsInVcenter) {
                                failedMappings.put(host, ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER.toString());
                            }
                        }
                    }
                }
            }
        }
        log.info("failedMappings=" + failedMappings);
        return clientsMap;
    }

    /**
     * Returns the host names of entries whose vCenter name equals the given one, ignoring case;
     * entries are expected to carry a vCenter name.
     */
    private List<String> getAllHostsForVCenter(List<EsxForVolumeMapping> hosts, String vCenterName) {
        List<String> retList = new ArrayList<String>();
        for (EsxForVolumeMapping esx : hosts) {
            if (esx.getvCenterName().toLowerCase().equals(vCenterName.toLowerCase())) {
                retList.add(esx.getHostName());
            }
        }
        return retList;
    }

    /**
     * Removes the volume through the MDM command service; a failure returns the MDM's error code
     * with no event data.
     */
    public CommandResult removeVolume(String clusterId, final String volumeId) {
        log.info("removeVolume(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long mdmId = Long.parseLong(clusterId);
        Long volId = Long.parseLong(volumeId);
        try {
            log.info("removing volume " + volumeId + " from mdm " + clusterId);
            _mdmCmdService.removeVolume(mdmId, volId);
            log.info("removed volume " + volumeId + " from mdm " + clusterId);
            return result;
        } catch (PluginServiceException e) {
            log.info("failed to remove volume " + volumeId + " from mdm " + clusterId, e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }
    }

    /**
     * Reports progress of the running create or map command for a cluster and pool as total and
     * completed tasks. When volumeId is given, the volume's own storage pool replaces any spId
     * passed in. With no running entry, or when the volume cannot be read,
     * CANNOT_RETRIEVE_CMD_PROGRESS is returned.
     */
    public CommandResult getVolumeCmdStatus(String clusterId, String spId, String volumeId) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log.info("getVolumeCmdStatus(:clusterId = [" + clusterId + "], spId = [" + spId + "], volumeId = [" + volumeId + "]" + ")");
        Long mdmId = Long.parseLong(clusterId);
        Long poolId = null;
        if(spId != null){
            poolId = Long.parseLong(spId);
        }
        if(volumeId != null){
            Long volId = Long.parseLong(volumeId);
            Volume volume;
            try {
                log.info("getting volume " + volumeId);
                volume = _mdmService.getVolumeById(mdmId, volId);
                log.info("got volume " + volumeId);
            } catch (PluginServiceException e) {
                log.error("failed to get volume " + volumeId );
                result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_CMD_PROGRESS);
                return result;
            }
            poolId = volume.getStoragePoolId();
            log.info("poolId=" + poolId + " for volume " + volumeId);
        }
        synchronized (runningCmdsLock){
            for(RunningAddMapVolumeCmd cmd : runningCmds){
                // Matches on both ids; a null pool id, as when neither spId nor volumeId is given,
                // matches no entry.
                if(cmd.getClusterId().equals(mdmId) && cmd.getSpId().equals(poolId)){
                    log.info("found volume command " + cmd);
                    result.setEventData(new VolumeCmdStatus(cmd.getTotalTasks(), cmd.getCompletedTasks()));
                    return result;
                }
            }
        }
        result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_CMD_PROGRESS);
        return result;
    }

    /**
     * The event data is true when at least one SDC IP is mapped to the volume and false for an
     * empty list; an MDM failure leaves the data unset and returns its error code.
     */
    public CommandResult isVolumeInUse(String clusterId, String volumeId) {
        log.info("isVolumeInUse(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long systemId = Long.parseLong(clusterId);
        Long volId = Long.parseLong(volumeId);
        try {
            List<String> sdcs = _mdmService.getSdcsIpForVolume(systemId, volId);
            log.info("sdcs=" + sdcs);
            if(sdcs.size() == 0){
                result.setEventData(false);
            }else{
                result.setEventData(true);
            }
        } catch (PluginServiceException e) {
            log.error("failed to find sdcs for volume " + volumeId);
            result.setErrorCode(e.getErrorCode());
        }
        return result;
    }

    /**
     * Gathers what the create-volume dialog needs: the pool's rm-cache setting and the system
     * version. On an MDM failure the partly filled info is still returned, with UNKNOWN_SIO_ERROR.
     */
    public CommandResult getCreateDialogInfo(String spId, String clusterId){
        log.info("getCreateDialogInfo(:spId = [" + spId + "], clusterId = [" + clusterId + "]" + ")");
        CommandResult res = new CommandResult(ErrorCode.SUCCESS);
        Long systemId = Long.parseLong(clusterId);
        CreateDialogInfo info = new CreateDialogInfo();
        info.setSpId(spId);
        info.setClusterId(clusterId);
        try {
            StoragePoolObj sp = _mdmService.getSpById(Long.parseLong(spId), systemId);
            info.setSpRmCacheEnabled(sp.getUseRmCache());
            info.setClusterVersion(_mdmService.systemMajorAndMinorVersion(systemId));
        } catch (PluginServiceException e) {
            log.error(String.format("Unable to retrieve info on sp/system. sp id %s, system id %s", spId, clusterId),e);
            res.setErrorCode(ErrorCode.UNKNOWN_SIO_ERROR);
        }
        log.info("CreateDialogInfo=" + info);
        res.setEventData(info);
        return res;
    }

    /**
     * Reads the volume, then its storage pool, so the client can see both the volume's details and
     * whether its pool uses rm cache; any MDM failure returns UNKNOWN_SIO_ERROR with no event
     * data.
     */
    public CommandResult getVolumeForRmCache(String clusterId, String volumeId){
        log.info("getVolumeForRmCache(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]" + ")");
        CommandResult res = new CommandResult(ErrorCode.SUCCESS);
        Long systemId = Long.parseLong(clusterId);
        try {
            log.info("getting storage pool for volume " + volumeId);
            Volume volume = _mdmService.getVolumeById(systemId, Long.parseLong(volumeId));
            StoragePoolObj sp = _mdmService.getSpById(volume.getStoragePoolId(), systemId);
            VolumeForRmCache volumeForRmCache = new VolumeForRmCache(volume);
            volumeForRmCache.setSpUsesRmCache(sp.getUseRmCache());
            log.info("volumeForRmCache= " + volumeForRmCache);
            res.setEventData(volumeForRmCache);
        } catch (PluginServiceException e) {
            log.error(String.format("Unable to retrieve info on volume. volume id %s, system id %s", volumeId, clusterId),e);
            res.setErrorCode(ErrorCode.UNKNOWN_SIO_ERROR);
        }
        return res;
    }

    /**
     * Passes the enable flag straight to the MDM command service; a failure returns its error
     * code.
     */
    public CommandResult configRmCache(String clusterId, String volumeId, Boolean enableRmCache){
        log.info("configRmCache(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]," + " enableRmCache = ["                 + enableRmCache + "]" + ")");
        CommandResult res = new CommandResult(ErrorCode.SUCCESS);
        try {
            _mdmCmdService.configVolumeRmCache(Long.parseLong(clusterId), Long.parseLong(volumeId), enableRmCache);
            log.info("successfully configured volume rmcache for volume " + volumeId);
        } catch (PluginServiceException e) {
            log.error("failed to configure rmcache for volume " + volumeId, e);
            res.setErrorCode(e.getErrorCode());
        }
        return res;
    }

    /**
     * Detaches one volume's LUN from one host and returns the host name paired with the outcome.
     * The LUN is found from the volume's hex id; if it is not found, nothing is done and SUCCESS
     * is returned. Otherwise the datastore on that disk is unmounted and the LUN detached, in that
     * order.
     */
    private Map.Entry<String, CommandResult> detachVolumeFromEsx(String volume, ESX esx, VMwareClient client) {
        log.info("detachVolumeFromEsx(:volume = [" + volume + "], esx = [" + esx + "], client = ["                 + client + "]" + ")");
        final String esxName = esx.getName();
        final CommandResult res = new CommandResult(ErrorCode.SUCCESS);
        String diskName = null;
        try {
            // Lookup failures are only logged and leave diskName null, which the next check treats
            // as nothing to detach.
            diskName = _vmwareService.getHostLunFromScaleioVolume(esx.getName(), volume, client);
        } catch (RemoteException e) {
            log.error(String.format("Failed getting lun from volume with id %s on esx %s", volume, esx.getName()), e);
        } catch (HostNotFoundException e) {
            log.error(String.format("Failed getting lun from volume with id %s on esx %s", volume, esx.getName()), e);
        }
        if(diskName != null){
            try {
                log.info("unmounting datastore of disk " + diskName + " from esx " + esx.getName());
                // The datastore must be unmounted before the LUN is detached; an
                // UnmountDatastoreException skips the detach and reports VMWARE_CANNOT_UNMOUNT_DS
                // with the message, which can name what still uses the volume.
                unmountDs(diskName, esx, client);
                log.info("successfully unmounted datastore of disk " + diskName + " from esx " + esx.getName());
                log.info("detaching disk " + diskName + " from esx " + esx.getName());
                _vmwareService.detachLun(client, esx.getName(), diskName);
                log.info("successfully detached disk " + diskName + " from esx " + esx.getName());
            } catch (UnmountDatastoreException e) {
                log.warn(String.format("Volume %s is in use by ESX %s: %s", volume, esx.getName(), e.getMessage()), e);
                res.setErrorCode(ErrorCode.VMWARE_CANNOT_UNMOUNT_DS);
                res.setEventData(e.getMessage());
            } catch (RemoteException e) {
                log.error(String.format("Error detaching device %s from ESX %s", diskName, esx.getName()), e);
                res.setErrorCode(ErrorCode.VMWARE_CANNOT_DETACH_DEVICE);
                res.setEventData("Error detaching device");
            } catch (DetachDeviceException e) {
                log.error(String.format("Error detaching device %s from ESX %s: %s", diskName, esx.getName(), e.getMessage()), e);
                res.setErrorCode(ErrorCode.VMWARE_CANNOT_DETACH_DEVICE);
                res.setEventData(e.getMessage());
            } catch (HostNotFoundException e) {
                log.error(String.format("Error detaching device %s from ESX %s", diskName, esx.getName()), e);
                res.setErrorCode(ErrorCode.VMWARE_CANNOT_DETACH_DEVICE);
                res.setEventData("Error detaching device");
            }

        }
        // The entry carries the host name and result to checkVolumeUsage, which reads only the key
        // and the value.
        return new Map.Entry<String, CommandResult>(){
            public String getKey() {
                return esxName;
            }
            public CommandResult getValue() {
                return res;
            }
            public CommandResult setValue(CommandResult value) {
                return null;
            }
        };
    }

    /**
     * Returns the name of the first datastore on the host whose extents contain the device, or
     * null when none do.
     */
    private String getDsOnDevice(String device, ESX esx) {
        log.info("getDsOnDevice(:device = [" + device + "], esx = [" + esx + "]" + ")");
        for(DataStore ds : esx.getDatastores()){
            if(ds.getExtents().contains(device)){
                log.info("found ds " + ds.getName());
                return(ds.getName());
            }
        }
        log.info(String.format("Can't find any datastore on device %s on ESX %s", device, esx.getName()));
        return null;
    }

    /**
     * Unmounts the datastore found on the device, if any. Lookup and remote failures are only
     * logged, so the caller goes on to detach; only UnmountDatastoreException reaches the caller.
     */
    private void unmountDs(String device, ESX esx, VMwareClient client) throws UnmountDatastoreException {
        String ds = getDsOnDevice(device, esx);
        if(ds != null){
            try {
                _vmwareService.unmountDatastore(client, esx.getName(), ds);
            } catch (HostNotFoundException e) {
                log.error(String.format("Unable to find host %s for unmounting DS %s", esx.getName(), ds), e);
            } catch (RemoteException e) {
                log.error(String.format("Unable to unmount DS. ESX %s ,DS %s", esx.getName(), ds), e);
            } catch (DatastoreNotFoundException e) {
                log.error(String.format("Unable to find DS %s for unmounting. ESX %s ", ds, esx.getName()), e);
            }
        }
    }

    /**
     * Mounts the datastore found on the device, if any; every failure is printed as a stack trace
     * and not passed on.
     */
    private void mountDs(String device, ESX esx, VMwareClient client) {
        String ds = getDsOnDevice(device, esx);
        if (ds != null) {
            try {
                _vmwareService.mountDatastore(client, esx.getName(), ds);
            } catch (HostNotFoundException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DatastoreNotFoundException e) {
                e.printStackTrace();
            } catch (MountDatastoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unmaps the volume from the given hosts. Each host is detached first, and hosts where detach
     * failed are left mapped. The rest are unmapped through iSCSI or SDC, the MDM model is
     * awaited, leftover SDC mappings are cleaned up, and the iSCSI hosts' adapters are rescanned.
     * Detach failures and unmap failures are merged into the event data as strings.
     */
    public CommandResult unMapVolume(String clusterId, String volumeId, List<EsxForVolumeMapping> esxList) {
        log.info("unMapVolume(:clusterId = [" + clusterId + "], volumeId = [" + volumeId + "]," + " esxList = [" +         esxList + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long systemId = Long.parseLong(clusterId);
        Long volId = Long.parseLong(volumeId);
        // The volume id is formatted as lowercase hex, the form used to find the volume's LUN on
        // each host.
        Map<String, CommandResult> detachFails = checkVolumeUsage(Long.toHexString(volId).toLowerCase(), esxList);        List<EsxForVolumeMapping> newEsxList = new ArrayList<EsxForVolumeMapping>(esxList.size());
        for(EsxForVolumeMapping esx : esxList){
            if(!detachFails.containsKey(esx.getHostName())){
                newEsxList.add(esx);
            }
        }
        esxList = newEsxList;
        List<String> sdcIpList = new ArrayList<String>(esxList.size());
        for(EsxForVolumeMapping esx : esxList){
            sdcIpList.add(esx.getSdcIp());
        }
        Map<String, Object> removedIqns = new HashMap<String, Object>();
        Map<String, String> removedSdcs = new HashMap<String, String >();
        // The SDC id map is needed to turn each host's SDC IP into the id the unmap call takes;
        // without it nothing is unmapped.
        Map<String, Long> sdcIpToId;
        try {
            log.info("getting sdc to ip for volume " + volumeId);
            sdcIpToId = _mdmService.getSdcIdMapByIp(systemId, volId);
            log.info("sdcIpToId= " + sdcIpToId);
        } catch (PluginServiceException e) {
              log.error("Cannot get SDC ids list from the mdm model", e);
              result.setErrorCode(e.getErrorCode());
              return result;
        }
        boolean hasIscsiMappings = false;
        for(EsxForVolumeMapping esx : esxList){
            // Hosts with an IQN and a host name that do not run their own SDC are unmapped from
            // their iSCSI initiator; every other host is unmapped from the SDC at its IP.
            if(esx.getIqn() != null && esx.getHostName() != null && !esx.getInstalledOnEsx()){
                hasIscsiMappings = true;
                try {
                    log.info("unmapping volume " + volumeId + " from iScsi Initiator " + esx.getIqn());
                    _mdmCmdService.unMapVolumeFromScsiInitiator(systemId, volId, esx.getIqn());
                    log.info("successfully unmapped volume " + volumeId + " from iScsi Initiator " + esx.getIqn());
                    removedIqns.put(esx.getIqn(), esx);
                } catch (PluginServiceException e) {
                    log.error("Failed to unmap volume " + volId + " from iSCSI on server with ip " + esx.getSdcIp(), e);
                }
            }else{
                try {
                    log.info("unmapping volume " + volumeId + " from sdc " + esx.getSdcIp());
                    _mdmCmdService.unMapVolumeFromSdc(sdcIpToId.get(esx.getSdcIp()), systemId, volId);
                    log.info("successfully unmapped volume " + volumeId + " from sdc " + esx.getSdcIp());
                    removedSdcs.put(sdcIpToId.get(esx.getSdcIp()).toString(), esx.getSdcIp());
                } catch (PluginServiceException e) {
                    log.error("Failed to unmap volume " + volumeId + " from SDC with ip " + esx.getSdcIp(), e);
                }
            }
        }
        // The first wait lets the unmaps settle in the MDM model before cleanup; a failure here is
        // ignored, since the second wait below reports one.
        try {
            log.info("waiting for unmap model update for volume " + volumeId);
            _mdmCmdService.watchForUnMapModelUpdate(systemId, volId, removedIqns, removedSdcs);
            log.info("got unmap model update for volume " + volumeId);
        }
        catch (PluginServiceException e) {
        }
        // Only iSCSI unmaps can leave SDCs mapped for initiators that are gone, so cleanup runs
        // only when one took place.
        if(hasIscsiMappings){
            removeMappingFromSdcs(esxList, systemId, volId, result);
        }
        try {
            // The second wait returns the identifiers still not updated; a non-empty list becomes
            // the event data, and a failure ends the method with that error.
            List<String> fails = _mdmCmdService.watchForUnMapModelUpdate(systemId, volId, removedIqns, removedSdcs);
            log.info("servers that failed to unmap volumes : " + fails);
            if(fails.size() > 0){
                List<String> failedServers = new ArrayList<String>();
                for(String fail : fails){
                    if(removedIqns.containsKey(fail)){
                        failedServers.add(((EsxForVolumeMapping)removedIqns.get(fail)).getHostName());
                    }else if(removedSdcs.containsKey(fail)){
                        failedServers.add(removedSdcs.get(fail));
                    }
                }
                result.setEventData(fails);
            }
        } catch (PluginServiceException e) {
            log.error("Failed to check for model updates", e);
            result.setErrorCode(e.getErrorCode());
            return result;
        }
        ArrayList<EsxForVolumeMapping> esxsListForClientMap = new ArrayList<EsxForVolumeMapping>(removedIqns.size());
        for(Object esx : removedIqns.values()){
            esxsListForClientMap.add((EsxForVolumeMapping) esx);
        }
        // Rescans the adapters of the hosts unmapped through iSCSI. The cluster and pool ids are
        // null, so no progress is updated; checkVolumeExists is false, so each host gets a single
        // rescan.
        rescanAllScsiAdapters(getClientsMap(esxsListForClientMap, new CommandResult(ErrorCode.SUCCESS), new HashMap<String, String>()),                esxsListForClientMap, new HashMap<String, String>(), null, null, false, "");
        // Detach failures turn a SUCCESS into ERROR and are added as "host;result" strings,
        // appended to a failure list already in the event data or set as the data when there is
        // none.
        if(detachFails.size() > 0){
            if(result.getErrorCode() == ErrorCode.SUCCESS){
                result.setErrorCode(ErrorCode.ERROR);
            }
            List<String> fails = convertMapToList(detachFails);
            if(result.getEventData() instanceof List){
                ((List) result.getEventData()).addAll(fails);
            }else if(result.getEventData() == null){
                result.setEventData(fails);
            }
        }
        return result;
    }

    /**
     * Detaches the volume from every host in parallel and returns only the hosts whose detach did
     * not succeed, keyed by host name. An empty list returns an empty map without connecting to
     * any vCenter. Hosts without a vCenter name are not attempted and so never appear as failures.
     */
    private Map<String, CommandResult> checkVolumeUsage(final String volumeId, List<EsxForVolumeMapping> esxList) {
        log.info("checkVolumeUsage(:volumeId = [" + volumeId + "], esxList = [" + esxList + "]" + ")");
        if(esxList.isEmpty()){
            return new HashMap<String, CommandResult>();
        }
        final Map<String, VMwareClient> clientsMap = getClientsMap(esxList, new CommandResult(ErrorCode.SUCCESS), new HashMap<String, String>());
        List<Callable<Map.Entry<String, CommandResult>>> callables = new ArrayList<Callable<Map.Entry<String, CommandResult>>>();
        for(final EsxForVolumeMapping esx : esxList){
            if(esx.getvCenterName() != null && !esx.getvCenterName().isEmpty()){
                callables.add(new Callable<Map.Entry<String, CommandResult>>() {
                    public Map.Entry<String, CommandResult> call() throws Exception {
                        try {
                            // Only the datastore field is fetched, since detachVolumeFromEsx needs
                            // just the datastores to find what to unmount.
                            return detachVolumeFromEsx(volumeId, _vmwareService.getEsxCustomFieldsByHostname(clientsMap.get(esx.getvCenterName()), esx.getHostName(), new VMwareService.EsxField[]{VMwareService.EsxField.Datastores}), clientsMap.get(esx.getvCenterName()));
                        } catch (Exception e) {
                            log.error(String.format("Failed detaching volume %s from ESX %s", volumeId, esx.getHostName()), e);
                            CommandResult failure = new CommandResult(ErrorCode.VMWARE_CANNOT_DETACH_DEVICE);
                            failure.setEventData("Error detaching device");
                            return new AbstractMap.SimpleEntry<String, CommandResult>(esx.getHostName(), failure);
                        }
                    }
                });
            }
        }
        Integer threadsNum = _persistenceService.getServerConfig().getParalellismLimit();
        // The pool gets the larger of the configured limit and the number of hosts.
        ExecutorService executor = Executors.newFixedThreadPool(threadsNum > esxList.size() ? threadsNum : esxList.size());
        List<Future<Map.Entry<String, CommandResult>>> futureResults = null;
        try {
            futureResults = executor.invokeAll(callables);
        } catch (InterruptedException e) {
            log.error("Detaching a volume was interrupted", e);
        }
        executor.shutdown();
        Map<String, CommandResult> failedDetachings = new HashMap<String, CommandResult>();
        if(futureResults != null){
            for(Future<Map.Entry<String, CommandResult>> res : futureResults){
                try {
                    Map.Entry<String, CommandResult> result = res.get();
                    // Only non-SUCCESS outcomes are kept; a future that throws is logged and its
                    // host is not listed.
                    if(result.getValue().getErrorCode() != ErrorCode.SUCCESS){
                        failedDetachings.put(result.getKey(), result.getValue());
                    }
                } catch (InterruptedException e) {
                    log.error("interrupted while getting detach result", e);
                } catch (ExecutionException e) {
                    log.error("exception in detach result", e);
                }
            }
        }
        log.info("failedDetachings=" + failedDetachings);
        return failedDetachings;
    }

    /**
     * After iSCSI unmaps, removes the volume's SDC mappings that no longer back a mapped
     * initiator. SDCs that are iSCSI targets of a host whose IQN still has the volume are kept.
     * Each other mapped SDC is unmapped only if a vCenter knows it as an SDC VM. Any lookup
     * failure sets UNMAP_FROM_SDCS_IN_CLUSTER_FAIL.
     */
    private void removeMappingFromSdcs(List<EsxForVolumeMapping> esxList, Long clusterId, Long volId, CommandResult result) {
        log.info("removeMappingFromSdcs(:esxList = [" + esxList + "]," + " clusterId = [" + clusterId + "]," + " volId = [" + volId + "]," + " result = [" + result + "]" + ")");
        try{
            Set<String> iqns = new HashSet<String>();
            log.info("getting scsi initiator iqns for volume " + volId);
            for(String iqn : _mdmService.getScsiInitiatorIqnsForVolume(clusterId, volId)){
                iqns.add(iqn);
            }
            log.info("iqns=" + iqns);
            // Collected from every host of every reachable vCenter whose IQN is still mapped to
            // the volume, so an SDC serving any remaining initiator keeps its mapping.
            Set<String> sdcsToKeepMapping = new HashSet<String>();
            Map<String, VMwareClient> clients = getClientsMap(esxList, result, new HashMap<String, String>());
            for(Map.Entry<String,VMwareClient> entry : clients.entrySet()){
                VMwareClient client = entry.getValue();
                String key = entry.getKey();
                log.info("getting all hosts for client " + key);
                ServerConfig serverConfig = _persistenceService.getServerConfig();
                for(ESX esx : _vmwareService.getAllHosts(client, serverConfig.getParalellismLimit(),
                        serverConfig.getVmwareTimeoutInMinutes()))
                {
                    if(iqns.contains(esx.getIqn())){
                        for(String target : _vmwareService.getHostIScsiTargets(client, esx.getName())){
                            sdcsToKeepMapping.add(target);
                        }
                    }
                }
            }
            log.info("getting sdc id map by ip for volume " + volId);
            Map<String, Long>  sdcIpToId = _mdmService.getSdcIdMapByIp(clusterId, volId);
            log.info("sdcIpToId=" + sdcIpToId);
            log.info("getting sdc ips for volume " + volId);
            for(String sdc : _mdmService.getSdcsIpForVolume(clusterId, volId)){
                if(!sdcsToKeepMapping.contains(sdc)){
                    // SDCs that are not VMs with the marker annotation are left mapped; single
                    // unmap failures are only logged.
                    if(isSdcSvm(sdc, clients)){
                        try {
                            log.info("unmapping volume " + volId + " from sdc " + sdc);
                            _mdmCmdService.unMapVolumeFromSdc(sdcIpToId.get(sdc), clusterId, volId);
                            log.info("successfully unmapped volume " + volId + " from sdc " + sdc);
                        } catch (PluginServiceException e) {
                            log.warn(String.format("Failed to unmap volume %s from sdc %s", volId, sdc), e);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            log.error("failure during unmapping of volumes from SDCs that don't use them anymore", e);
            result.setErrorCode(ErrorCode.UNMAP_FROM_SDCS_IN_CLUSTER_FAIL);
        } catch (PluginServiceException e) {
            log.error("failure during unmapping of volumes from SDCs that don't use them anymore", e);
            result.setErrorCode(ErrorCode.UNMAP_FROM_SDCS_IN_CLUSTER_FAIL);
        } catch (HostNotFoundException e) {
            log.error("failure during unmapping of volumes from SDCs that don't use them anymore", e);
            result.setErrorCode(ErrorCode.UNMAP_FROM_SDCS_IN_CLUSTER_FAIL);
        }
    }

    /**
     * True when any vCenter reports a VM at the IP whose annotation contains the marker text;
     * remote errors are logged and the next vCenter is tried.
     */
    private boolean isSdcSvm(String sdc, Map<String, VMwareClient> clients) {
        for(VMwareClient client : clients.values()){
            try {
                VM vm = _vmwareService.getVirtualMachineInfo(client, sdc);
                if(vm != null && vm.getAnnotation().contains("ScaleIO VM:")){
                    return true;
                }
            } catch (RemoteException e) {
                log.error("Could not retrieve VM with ip " + sdc);
            }
        }
        return false;
    }

    /**
     * Maps one existing volume to the hosts marked for mapping, then attaches its LUN and mounts
     * its datastore on them. The volume is read first for its storage pool, which keys the
     * running-command entry. Per-host failures are returned as "volume;host;error" strings.
     */
    public CommandResult mapVolume(String clusterIdString, String volumeIdString, List<EsxForVolumeMapping> fullEsxList, Integer lunNumber)
    {
        log.info("mapVolume(:clusterIdString = [" + clusterIdString + "], volumeIdString = [" + volumeIdString + "]," +                " fullEsxList =" + " [" + fullEsxList + "], lunNumber = [" + lunNumber + "]" + ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        result.setEventData(new CreateVolResult());
        if (lunNumber.equals(-1)) {
            lunNumber = null;
        }
        Long clusterId = Long.parseLong(clusterIdString);
        Long volId = Long.parseLong(volumeIdString);
        Volume volume;
        try {
            log.info("getting volume " + volumeIdString);
            volume = _mdmService.getVolumeById(clusterId, volId);
            log.info("got volume " + volumeIdString);
        } catch (PluginServiceException e) {
            log.error("failed to get volume " + volumeIdString,e);
            result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_VOLUME_INFO);
            return result;
        }
        Long spId = volume.getStoragePoolId();
        log.info("spId=" + Long.toHexString(spId));
        List<EsxForVolumeMapping> esxsToMap = getHostsToMap(fullEsxList);
        log.info("esxsToMap= " + esxsToMap);
        // Two tasks per host: one for the mapping step and one for the adapter rescan. Example: 3
        // hosts give 6 tasks.
        if (!addNewRunningCmd(clusterId, spId, esxsToMap.size() * 2 )) {
            log.error("add map volume already running for sp " + Long.toHexString(spId));
            result.setErrorCode(ErrorCode.ADD_MAP_VOLUME_CMD_ALREADY_RUNNING_FOR_THIS_SP);
            return result;
        }
        // The map is keyed by volume id with the volume's name as value, matching the form
        // createAndMapVolume builds, so both share mapVolumeToEsxs.
        Map<Long, String> volIdList = new HashMap<Long, String>(1);
        volIdList.put(volId, volume.getName());
        // false marks the volume as existing, so mapVolumeToEsxs also attaches and mounts it.
        mapVolumeToEsxs(esxsToMap, result, ((CreateVolResult)result.getEventData()).mappingResult, clusterId, spId, volIdList, lunNumber, false);
        result.setEventData(((CreateVolResult)result.getEventData()).ConvertResultsToLists());
        removeRunningTask(clusterId, spId);
        return result;
    }

    /**
     * Check and insert happen under one lock, so only one create or map command per cluster and
     * pool can be registered at a time; false means one is already running.
     */
    private boolean addNewRunningCmd(Long clusterId, Long spId, int numOfActions){
        synchronized (runningCmdsLock){
            for(RunningAddMapVolumeCmd existingCmd : runningCmds){
                if(existingCmd.getClusterId().equals(clusterId) && existingCmd.getSpId().equals(spId)){
                    return false;
                }
            }
            runningCmds.add(new RunningAddMapVolumeCmd(clusterId, spId, numOfActions));
            return true;
        }
    }

    /**
     * Returns the entries flagged for mapping in their original order and lowercases their IQNs in
     * place, so later comparisons see one case.
     */
    private List<EsxForVolumeMapping> getHostsToMap(List<EsxForVolumeMapping> fullEsxList) {
        List<EsxForVolumeMapping> esxsToMap = new ArrayList<EsxForVolumeMapping>();
        for(EsxForVolumeMapping entry : fullEsxList){
            if(entry.getMapToVolume()){
                if(entry.getIqn() != null){
                    entry.setIqn(entry.getIqn().toLowerCase());
                }
                esxsToMap.add(entry);
            }
        }
        return esxsToMap;
    }

    /**
     * Maps each volume to each host and records per-volume failures. For hosts without their own
     * SDC, the iSCSI initiator is mapped first and the SDC mapping second. Every host-and-volume
     * pair advances progress by one. Adapters are then rescanned, and existing volumes are
     * attached and mounted.
     */
    private void mapVolumeToEsxs(List<EsxForVolumeMapping> esxsToMap, CommandResult result, Map<String, Map<String, String>> failedMappings,                                 Long clusterId, Long spId, Map<Long, String> volIds, Integer lunNumber, boolean newVolume)
    {
        log.info("mapVolumeToEsxs(:esxsToMap = [" + esxsToMap + "], result = [" + result + "]," +                " failedMappings = [" + failedMappings + "], clusterId = [" + clusterId + "], spId =" +                " [" + spId + "], volIds = [" + volIds + "], lunNumber = [" + lunNumber + "], " + "newVolume = [" + newVolume +                "]" + ")");
        // Hosts of an unreachable vCenter are noted only in this throwaway map; any connection
        // problem aborts the whole mapping below.
        Map<String, String> failedMappingsDummy = new HashMap<String, String>();
        Map<String, VMwareClient> clientsMap = getClientsMap(esxsToMap, result, failedMappingsDummy);
        // Any non-SUCCESS from the connection step, partial or total, is reported as
        // VMWARE_CANNOT_CONNECT_TO_VCENTER and nothing is mapped.
        if (result.getErrorCode() != ErrorCode.SUCCESS) {
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
            return;
        }
        // The IPs of all SDCs in the system; mapVolumeToSdcs only maps to IPs in this set.
        Set<String> sdcs = new HashSet<String>();
        try {
            log.info("getting all clients for cluster " + clusterId);
            for (ClientObj sdc : _mdmService.getAllClients(clusterId)) {
                sdcs.add(sdc.getIp());
            }
            log.info("sdcs=" + sdcs);
        } catch (PluginServiceException e) {
            log.error(String.format("Failed getting all SDCs in system %s", Long.toHexString(clusterId)), e);
            result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_SDC_INFO);
            return;
        }
        // Ends up holding the last volume id that mapped successfully; it stays 0 when none did,
        // which the rescan treats as nothing to wait for.
        Long volumeId = 0l;
        for (EsxForVolumeMapping esxToMap : esxsToMap) {
            for(Long volId : volIds.keySet()){
                Map<String, String> failuresPerVolume;
                // Failures are grouped by volume name, then by host name, so one volume's failures
                // never block another volume on the same host.
                if(failedMappings.containsKey(volIds.get(volId))){
                    failuresPerVolume = failedMappings.get(volIds.get(volId));
                }else{
                    failuresPerVolume = new HashMap<String, String>();
                    failedMappings.put(volIds.get(volId), failuresPerVolume);
                }
                log.info(String.format("Start mapping volume %s to ESX %s", volId, esxToMap.getHostName()));
                // For a host without its own SDC, the iSCSI initiator mapping must succeed first;
                // if it fails, the SDC step is skipped for this volume.
                if (!esxToMap.getInstalledOnEsx()){
                    if(!mapVolumeToIscsiInitiator(esxToMap, clusterId, volId, result, failuresPerVolume, lunNumber)){
                        updateRunningTask(clusterId, spId);
                        continue;
                    }
                    esxToMap.setMappedToIscsiInitiator(true);
                }
                if(!mapVolumeToSdcs(esxToMap, sdcs, clusterId, volId, clientsMap.get(esxToMap.getvCenterName()), result, failuresPerVolume)){
                    updateRunningTask(clusterId, spId);
                    // If the SDC side fails after the initiator was mapped, the initiator mapping
                    // is removed again so the host is not left with an initiator mapping that no
                    // SDC backs.
                    if (!esxToMap.getInstalledOnEsx()) {
                        try {
                            log.info("unmapping volume " + volId + " from iscsi initiator " + esxToMap.getIqn());
                            _mdmCmdService.unMapVolumeFromScsiInitiator(clusterId, volId, esxToMap.getIqn());
                            log.info("successfully unmapped volume " + volId + " from iscsi initiator " + esxToMap.getIqn());
                        } catch (PluginServiceException e) {
                            log.error("failed to unmap volume " + volId + " from iscsi initiator " + esxToMap.getIqn(), e);
                        }
                    }
                }else{
                    updateRunningTask(clusterId, spId);
                    volumeId = volId;
                }
            }
        }
        // Rescans hosts absent from the rescan result map, passing the hex id of the last mapped
        // volume; failed hosts are added to that map.
        rescanAllScsiAdapters(clientsMap, esxsToMap, ((CreateVolResult)result.getEventData()).rescanResult, clusterId, spId, true, Long.toHexString(volumeId));
        // New volumes are only mapped and rescanned; only existing ones are attached and mounted.
        if(!newVolume){
            attachAndMount(volIds, clusterId, esxsToMap, clientsMap);
        }
        removeRunningTask(clusterId, spId);
    }

    /**
     * For each host in parallel, attaches each volume's device and mounts the datastore on it once
     * the host reports one. Failures are logged per volume and host and do not stop the other
     * volumes or hosts. Nothing is reported back.
     */
    private void attachAndMount(Map<Long, String> volIds, Long clusterId, List<EsxForVolumeMapping> esxsToMap, final Map<String, VMwareClient> clientsMap){
        log.info("attachAndMount(:volIds = [" + volIds + "]," + " clusterId = [" + clusterId + "], esxsToMap = [" + esxsToMap + "], clientsMap = [" + clientsMap + "]" + ")");
        List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
        for(final EsxForVolumeMapping esxToMap : esxsToMap){
            callables.add(new Callable<CommandResult>() {
                public CommandResult call() {
                    ESX esx = null;
                    try {
                        try {
                            // A short pause before reading host data, so the device from the
                            // earlier rescan has time to appear; an interrupt only cuts the pause
                            // short.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                        // If the host data cannot be read, esx stays null; the LUN is still
                        // attached but no datastore is mounted.
                        esx = _vmwareService.getHostData(clientsMap.get(esxToMap.getvCenterName()), esxToMap.getHostName(), true);
                    } catch (RemoteException e) {
                        log.error(String.format("Can't retrieve host data for host %s", esxToMap.getHostName()), e);
                    } catch (HostNotFoundException e) {
                        log.error(String.format("Can't retrieve host data for host %s", esxToMap.getHostName()), e);
                    }
                    for (Long volId : volIds.keySet()) {
                        String deviceName = MdmServiceImpl.getDeviceName(clusterId, volId);
                        String dataStore = null;

                        try {
                            // Attaches the device, then looks for a datastore on it.
                            _vmwareService.attachLun(clientsMap.get(esxToMap.getvCenterName()), esxToMap.getHostName(), deviceName);
                            if (esx != null) {
                                // Up to four datastore checks with 5-second pauses and a fresh
                                // host read between them; at most 15 seconds of waiting per
                                // volume. The first datastore found is mounted and the loop ends.
                                // With none after four checks, nothing is mounted and no error is
                                // logged.
                                for (int i = 0; i < 4; i++) {
                                    dataStore = getDsOnDevice(deviceName, esx);
                                    if (dataStore != null) {
                                        _vmwareService.mountDatastore(clientsMap.get(esxToMap.getvCenterName()), esxToMap.getHostName(), dataStore);
                                        break;
                                    }
                                    try {
                                        if (i < 3) {
                                            Thread.sleep(5000);
                                            esx = _vmwareService.getHostData(clientsMap.get(esxToMap.getvCenterName()), esxToMap.getHostName(), true);
                                        }
                                    } catch (InterruptedException e) {
                                        //ignore
                                    }
                                }
                            }
                        } catch (DeviceAlreadyAttachedException e) {
                            // A device that was already attached is left as is: its datastore is
                            // not mounted again.
                            log.debug(String.format("Device %s on ESX %s is already attached (won't try to mount datastore)", deviceName, esxToMap.getHostName()), e);
                        } catch (RemoteException e) {
                            log.error(String.format("Error attaching device %s and mounting ds %s on ESX %s", deviceName, dataStore, esxToMap.getHostName()), e);
                        } catch (AttachDeviceException e) {
                            log.error(String.format("Error attaching device %s on ESX %s", deviceName, esxToMap.getHostName()), e);
                        } catch (DatastoreNotFoundException e) {
                            log.error(String.format("Error finding ds %s on device %s on ESX %s", dataStore, deviceName, esxToMap.getHostName()), e);
                        } catch (MountDatastoreException e) {
                            log.error(String.format("Error mounting ds %s on device %s on ESX %s", dataStore, deviceName, esxToMap.getHostName()), e);
                        } catch (HostNotFoundException e) {
                            log.error(String.format("Error attaching device %s and mounting ds %s on ESX %s", deviceName, dataStore, esxToMap.getHostName()), e);
                        }
                    }
                    return null;
                }
            });
        }
        // The pool has the configured limit of threads regardless of the host count.
        Integer threadsNum = _persistenceService.getServerConfig().getParalellismLimit();
        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);
        List<Future<CommandResult>> futureResults = null;
        try {
            futureResults = executor.invokeAll(callables);
        } catch (InterruptedException e) {}
        executor.shutdown();
        if(futureResults != null){
            for(Future<CommandResult> res : futureResults){
                try {
                    // Each get only surfaces a failure for logging; the callables return null as
                    // their result.
                    res.get();
                } catch (InterruptedException e) {
                    log.error("Thread for attach and mount was interrupted", e);
                } catch (ExecutionException e) {
                    log.error("Thread for attach and mount was interrupted", e);
                }
            }
        }
    }

    /**
     * Rescans the iSCSI adapters of hosts without their own SDC that are not yet in
     * failedMappings, in parallel. A host whose rescan fails is added to failedMappings. When both
     * ids are set, each finished rescan advances progress by one, failed or not.
     */
    private void rescanAllScsiAdapters(Map<String, VMwareClient> clientsMap, List<EsxForVolumeMapping> esxsToMap,                                    Map<String, String> failedMappings, Long clusterId, Long spId, boolean checkVolumeExists, final String volumeId)
    {
        log.info("rescanAllScsiAdapters(:clientsMap = [" + clientsMap + "], esxsToMap = [" + esxsToMap + "], " +
                "failedMappings = [" + failedMappings + "], clusterId = [" + clusterId + "]," + " spId = [" + spId + "], " +
                "checkVolumeExists = " +                "[" + checkVolumeExists + "], volumeId = [" + volumeId + "]" + ")");
        List<Callable<CommandResult>> callables = new ArrayList<Callable<CommandResult>>();
        for(EsxForVolumeMapping host : esxsToMap){
            // Hosts running their own SDC see the volume without iSCSI, so they are not rescanned.
            if(!failedMappings.containsKey(host.getHostName()) && !host.getInstalledOnEsx()){
                callables.add(new ScsiAdapterScanner(clientsMap.get(host.getvCenterName()), host.getHostName(), checkVolumeExists, volumeId));
            }
        }
        Integer threadsNum = _persistenceService.getServerConfig().getParalellismLimit();
        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);
        List<Future<CommandResult>> futureResults = null;
        try {
            futureResults = executor.invokeAll(callables);
        } catch (InterruptedException e) {}
        executor.shutdown();
        if(futureResults != null){
            for(Future<CommandResult> res : futureResults){
                try {
                    // A failed scan carries the host name as event data, which becomes the key of
                    // the failure entry.
                    if(res.get().getErrorCode() != ErrorCode.SUCCESS){
                        failedMappings.put((String) res.get().getEventData(), ErrorCode.VMWARE_FAILED_RESCAN_SCSI_ADAPTER.toString());
                    }
                    if(clusterId != null && spId != null){
                        updateRunningTask(clusterId, spId);
                    }
                } catch (InterruptedException e) {
                    if(clusterId != null && spId != null){
                        updateRunningTask(clusterId, spId);
                    }
                    log.error("Failed retrieving result for rescan SCSI adapter", e);
                } catch (ExecutionException e) {
                    if(clusterId != null && spId != null){
                        updateRunningTask(clusterId, spId);
                    }
                    log.error("Failed retrieving result for rescan SCSI adapter", e);
                }
            }
        }
    }

    /**
     * Turns each entry into "key;value" using the value's toString; for example {"vol-1": "ERROR"}
     * gives ["vol-1;ERROR"].
     */
    private static <T> List<String> convertMapToList(Map<String, T> map){
        List<String> list = new ArrayList<String>(map.size());
        for(String key : map.keySet()){
            list.add(key + ";" + map.get(key).toString());
        }
        return list;
    }

    /**
     * Flattens two levels into "outer;inner;value"; for example {"vol-1": {"esxA": "ERROR"}} gives
     * ["vol-1;esxA;ERROR"]. An outer key with an empty inner map adds nothing.
     */
    private static List<String> convertMapOfMapsToList(Map<String, Map<String, String>> mapOfMaps){
        List<String> list = new ArrayList<String>();
        for(String pKey : mapOfMaps.keySet()){
            for(String sKey : mapOfMaps.get(pKey).keySet()){
                list.add(pKey + ";" + sKey + ";" + mapOfMaps.get(pKey).get(sKey));
            }
        }
        return list;
    }

    /**
     * Rescans one host's iSCSI adapter and can wait for the volume's disk to appear. It returns
     * ERROR with the host name as event data only when an exception occurs.
     */
    private class ScsiAdapterScanner implements Callable<CommandResult>{
        private VMwareClient client;
        private String hostname;
        private final boolean checkVolumeExists;
        private final String volumeId;

        private ScsiAdapterScanner(VMwareClient client, String hostname, boolean checkVolumeExists, String volumeId){
            this.client = client;
            this.hostname = hostname;
            this.checkVolumeExists = checkVolumeExists;
            this.volumeId = volumeId;
        }

        public CommandResult call(){
            CommandResult result = new CommandResult(ErrorCode.SUCCESS);
            try{
                // rescan until the ScaleIO disk of the volume shows up on the host, up to 7 attempts
                for(int i = 0 ; i < 7; i++){
                    log.info(String.format("Start rescanning SCSI adapter in ESX %s", hostname));
                    _vmwareService.rescanIScsiAdapter(client, hostname);
                    log.info(String.format("Successfully rescanend SCSI adapter in ESX %s", hostname));
                    // Without the volume check, or with the id "0" that means no volume was
                    // mapped, one rescan is enough.
                    if(!checkVolumeExists || volumeId.equals("0")){
                        return result;
                    }
                    List<String> hostnameList = new ArrayList<String>(1);
                    hostnameList.add(hostname);
                    // Reads the disks of this one host after each rescan to see whether the volume
                    // has shown up.
                    for(Disk disk : _vmwareService.getHostsData(client, hostnameList, 1, true, true).get(0).getDisks().values()){
                        // A matching disk has the vendor and model strings checked here and a name
                        // containing the volume's hex id, compared in lowercase.
                        if(disk.getVendor().equals("EMC") && disk.getModel().equals("ScaleIO") && disk.getName().toLowerCase().contains(volumeId.toLowerCase())){
                            return result;
                        }
                    }
                    // Waits 2 seconds between attempts; after seven attempts without the disk, the
                    // loop ends and the result is still SUCCESS.
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                log.error(String.format("Failed to rescan SCSI adapter in ESX %s", hostname), e);
                result.setErrorCode(ErrorCode.ERROR);
                result.setEventData(hostname);
            }
            return result;
        }
    }

    /**
     * Collects results while a create or map runs: createVolResult maps volume name to error,
     * mappingResult maps volume name to host to error, and rescanResult maps host to error.
     */
    private class CreateVolResult{
        public Map<String, String> createVolResult = new HashMap<String, String>();
        public Map<String, Map<String, String>> mappingResult = new HashMap<String, Map<String, String>>();
        public Map<String, String> rescanResult = new HashMap<String, String>();

        /**
         * Converts all three maps to the "key;value" string lists the client receives, using
         * convertMapToList and convertMapOfMapsToList.
         */
        public CreateVolResultToClient ConvertResultsToLists(){
            CreateVolResultToClient res = new CreateVolResultToClient();
            res.setCreateVolResult(convertMapToList(createVolResult));
            res.setRescanResult(convertMapToList(rescanResult));
            res.setMappingResult(convertMapOfMapsToList(mappingResult));
            return res;
        }

        @Override
        public String toString() {
            return "CreateVolResult{" +
                    "createVolResult=" + createVolResult +
                    ", mappingResult=" + mappingResult +
                    ", rescanResult=" + rescanResult +
                    '}';
        }
    }
}
