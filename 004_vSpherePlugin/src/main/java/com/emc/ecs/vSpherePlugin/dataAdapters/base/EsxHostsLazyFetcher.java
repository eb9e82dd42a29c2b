/*
 * Loads ESX host data from the stored vCenter clients once, on first request, and caches the
 * resulting map for every later call. The constructor only stores the inputs. getFetchedData does
 * the fetch under double-checked locking on a private monitor, and the volatile field makes the
 * finished map visible to other threads.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.base;

import com.emc.ecs.vSpherePlugin.dataAdapters.utils.VmwareDataUtils;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;

import java.util.List;
import java.util.Map;

public class EsxHostsLazyFetcher {

    private Object sync = new Object();
    private Map<String, VMwareClient> clientsMap;
    private IVMwareService vmwareService;
    private int paralellizmLimit;
    private int vmwareTimeoutInMinutes;
    /**
     * Stays null until a fetch completes. If the fetch throws, it remains null and the next call
     * tries again.
     */
    private volatile Map<String, ESX> fetchedData;

    public Map<String, ESX> getFetchedData(){
        if (fetchedData==null) {
            synchronized (sync) {
                // Rechecked inside the lock so threads that waited behind the first caller reuse
                // its result instead of fetching again.
                if (fetchedData==null){
                    List<ESX> allHosts = VmwareDataUtils.getAllHosts(clientsMap, vmwareService, paralellizmLimit, vmwareTimeoutInMinutes);
                    fetchedData = VmwareDataUtils.getEsxMapPerNic(allHosts);
                }
            }
        }
        return fetchedData;
    }

    public EsxHostsLazyFetcher(Map<String, VMwareClient> clientsMap, IVMwareService vmwareService, int paralellizmLimit, int vmwareTimeoutInMinutes){
        this.clientsMap = clientsMap;
        this.vmwareService = vmwareService;
        this.paralellizmLimit = paralellizmLimit;
        this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
    }
}
