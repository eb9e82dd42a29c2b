package com.emc.ecs.vSpherePlugin.dataAdapters.utils;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utils class for working with vmware
 */
public class VmwareDataUtils {

    private static final EcsLogger _logger = ECSLogFactory.getLogger(VmwareDataUtils.class);

    /**
     * Get all hosts from vmware (simple case with one client)
     * @param client The client on which to query the hosts
     * @param vmwareService Vmware service
     * @param paralellizmLimit limit of paralel queries to vmware
     * @param vmwareTimeoutInMinutes timout for each query
     * @return The list of hosts
     */
    public static List<ESX> getAllHosts(VMwareClient client, IVMwareService vmwareService,int paralellizmLimit, int vmwareTimeoutInMinutes) {
        // The single client is wrapped in a one-entry map so the map overload can be reused. The
        // key is never read there.
        Map<String, VMwareClient>   clientsMap = new HashMap<>(1);
        clientsMap.put("", client);

        return getAllHosts(clientsMap, vmwareService, paralellizmLimit, vmwareTimeoutInMinutes);
    }

    /**
     * Get all hosts from vmware
     * @param clientsMap The clients on which to query the hosts
     * @param vmwareService Vmware service
     * @param paralellizmLimit limit of paralel queries to vmware
     * @param vmwareTimeoutInMinutes timout for each query
     * @return The list of hosts
     */
    public static List<ESX> getAllHosts(Map<String, VMwareClient> clientsMap, IVMwareService vmwareService, int paralellizmLimit,
            int vmwareTimeoutInMinutes) {
        // Stays null if the map is empty or no client returns hosts, so callers must handle a null
        // result.
        List<ESX> allHosts = null;

        for (VMwareClient client : clientsMap.values()) {
            try {
                // Works in two steps: it first lists the hosts, then fetches their detailed data
                // by name.
                List<ESX> clientHosts = vmwareService.getAllHosts(client, paralellizmLimit, vmwareTimeoutInMinutes);

                List<String> hostnames = new LinkedList<>();
                for (ESX host : clientHosts) {
                    hostnames.add(host.getName());
                }
                List<ESX> hostsData = vmwareService.getHostsData(client, hostnames, paralellizmLimit, true, true);
                if (hostsData != null) {
                    if (allHosts == null) {
                        allHosts = new LinkedList<>();
                    }
                    allHosts.addAll(hostsData);
                }
            } catch (RemoteException e) {
                // A RemoteException from one client is logged, and the loop moves on to the next
                // client.
                _logger.error("RemoteException getting all hosts", e);
            }
        }

        return allHosts;
    }

    /**
     * Create a map of hosts per nic
     * @param hosts The hosts list
     * @return A map that for each nic ip address returns its ESX host
     */
    public static Map<String, ESX> getEsxMapPerNic(List<ESX> hosts) {
        // The hosts list must not be null. Null entries in it are skipped. If two hosts report the
        // same nic IP, the host iterated later wins.
        Map<String, ESX> map = new HashMap<>(hosts.size());
        for (ESX host : hosts) {
            if (host != null) {
                for (VirtualNic nic : host.getVirtualNics()) {
                    map.put(nic.getIp(), host);
                }
            }
        }

        return map;
    }
}
