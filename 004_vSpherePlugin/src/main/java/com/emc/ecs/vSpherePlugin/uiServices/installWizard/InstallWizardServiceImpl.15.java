package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PhysicalNIC;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PortGroup;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualSwitch;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.ConfigureNetworkStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.CreateHostNetworkError;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.HostNetworkConfiguration;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.NIC;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.PG;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.VSwitch;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.VmKernel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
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

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
    private final PersistenceService _persistenceService;
    private final IVMwareService _vmwareService;

    public static enum LogLevel { INFO, DEBUG, ERROR}
    private static Object configureNetworkStatusLock = new Object();
    private ConfigureNetworkStatus configureNetworkStatus = null;
    List<Future<CommandResult>> createNetworkFutures = null;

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


    }
}
