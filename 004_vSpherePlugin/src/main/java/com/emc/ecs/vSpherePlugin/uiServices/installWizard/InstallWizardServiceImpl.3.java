package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkFile;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceData;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ImObjPrxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InstallWizardServiceImpl implements InstallWizardService {
    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    Map<String, Object> annotationLocks;
    Map<String, Object> installationLocks;

/**
 * Keys are the original host names. Values are the names themselves or, for long names, the first
 * IP.
 */
private Map<String, String> calcShortHostNames(Map<String, ESX> hostsMap) {
    Map<String, String> map = new HashMap<>(hostsMap.size());
    for(String hostName: hostsMap.keySet())
    if (hostName.length() <= 25){	// long host names are replaced by the host's first IP
        map.put(hostName, hostName);
    }
    else {
        // Host names over 25 characters are replaced by the host's first IP. An ESX with an empty
        // IP list makes this get(0) throw.
        map.put(hostName, hostsMap.get(hostName).getIps().get(0));
    }
    return map;
}

    /**
     * Puts devices in map by esx name. This method is used to work around the fact that devices has been
     * sent from client by volumes, and they need to be handled by esx
     */
    private Map<String, List<DeviceObjPrxy>> createEsxToDevicesMap(List<DeviceObjPrxy> allDevices) {
        // Groups devices by ESX name and keeps only those flagged addToScaleIO.
        Map<String, List<DeviceObjPrxy>> retMap = new HashMap<>();
        for (DeviceObjPrxy dev : allDevices) {
            // Every ESX that has a device gets an entry, even when none of its devices is marked
            // addToScaleIO. Such an ESX maps to an empty list rather than being absent.
            if (!retMap.containsKey(dev.esxName))
                retMap.put(dev.esxName, new ArrayList<>());
            // Notice that the 'addToScaleIO' is special field that is similar to 'createVmdk', but
            // used when there are many devices per volume, and we need to check that at least one
            // device should be added to ScaleIO
            if (dev.addToScaleIO)
                retMap.get(dev.esxName).add(dev);
        }
        return retMap;
    }


    /**
     * This method tries to find the device in DS using the api, then it checks if it has vmdk (and
     * tries to fetch the vmdk in case there is one) and calculate the max size for VMDK.
     *
     * @param esxDevices all the devices the user chose for this esx. Note that the transfer object
     *                   is similar to the device transfer object but somewhat different
     */
    private Map<String, DeviceData> createDeviceIdToDataMapForEsx(List<DeviceObjPrxy> esxDevices, ESX esx,
                                                                  VMwareClient client, int spareCapacityPercentage) {
        log.info("createDeviceIdToDataMapForEsx(:esxDevices = [" + esxDevices + "], esx = [" + esx.getName() +
                "]," + " client = [" + client + "], spareCapacityPercentage = [" + spareCapacityPercentage + "]" +
                ")");
        Map<String, DeviceData> retMap = new HashMap<>();
        List<DataStore> datastores = esx.getDatastores();
        log.info("esx " + esx.getName() + " datastores: " + datastores);
        // One DeviceData entry per device, keyed by device name. A later device with the same name
        // replaces an earlier one.
        for (DeviceObjPrxy dev : esxDevices) {
            log.info("looking at dev " + dev);
            DeviceData devData = new DeviceData();
            devData.createVmdk = dev.createVmdk;
            devData.storagePool = dev.storagePool;
            // find if device has vmfs
            DataStore dataStore = null;
            // The first datastore whose extents contain the device name is taken.
            for (DataStore ds : datastores) {
                // we ASSUME here that there is only on extent for the datastore since it is single device.
                if (ds.getExtents().contains(dev.deviceName)) {
                    // found vmfs
                    devData.hasVmfs = true;
                    devData.datastoreName = ds.getName();
                    dataStore = ds;
                    break;
                }
            }
            if (dataStore == null)
                log.error("dataStore not found for device " + dev.deviceName);

            Disk deviceDataFromVmware = (Disk) esx.getDisks().get(dev.deviceName);
            log.info("found device "+ deviceDataFromVmware.getDisplayName());

            // device either has vmfs or not - consider caring for capacity according to that
            if (devData.hasVmfs) {
                log.info("device " +dev.deviceName + " has vmfs");
                // check if the data store already has vmdk - in that case find the vmdk. otherwise, find the DS
                // size itself.
                List<VmdkFile> wrapperVmdkList = new ArrayList<>();
                boolean hasVmdk = getExistingScaleioVmdk(client, esx.getName(), devData.datastoreName, wrapperVmdkList);
                log.info("vmdkList=" + wrapperVmdkList);

                // When a ScaleIO vmdk already exists, its name is kept and vmdkSize is not set.
                if (!wrapperVmdkList.isEmpty()) {
                    // datastore has scale io vmdk
                    devData.hasSioVmdk = true;
                    devData.existingVmdkName = wrapperVmdkList.get(0).getName();
                } else {
                    if (hasVmdk) {
                        log.info("ds " + devData.datastoreName + " has an existing scaleio vmdk");
                        // This branch runs when a vmdk exists but none is a ScaleIO one. Part of
                        // the datastore capacity is held back as spare. Example: capacity 1000,
                        // free 400, spare 10% gives 400 - 100 = 300. If free space is below the
                        // reserve, the size comes out negative.
                        devData.vmdkSize = calculateVmdkSize(spareCapacityPercentage, dataStore.getCapacity(),
                                dataStore.getFreeSpace());
                        log.info("devData.vmdkSize=" + devData.vmdkSize);
                    } else {
                        // datastore has no existing vmdks
                        log.info("ds " + devData.datastoreName + " doesn't have an existing scaleio vmdk");
                        // With no vmdk on the datastore, all free space is offered and no spare
                        // capacity is held back.
                        devData.vmdkSize = dataStore.getFreeSpace();
                        log.info("devData.vmdkSize=" + devData.vmdkSize);
                    }
                }
            } else {
                log.info("device " + dev.deviceName + " doesn't have vmfs");

                // Without vmfs, the raw disk capacity reported by vCenter becomes the vmdk size.
                devData.vmdkSize = deviceDataFromVmware.getCapacity();
                log.info("devData.vmdkSize=" + devData.vmdkSize);
            }

            // Adding the device data to the map
            retMap.put(dev.deviceName, devData);
        }
        return retMap;
    }

    /**
     * Create ESX map, where esx's name is used as the map key, and the ESX Class contains the esx's network
     * details such as its list of IPs and cluster-id it belongs to
     *
     * @return Map of host (name)
     */
    @Override
    public Map<String, ESX> createHostsMap(VMwareClient client, List<String> hostNames) throws PluginServiceException {
        log.info("createHostsMap(:client = [" + client + "], hostNames = [" + hostNames + "]" + ")");
        List<ESX> hosts = getHostsDataFromVcenter(client, hostNames);
        // Hosts with the same name collapse to the last one returned.
        Map<String, ESX> hostsMap = new HashMap<>();
        for (ESX esx : hosts)
            hostsMap.put(esx.getName(), esx);
        log.info("hostsMap=" + hostsMap);
        return hostsMap;
    }

    private Long calculateVmdkSize(int spareCapacityPercentage, long dsCapacity, long dsAvailCapacity) {
        log.info("calculateVmdkSize(:spareCapacityPercentage = [" + spareCapacityPercentage + "]," +
                " dsCapacity = [" + dsCapacity + "], dsAvailCapacity = [" + dsAvailCapacity + "]" + ")");
        // Math.round of the double keeps the reserve a whole long. Example: 1000 * 0.15 = 150, and
        // 999 * 0.15 = 149.85 rounds to 150.
        long reservedCapacity = Math.round(dsCapacity * ((double) spareCapacityPercentage * 0.01));
        return dsAvailCapacity - reservedCapacity;
    }

    private List<ScaleIORole> transformRoles(List<String> rolesAsString) {
        log.info("transformRoles(:rolesAsString = [" + rolesAsString + "]" + ")");
        List<ScaleIORole> sioRoles = new ArrayList<>();
        // Order and duplicates from the input are kept, one role per string.
        for (String role : rolesAsString) {
            ScaleIORole roleAsEnum = transformRole(role);
            sioRoles.add(roleAsEnum);
        }
        log.info("sioRoles=" + sioRoles);
        return sioRoles;
    }

    private String formatErrorDetails(String error) {
        String errorDetails = error;
        // There might be something in the error string, we only want the first words
        if (errorDetails != null) {
            // Newlines become spaces before truncation, so the result is a single line of at most
            // 100 characters. Null input is returned as null.
            errorDetails = errorDetails.replace("\n", " ");
            errorDetails = errorDetails.substring(0, errorDetails.length() > 100 ? 100 : errorDetails.length());
        }
        return errorDetails;
    }

    /**
     * Prepares the vib installation, VM deployment and package installation tasks.
     */
    private void createVmDeploymentTasks(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg, PluginVmwareService pluginVmwareService) {
        log.info("createVmDeploymentTasks()");
        String secondaryMgmtIp;
        // Both lock maps are replaced on every call, keyed by SVM management IP. Two hosts with
        // the same IP share one entry, and the later object wins.
        annotationLocks = new HashMap<>(deploymentInfo.listOfESXs.size());
        installationLocks = new HashMap<>(deploymentInfo.listOfESXs.size());

        for (ESXObjPrxy host : deploymentInfo.listOfESXs) {
            if ( host.getIsEsxMode() && !deploymentInfo.deploymentOnly) {
                // Install vib task
                deploymentCfg.getInstallVibTasks().add(new InstallVibTask(TaskStatus.NOT_STARTED, host.getEsxIps(),
                        host.getEsxPassword(), host.getName()));
            }

            // Hosts without an SVM management IP get at most the vib task. They get no VM, package
            // or MDM tasks.
            if (host.getSvmMgmtIp() != null && host.getSvmMgmtIp().length() != 0) {

                String vmName = SCALEIO + "-" + host.getSvmMgmtIp();
                annotationLocks.put(host.getSvmMgmtIp(), new Object());
                installationLocks.put(host.getSvmMgmtIp(), new Object());
                List<ScaleIORole> sioRoles = transformRoles(host.getRolesArray());
                if (sioRoles.contains(ScaleIORole.SDC) && host.getIsEsxMode())
                    sioRoles.remove(ScaleIORole.SDC); // no SDC on the SVM of a host in ESX mode
                String osHostName = vmName.replaceAll("[. ]", "-");
                VmDeploymentTask task = new VmDeploymentTask(host.getName(), vmName, host.getSvmMgmtIp(),
                    host.getSvmDataIp(), host.getSvmDataIp2(), host.getSvmDefaultGateway(),
                        osHostName, sioRoles, TaskStatus.NOT_STARTED, host.getVmId(), host.getFaultSet(),
                        host.getSvmMgmtMask(), host.getSvmDataMask(), host.getSvmDataMask2(),
                        Long.valueOf(host.getSvmMemoryInMb()), host.getHasSvm());
                log.info("created vmDeploymentTask: " + task);
                deploymentCfg.getVmDeploymentTasks().add(task);

                // The LIA package is added only for SVMs that do not already exist (getHasSvm
                // false). transformRoles always returns a new list, so the null check never fails.
                if (sioRoles != null && !sioRoles.isEmpty() && !host.getHasSvm()) {
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.LIA, host.getName()));
                }

                // if PRIMARY_MDM is present - add a task for adding MDM to cluster
                if (sioRoles.contains(ScaleIORole.PRIMARY_MDM)) {
                    List<String> dataIps = null;
                    if (host.getSvmDataIp() != null) {
                        dataIps = new ArrayList<>();
                        dataIps.add(host.getSvmDataIp());
                    }
                    if (host.getSvmDataIp2() != null)
                        dataIps.add(host.getSvmDataIp2());
                    List<String> mgmtIps = new ArrayList<>();
                    mgmtIps.add(host.getSvmMgmtIp());
                    secondaryMgmtIp = null;
                    // The first host in list order with SECONDARY_MDM supplies the second
                    // management IP for the primary MDM task.
                    for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
                        List<ScaleIORole> esxSioRoles = transformRoles(esx.getRolesArray());
                        if (esxSioRoles.contains(ScaleIORole.SECONDARY_MDM)) {
                            secondaryMgmtIp = esx.getSvmMgmtIp();


                            break;

                        }
                    }
                    if (secondaryMgmtIp != null) {
                        mgmtIps.add(secondaryMgmtIp);
                    }

                    // In deployment-only mode no cluster tasks are set, but the MDM packages are
                    // still installed.
                    if (!deploymentInfo.deploymentOnly) {
                        AddPrimaryMdmTask addPrimaryMdmTask = new AddPrimaryMdmTask(TaskStatus.NOT_STARTED, host.getName(), deploymentInfo.scaleIOClusterObject.clusterPassword, mgmtIps,
                                dataIps);
                        deploymentCfg.setAddPrimaryMdmTask(addPrimaryMdmTask);
                    }

                    // A host holding both MDM roles gets two CALL_HOME install tasks, one from
                    // each block.
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.CALL_HOME, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.PRIMARY_MDM, host.getName()));

                    // This overwrites the cluster IP held by the general config with this primary
                    // MDM's management IP.
                    deploymentCfg.getGeneralConfig().setClusterIp(host.getSvmMgmtIp());
                }
                // if SECONDARY_MDM is present - add a task for adding MDM to cluster
                if (sioRoles.contains(ScaleIORole.SECONDARY_MDM)) {

                    if (!deploymentInfo.deploymentOnly) {
                        // The data IP falls back to the management IP when no data IP is given.
                        // The second data IP passes through as is, possibly null.
                        AddSecondaryMdmTask addSecondaryMdmTask = new AddSecondaryMdmTask(TaskStatus.NOT_STARTED, host.getSvmDataIp()!=null? host.getSvmDataIp(): host.getSvmMgmtIp(), host.getSvmDataIp2(), host.getSvmMgmtIp(), host.getName());
                        deploymentCfg.setAddSecondaryMdmTask(addSecondaryMdmTask);
                    }

                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.CALL_HOME, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.SECONDARY_MDM, host.getName()));
                }

                // if TB is present - add a task for adding TB to cluster
                if (sioRoles.contains(ScaleIORole.TB)) {
                    if (!deploymentInfo.deploymentOnly){
                        // Same data-IP fallback as for the secondary MDM.
                        AddTBTask addTBTask = new AddTBTask(TaskStatus.NOT_STARTED, host.getSvmDataIp()!=null? host.getSvmDataIp(): host.getSvmMgmtIp(), host.getSvmDataIp2(), host.getName());
                        deploymentCfg.setAddTBTask(addTBTask);
                    }
                    deploymentCfg.getInstallPackageTasks()
                        .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.TB, host.getName()));
                }
                // if SDC is present - add tasks for installing the SDC and iSCSI target packages on the SVM
                if (sioRoles.contains(ScaleIORole.SDC)) {
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.SDC, host.getName()));
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(), ScaleIORole.ISCSI_TARGET, host.getName()));
                }
                if (sioRoles.contains(ScaleIORole.SDS)) {
                    String installParam = null;
                    if (host.getOptimizeForFlash()) {
                        // Flash-optimised hosts pass this parameter to the SDS package install.
                        // Otherwise the parameter stays null.
                        installParam = "CONF=IOPS";

                    }
                    deploymentCfg.getInstallPackageTasks()
                            .add(new InstallPackageTask(TaskStatus.NOT_STARTED, host.getSvmMgmtIp(),
                                    ScaleIORole.SDS, host.getName(), installParam));
                }
            }
        }

        // check if IM needs to be added
        ImObjPrxy instMngr = deploymentInfo.installationManager;
        if (instMngr != null) {
            // The "-GW" suffix keeps the installation manager's VM name distinct from an SVM on
            // the same management IP.
            String vmName = SCALEIO + "-" + instMngr.getSvmMgmtIp() + "-GW";
            String osHostName = vmName.replaceAll("[. ]", "-");
            List<ScaleIORole> imRoleList = new LinkedList<>();
            imRoleList.add(ScaleIORole.INSTALLATION_MANAGER);
            annotationLocks.put(instMngr.getSvmMgmtIp(), new Object());
            installationLocks.put(instMngr.getSvmMgmtIp(), new Object());
            // The installation manager has no vCenter VM id or fault set, so "UNKNOWN" and null
            // are passed. Its datastore is set explicitly after construction.
            VmDeploymentTask imVmDeployTask = new VmDeploymentTask(instMngr.getName(), vmName, instMngr.getSvmMgmtIp(),
                    instMngr.getSvmDataIp(), instMngr.getSvmDataIp2(), instMngr.getSvmDefaultGateway(),
                    osHostName, imRoleList, TaskStatus.NOT_STARTED, "UNKNOWN", null, instMngr.getSvmMgmtMask(),
                    instMngr.getSvmDataMask(), instMngr.getSvmDataMask2(),calcMemoryForSvmInMb(instMngr.getName(), imRoleList, null), false);
            imVmDeployTask.setDsName(instMngr.getDatastore());
            log.info("created imVmDeployTask: " + imVmDeployTask);
            deploymentCfg.getVmDeploymentTasks().add(imVmDeployTask);

            deploymentCfg.getInstallPackageTasks()
                    .add(new InstallPackageTask(TaskStatus.NOT_STARTED, instMngr.getSvmMgmtIp(), ScaleIORole.INSTALLATION_MANAGER, instMngr.getName()));
        }
    }

    /**
     * This method calculates memory for SVM - according to its roles and storage capacity contribution.
     */
    public static long calcMemoryForSvmInMb(String hostName, List<ScaleIORole> sioRoles, Map<String, Long> sdsDevicesSize) {
        log.info("calcMemoryForSvmInMb(:hostName = [" + hostName + "], " +
                "sioRoles = [" + sioRoles + "], sdsDevicesSize = [" + sdsDevicesSize + "]" + ")");
        double memSizeInMb = 350.0;
        for (ScaleIORole role : sioRoles) {
            switch (role) {
                case PRIMARY_MDM:
                case SECONDARY_MDM:
                case TB:
                    memSizeInMb += 800.0;
                    break;
                case SDS:
                    // This unboxes sdsDevicesSize.get(hostName), so an SDS role needs a non-null
                    // map that holds this host. Example: 2048 adds 400 + 2 * 45 = 490.
                    memSizeInMb += 400.0 + ((double) sdsDevicesSize.get(hostName) / 1024) * 45.0;
                    break;
                case INSTALLATION_MANAGER:
                    memSizeInMb += 2048.0;
                    break;
                default:
            }
        }
        // Round up to a multiple of 4
        memSizeInMb = Math.ceil(memSizeInMb / 4) * 4;
        // at least 512MB
        long memSize = memSizeInMb > 512.0 ? (long) memSizeInMb : 512;
        log.info("memSize = " + memSize);
        return memSize;
    }

    /**
     * Add general config without nested objects
     */
    private void addGeneralConfig(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg) {
        // Get the cluster IP, if this is an existing cluster, fetch it from the parameters, otherwise -
        // get it by checking for MDM roles
        String clusterIpToStore = null;
        // A cluster IP given in the parameters wins. Otherwise the first host with PRIMARY_MDM
        // supplies it, and it stays null if there is none.
        if (deploymentInfo.scaleIOClusterObject.clusterIP == null || deploymentInfo.scaleIOClusterObject.clusterIP.isEmpty()) {
            for (ESXObjPrxy host : deploymentInfo.listOfESXs) {
                List<ScaleIORole> roles = transformRoles(host.getRolesArray());
                if (roles.contains(ScaleIORole.PRIMARY_MDM)) {
                    clusterIpToStore = host.getSvmMgmtIp();
                    break;
                }
            }
        } else {
            clusterIpToStore = deploymentInfo.scaleIOClusterObject.clusterIP;
        }

        // If there's no IM, its details stay empty
        ImObjPrxy im = deploymentInfo.installationManager;
        String imIp = im == null ? null : im.getSvmMgmtIp();
        GeneralConfig generalConfig = new GeneralConfig(deploymentInfo.chosenVCenter, deploymentInfo.dnsServerIP1,
                        deploymentInfo.dnsServerIP2, deploymentInfo.passwordForSVM,
                        deploymentInfo.scaleIOClusterObject.registeredMdmId != null ? deploymentInfo.scaleIOClusterObject.registeredMdmId.toString() : null,
                clusterIpToStore, deploymentInfo.ovaTemplateIDs,
                        "root", deploymentInfo.mgmtNetworkLabel,
                        ((deploymentInfo.dataNetworkLabel != null) && !deploymentInfo.dataNetworkLabel.isEmpty())
                                ? deploymentInfo.dataNetworkLabel : deploymentInfo.mgmtNetworkLabel,
                        ((deploymentInfo.dataNetworkLabel2 != null) && !deploymentInfo.dataNetworkLabel2.isEmpty())
                                ? deploymentInfo.dataNetworkLabel2 : deploymentInfo.mgmtNetworkLabel,
                        deploymentInfo.liaToken, im == null ? null : im.getPassword(), imIp, deploymentInfo.disableLunNumberComparison,
                        deploymentInfo.scaleIOClusterObject.isNewCluster,
                        deploymentInfo.scaleIOClusterObject.licenseType);
        deploymentCfg.setGeneralConfig(generalConfig);
    }

    private static String NFS = "NFS";

    public static final String EMC = "EMC";

    public static final String SCALEIO = "ScaleIO";
    private static final String RETRIEVED_VM_IS_NULL = "Retrieved VM is null";
}
