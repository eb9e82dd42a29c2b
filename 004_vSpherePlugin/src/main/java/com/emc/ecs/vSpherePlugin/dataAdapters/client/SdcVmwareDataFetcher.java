/*
 * Callable that fills one ClientObj with vCenter details by asking each PluginVmwareService in the
 * map and using the first that answers, with the map key recorded as the vCenter name. Clients
 * whose name starts with "ESX-" are looked up as hosts. Other clients are looked up as VMs by IP,
 * and then the VM's host version is fetched when the client's version allows. It changes and
 * returns the object given to the constructor, or returns null when that object has no IP.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.client;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.VersionUtils;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;

import java.util.Map;
import java.util.concurrent.Callable;

public class SdcVmwareDataFetcher implements Callable<ClientObj> {

    protected static final EcsLogger _logger = ECSLogFactory.getLogger(SdcVmwareDataFetcher.class);

    private ClientObj sdc;
    private Map<String, PluginVmwareService> vmwareServiceMap;

    public SdcVmwareDataFetcher(Map<String, PluginVmwareService> vmwareServiceMap, ClientObj clientObj) {
        sdc = clientObj;
        this.vmwareServiceMap = vmwareServiceMap;
    }

    @Override
    public ClientObj call() throws Exception {


        if (sdc.getIp() == null){
            // The client id is logged in hexadecimal.
            _logger.error("Received SDC object with sdcIp=null! Sdc id: " + Long.toHexString(sdc.getId()));
            return null;
        }

        if (sdc.getName().startsWith("ESX-")){
            VMwareService.EsxField[] fieldArray = new VMwareService.EsxField[] {VMwareService.EsxField.Cluster, VMwareService.EsxField.Datacenter};
            for(Map.Entry<String, PluginVmwareService> entry : vmwareServiceMap.entrySet()){
                ESX esx = entry.getValue().getEsxCustomFieldsByIp(sdc.getName().replace("ESX-", ""), fieldArray);
                if (esx!=null){
                    sdc.setEsxName(esx.getName());
                    sdc.setVcName(entry.getKey());
                    sdc.setEsxVersion(esx.getVersion());
                    break;
                }
            }
            // Host-type clients return here whether or not a host matched, and the VM fields below
            // are left unset.
            return sdc;
        }

        _logger.debug(String.format("trying to retrieve info for vm %s", sdc.getIp()));
        // Reset before the search so a client not found in any vCenter reports no SVM.
        sdc.setHasSvm(false);
        VM vm = null;
        String vCenterName = null;
        // The map's iteration order decides which vCenter wins when several report a VM for the
        // same IP.
        for(Map.Entry<String, PluginVmwareService> entry : vmwareServiceMap.entrySet()){
            vm = entry.getValue().getVirtualMachineInfo(sdc.getIp());
            if (vm!=null) {
                vCenterName = entry.getKey();
                break;
            }
        }

        // With no VM found, only hasSvm has been changed.
        if (vm==null) return sdc;
        sdc.setSvmName(vm.getName());
        sdc.setHasSvm(true);
        sdc.setVmIps(vm.getIp());

        sdc.setEsxName(vm.getHostName());
        sdc.setVcName(vCenterName);
        String esxVersion;
        // The host's version is fetched only when getVersionEnoughForEsxSdc is true, searching
        // every service for the VM's host name and keeping the first non-null answer.
        if(sdc.getVersionEnoughForEsxSdc()) {
            esxVersion = null;
            for(Map.Entry<String, PluginVmwareService> entry : vmwareServiceMap.entrySet()){
                esxVersion = entry.getValue().getHostVersionByHostname(vm.getHostName());
                if (esxVersion!=null) break;
            }

            // If no service knows the host, the ESX-mode flag and ESX version are left as they
            // were.
            if (esxVersion != null) {
                float majorVersion = VersionUtils.getMajorEsxVersion(esxVersion);
                _logger.debug(String.format("version for esx %s is %s, parsed to major version %s", vm.getHostName(), esxVersion, majorVersion));
                // A major version of 5.5 or 6.0 allows ESX mode, while 5.1 does not.
                boolean majorVersionAllowsEsxMode = majorVersion >= 5.5;
                sdc.setMajorVersionAllowsEsxMode(majorVersionAllowsEsxMode);
                sdc.setEsxVersion(esxVersion);
            }
        }
        else {
            _logger.debug("MDM version is too low for sdc, so skipping getting esx info");
        }

        return sdc;
    }

}
