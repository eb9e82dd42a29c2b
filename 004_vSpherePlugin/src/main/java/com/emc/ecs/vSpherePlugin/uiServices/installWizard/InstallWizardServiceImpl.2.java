package com.emc.ecs.vSpherePlugin.uiServices.installWizard;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SwitchToClusterModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SyslogConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceData;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.FSObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.PDObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.SPObjPrxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the deployment configuration and its task lists from the install wizard's data.
 */
public class InstallWizardServiceImpl implements InstallWizardService {

    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    private final MdmService _mdmService;
    private final PersistenceService _persistenceService;
    private final IVMwareService _vmwareService;

    public enum LogLevel {
        INFO, DEBUG, ERROR
    }

    /**
     * Converts the InstallInfo packet to a DeploymentConfig object
     *
     * @param deploymentInfo the install flex object
     */
    private DeploymentConfig storeInitialTasks(DeploymentObjPrxy deploymentInfo) throws PluginServiceException {
        log(LogLevel.INFO, "Start creating deployment configuration from the data received from UI");

        DeploymentConfig deploymentCfg = new DeploymentConfig();

        addGeneralConfig(deploymentInfo, deploymentCfg);

        List<String> hostNames = new ArrayList<>();
        for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
            hostNames.add(esx.getName());
        }
        VMwareClient client = connectToVCenter(deploymentInfo.chosenVCenter);
        ServerConfig serverConfig = _persistenceService.getServerConfig();
        // The parallelism limit and the VMware timeout come from the stored server configuration.
        PluginVmwareService pluginVmwareService = new PluginVmwareService(_vmwareService, client, serverConfig.getParalellismLimit(), serverConfig.getVmwareTimeoutInMinutes());
        Map<String, ESX> hostsMap = createHostsMap(client, hostNames);

        createVmDeploymentTasks(deploymentInfo, deploymentCfg, pluginVmwareService);

        // In deployment-only mode no cluster, call-home, syslog or system-name tasks are made.
        // Add-SDS-device tasks are also skipped, through the last argument below.
        if (!deploymentInfo.deploymentOnly) {
            createSwitchToClusterModeTask(deploymentCfg, deploymentInfo);
            createCallHomeConfigTask(deploymentCfg, deploymentInfo);
            createSyslogConfigTask(deploymentCfg, deploymentInfo);
            createSetsystemNameTask(deploymentCfg, deploymentInfo);
        }
        // Credential changes and stored credentials apply only to newly deployed VMs, not existing
        // ones.
        createChangeCredentialsTasks(deploymentCfg);
        storeSvmCreds(deploymentCfg);

        // Devices attach to the non-installation-manager VM on each host. If two such tasks share
        // a hostname, the later one wins.
        Map<String, VmDeploymentTask> vmDeploymentTasksMap = new HashMap<>();
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            if (!task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                vmDeploymentTasksMap.put(task.getHostname(), task);
            }
        }

        if (!deploymentInfo.deploymentOnly) {
            if (deploymentInfo.listOfNewProtectionDomains != null) {
                for (PDObjPrxy pdObjPrxy : deploymentInfo.listOfNewProtectionDomains) {
                    deploymentCfg.getCreatePDTasks().add(new CreatePDTask(TaskStatus.NOT_STARTED, pdObjPrxy.pdName));
                }
            }
            List<String> pdsWithDefaultSp = new ArrayList<>();
            if (deploymentInfo.listOfNewStoragePools != null) {
                for (SPObjPrxy spObjPrxy : deploymentInfo.listOfNewStoragePools) {
                    // No create task is made for a "default" pool. A missing protection domain id
                    // is sent as "UNKNOWN".
                    if (!spObjPrxy.spName.equals("default")) {
                        deploymentCfg.getCreateSPTasks()
                                .add(new CreateSPTask(TaskStatus.NOT_STARTED, spObjPrxy.spName, spObjPrxy.pdName,
                                        spObjPrxy.pdID != null ? spObjPrxy.pdID.toString() : "UNKNOWN", spObjPrxy.zeroPadding));
                    } else {
                        pdsWithDefaultSp.add(spObjPrxy.pdName);
                    }
                }
            }

            if (deploymentInfo.listOfNewFs != null) {
                for (FSObjPrxy fs : deploymentInfo.listOfNewFs) {
                    // File systems are deduplicated by protection domain and name, including
                    // repeats within the wizard list.
                    boolean createNewTask = true;
                    for (CreateFSTask existingFSTask : deploymentCfg.getCreateFsTasks()) {
                        if (existingFSTask.getPdName().equals(fs.pdName) && existingFSTask.getFsName().equals(fs.name)) {
                            createNewTask = false;
                            break;
                        }
                    }
                    if (createNewTask) {
                        deploymentCfg.getCreateFsTasks().add(new CreateFSTask(TaskStatus.NOT_STARTED, fs.name, fs.pdName));
                    }
                }
            }
        }

        Map<String, Integer> hostToNumIoBufMap = new HashMap<>();
        for (ESXObjPrxy esxObj : deploymentInfo.listOfESXs) {
            // Hosts optimized for flash get 1 IO buffer, others 3.
            hostToNumIoBufMap.put(esxObj.getName(), esxObj.getOptimizeForFlash() ? 1 : 3);
        }

        Map<String, Integer> hostToRmCacheMap = new HashMap<>(deploymentInfo.listOfESXs.size());
        for (ESXObjPrxy esxObj : deploymentInfo.listOfESXs) {
            hostToRmCacheMap.put(esxObj.getName(), esxObj.getRmCacheInMb());
        }

        createDevicesTasks(deploymentCfg.getCreateDSTasks(), deploymentCfg.getCreateRdmTasks(),
                         deploymentCfg.getCreateVmdkTasks(), deploymentCfg.getAddExistingVmdkTasks(),
                         deploymentCfg.getAddSdsDeviceTasks(), hostsMap,
                         deploymentInfo.listOfDevices, true,
                         deploymentInfo.listOfNewStoragePools,
                         deploymentInfo.listOfESXs,
                         vmDeploymentTasksMap, true,
                         client, hostToNumIoBufMap, hostToRmCacheMap, !deploymentInfo.deploymentOnly);

        Map<String, String> hostNameToDsMap = getHostToDsMap(deploymentInfo, deploymentCfg, hostsMap);
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            task.setDsName(hostNameToDsMap.get(task.getHostname()));
            // RDM tasks were built before the VM datastore was known, so they take it here.
            for (CreateRdmTask createRdmTask : deploymentCfg.getCreateRdmTasks(task.getHostname())) {
                createRdmTask.setDsName(task.getDsName());
            }
        }

        // Must stay after the datastore assignment above, because the size check matches on the VM
        // task's datastore name.
        updateVmdkSize(deploymentCfg, hostsMap);

        // The registered MDM id goes through its string form into a long. A non-numeric value
        // throws NumberFormatException. A null id is passed as null.
        deploymentCfg.setIscsiMapTasks(IscsiMappingService.calcIscsiMapping(deploymentInfo.listOfESXs, client, _mdmService,
                _vmwareService, deploymentInfo.scaleIOClusterObject.registeredMdmId != null ?
                        Long.parseLong(deploymentInfo.scaleIOClusterObject.registeredMdmId.toString()) : null));

        // The decrypted passwords are put on the returned object only after this store call.
        _persistenceService.storeDeploymentConfig(deploymentCfg);

        deploymentCfg.getGeneralConfig().setDecryptedOsPassword(deploymentInfo.passwordForSVM);
        if (deploymentCfg.getAddPrimaryMdmTask() != null) {
            deploymentCfg.getAddPrimaryMdmTask().setDecryptedPassword(deploymentInfo.scaleIOClusterObject.clusterPassword);
        }

        log(LogLevel.INFO, "Finished creating deployment configuration from the data received from UI");

        return deploymentCfg;
    }

    /**
     * Update vmdk size based on Freespace after deployment
     *
     * @param cfg - the deployment config
     * @param hostsMap host to ESX object map
     */
    private void updateVmdkSize(DeploymentConfig cfg, Map<String, ESX> hostsMap) {
        log.info("updateVmdkSize()");
        ServerConfig serverConfig = _persistenceService.getServerConfig();
        for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
            for (VmDeploymentTask vmDepTask : cfg.getVmDeploymentTasks()) {
                // Only VMDKs on the same host and datastore as the SVM are shrunk, so this must
                // run after the VM tasks get their datastore names.
                if (task.getHostname().equals(vmDepTask.getHostname()) &&
                                task.getDsName().equals(vmDepTask.getDsName())) {
                    log.info("updating task " + vmDepTask);
                    // Precondition: the host must be in hostsMap.
                    List<DataStore> existingDatastores = hostsMap.get(vmDepTask.getHostname()).getDatastores();
                    log.info("existingDatastores=" + existingDatastores);
                    for (DataStore ds : existingDatastores) {
                        long reservedSpace = ds.getFreeSpace() - task.getDeviceSize();
                        log.info("reservedSpace=" + reservedSpace + " for ds " + ds.getName());
                        if (ds.getName().equals(task.getDsName())) {
                            // 90 GB
                            if (reservedSpace < 96636764160L) {
                                long devSize = task.getDeviceSize() - serverConfig.getSvmSizeInGbToReserve() * 1073741824L;
                                log.info("devSize set to " + devSize + " on DS " + task.getDsName());
                                task.setDeviceSize(devSize);
                            }
                        }
                    }
                }
            }
        }
    }

    private void createCallHomeConfigTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        // A task is made only when call home is present and turned on. Severity must be non-null,
        // and it is trimmed and lower-cased.
        if (deploymentInfo.callHomeConfiguration != null && deploymentInfo.callHomeConfiguration.getConfigureCallHome()) {
            deploymentCfg.setCallHomeConfigTask(new CallHomeConfigurationTask(TaskStatus.NOT_STARTED, "UNKNOWN",
                    deploymentInfo.callHomeConfiguration.getSmtpHostname(),
                    deploymentInfo.callHomeConfiguration.getSmtpPort(),
                    deploymentInfo.callHomeConfiguration.getSmtpUseTls(),
                    deploymentInfo.callHomeConfiguration.getSmtpUsername(),
                    deploymentInfo.callHomeConfiguration.getSmtpPassword(),
                    deploymentInfo.callHomeConfiguration.getCallHomeUsername(),
                    deploymentInfo.callHomeConfiguration.getCallHomePassword(),
                    deploymentInfo.callHomeConfiguration.getEmailFrom(),
                    deploymentInfo.callHomeConfiguration.getEmailTo(),
                    deploymentInfo.callHomeConfiguration.getCustomerName(),
                    deploymentInfo.callHomeConfiguration.getSeverity().trim().toLowerCase()));
        }
    }

    private void createSyslogConfigTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        if (deploymentInfo.syslogConfiguration != null) {
            deploymentCfg.setSyslogConfigurationTask(new SyslogConfigurationTask(TaskStatus.NOT_STARTED, "UNKNOWN",
                    deploymentInfo.syslogConfiguration.getSyslogServer(),
                    deploymentInfo.syslogConfiguration.getPort(),
                    deploymentInfo.syslogConfiguration.getSyslogFacility()));
        }
    }

    private void createSwitchToClusterModeTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        if (deploymentInfo.scaleIOClusterObject.switchToCluster) {
            deploymentCfg.setSwitchToClusterModeTask(new SwitchToClusterModeTask(TaskStatus.NOT_STARTED));
        }
    }

    private void createSetsystemNameTask(DeploymentConfig deploymentCfg, DeploymentObjPrxy deploymentInfo) {
        // A system name is set only for a new cluster with a non-empty name.
        if (!deploymentInfo.scaleIOClusterObject.isNewCluster) {
            return;
        }
        String clusterName = deploymentInfo.scaleIOClusterObject.clusterName;
        if (clusterName == null || clusterName.isEmpty()) {
            return;
        }
        deploymentCfg.setSetSystemNameTask(new SetSystemNameTask(TaskStatus.NOT_STARTED, clusterName));
    }

    private void createChangeCredentialsTasks(DeploymentConfig deploymentCfg) {
        for (VmDeploymentTask task : deploymentCfg.getVmDeploymentTasks()) {
            if (!task.getExistingVm()) {
                deploymentCfg.getChangeCredentialsTasks().add(new ChangeCredentialsTask(task.getMgmtIp(),
                        TaskStatus.NOT_STARTED, task.getHostname()));
            }
        }
    }
    /**
     * in this method we store the credentials of the newly deployed SVMs in the server configuration
     */
    private void storeSvmCreds(DeploymentConfig cfg) {
        log.info("storeSvmCreds()");
        List<SvmCredentials> credsList = new ArrayList<>();
        String username = "root";
        String decryptedPassword = cfg.getGeneralConfig().getDecryptedOsPassword();
        for (VmDeploymentTask vm : cfg.getVmDeploymentTasks()) {
            if (!vm.getExistingVm()) {
                SvmCredentials svmCreds = new SvmCredentials(vm.getMgmtIp(), username, decryptedPassword);
                credsList.add(svmCreds);
            }
        }
        try {
            log.info("trying to store svm credentials list: " + credsList);
            _persistenceService.storeSvmCredentialsList(credsList);
            log.info("successfully stored svm credentials list");
        } catch (PluginServiceException e) {
            log(LogLevel.ERROR, "Could not store svm creds in serverCfg");
        }
    }

    /**
     * Appends tasks to the given lists and returns how many were added.
     */
    @Override
    public int createDevicesTasks(List<CreateDSTask> dsTasks,
                                  List<CreateRdmTask> rdmTasks,
                                  List<CreateVmdkTask> vmdkTasks,
                                  List<AddExistingVmdkTask> existingVmdkTasks,
                                  List<AddSdsDeviceTask> addSdsDeviceTasks,
                                  Map<String, ESX> hostsMap,
                                  List<DeviceObjPrxy> devices,
                                  boolean calcProtectionDomain,
                                  List<SPObjPrxy> spsFromInstallWizard,
                                  List<ESXObjPrxy> esxsFromInstallWizard,
                                  Map<String, VmDeploymentTask> vmDeploymentTasksMap,
                                  boolean isInstallProcess,
                                  VMwareClient client,
                                  Map<String, Integer> hostToNumIoBufMap,
                                  Map<String, Integer> hostToRmCacheMap,
                                  boolean createAddSdsDeviceTasks) throws PluginServiceException {
        log.info("createDevicesTasks()");
        // With no devices nothing is created and 0 is returned, before the server config is read.
        if (devices == null || devices.isEmpty()) {
            return 0;
        }
        int spareCapacityPercentage;
        int totalTasks = 0;
        // Datastore name index, starting from the last index already used on the hosts. It moves
        // on only after a device that gets a new datastore, so names like "host-ScaleIO_DS-4"
        // don't collide.
        int i = getLastDsNameIdx(hostsMap);
        spareCapacityPercentage = _persistenceService.getServerConfig().getSpareCapacityPercentage();
        log.info("spareCapacityPercentage=" + spareCapacityPercentage);
        Map<String, String> esxToPd = new HashMap<>();
        if (esxsFromInstallWizard != null) {
            for (ESXObjPrxy esx : esxsFromInstallWizard) {
                esxToPd.put(esx.getName(), esx.getProtectionDoamin());
            }
        }
        log.info("esxToPd=" + esxToPd);
        Map<String, List<DeviceObjPrxy>> esxToDevicesMap = createEsxToDevicesMap(devices);
        log.info("esxToDevicesMap=" + esxToDevicesMap);
        // Seed for per-device names. It is incremented once per device across all hosts, so every
        // device handled in one call gets its own "ScaleIO-<hex>" name and
        // "ScaleIO-VMDK-<decimal>" VMDK name.
        int nowHashCode = Math.abs(new Date().hashCode());
        Map<String, String> shortHostNames = calcShortHostNames(hostsMap);
        log.info("shortHostNames=" + shortHostNames);
        for (String host : esxToDevicesMap.keySet()) {

            // Hosts with a null device list, or absent from hostsMap, are skipped with a warning.
            if (esxToDevicesMap.get(host) == null) {
                log.warn(String.format("Received devices list for %s without ESX object from Flex", host));
                continue;
            }
            if (hostsMap.get(host) == null) {
                log.warn(String.format("host %s doesn't exist in the hosts map. skipping.", host));
                continue;
            }
            Map<String, DeviceData> devToDataMap = createDeviceIdToDataMapForEsx(esxToDevicesMap.get(host), hostsMap.get(host),
                    client, spareCapacityPercentage);
            boolean incrementIdx = false;
            log.info("devToDataMap=" + devToDataMap);
            // Precondition: every host with devices needs an entry here. The map leaves out
            // installation-manager VMs, and a missing entry fails on the next line.
            VmDeploymentTask vmDepTask = vmDeploymentTasksMap.get(host);
            log.info("vmDepTask=" + vmDepTask);

            // SDS traffic uses the data IP when there is one, otherwise the management IP.
            String sioIp = vmDepTask.getDataIp() != null && !vmDepTask.getDataIp().isEmpty() ? vmDepTask.getDataIp() : vmDepTask.getMgmtIp();
            String sioIp2 = vmDepTask.getDataIp2();
            log.info("sioIp=" + sioIp + ", sioIp2=" + sioIp2);

            for (String devId : devToDataMap.keySet()) {
                // Computed before the branch so the VMDK, RDM or attach task and the
                // add-SDS-device task for the same device carry the same device name.
                String sioDevName = "ScaleIO-" + Integer.toHexString(nowHashCode);
                DeviceData devData = devToDataMap.get(devId);
                log.info("looking at device " + devData);
                // Four cases per device. VMFS with an existing ScaleIO VMDK gets an attach task.
                // VMFS without one gets a new VMDK on that datastore. No VMFS and createVmdk gets
                // a new datastore plus a VMDK on it. Anything else gets an RDM.
                if (devData.hasVmfs) {
                    log.info("device has vmfs");
                    if (devData.hasSioVmdk) {
                        log.info("device has sio vmdk. creating attach vmdk task.");
                        AddExistingVmdkTask addExistingVmdkTask = new AddExistingVmdkTask(TaskStatus.NOT_STARTED,
                                host, devData.existingVmdkName, devData.datastoreName, null, null, devId, sioDevName, vmDepTask.getMgmtIp());
                        // Falls back to the deployment task's VM id when the task has none.
                        if (addExistingVmdkTask.getVmId() == null) {
                            addExistingVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        existingVmdkTasks.add(addExistingVmdkTask);
                    } else {
                        log.info("device doesn't have sio vmdk. creating a 'create vmdk task'.");
                        CreateVmdkTask createVmdkTask = new CreateVmdkTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-VMDK-" + nowHashCode,
                                devData.datastoreName, null, null, devId, sioDevName, vmDepTask.getMgmtIp(), devData.vmdkSize);
                        if (createVmdkTask.getVmId() == null) {
                            createVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        vmdkTasks.add(createVmdkTask);
                    }
                } else {
                    log.info("device doesn't have vmfs");
                    if (devData.createVmdk) {
                        log.info("creating a new datastore task");
                        // Need to create a new data store and then a new vmdk
                        CreateDSTask newCreateDsTask = new CreateDSTask(TaskStatus.NOT_STARTED,
                                host + "-ScaleIO_DS-" + i, host, devId);
                        dsTasks.add(newCreateDsTask);
                        // A new datastore counts as an extra task, so this device adds 2 to the
                        // total, or 3 with its add-SDS-device task.
                        totalTasks++;

                        log.info("creating a new vmdk task");
                        CreateVmdkTask newCreateVmdkTask = new CreateVmdkTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-VMDK-" + nowHashCode,
                                newCreateDsTask.getDsName(), null, null, devId, sioDevName, vmDepTask.getMgmtIp(), devData.vmdkSize);
                        if (newCreateVmdkTask.getVmId() == null) {
                            newCreateVmdkTask.setVmId(vmDepTask.getVmId());
                        }
                        vmdkTasks.add(newCreateVmdkTask);

                        incrementIdx = true;
                    } else {
                        log.info("creating an rdm task");
                        // Need to create an rdm
                        CreateRdmTask newCreateRdmTask = new CreateRdmTask(TaskStatus.NOT_STARTED,
                                host, "ScaleIO-RDM-" + nowHashCode,
                                vmDepTask.getDsName(), null, null, devId, sioDevName, vmDepTask.getMgmtIp());
                        if (newCreateRdmTask.getVmId() == null) {
                            newCreateRdmTask.setVmId(vmDepTask.getVmId());
                        }
                        rdmTasks.add(newCreateRdmTask);
                    }
                }
                totalTasks++;
                if (incrementIdx) {
                    i++;
                }

                // An add-SDS-device task is made only when the caller asks for it and the device
                // has a storage pool. The protection domain is filled in only when
                // calcProtectionDomain is set.
                if (createAddSdsDeviceTasks) {
                    log.info("creating add sds device task");
                    String spName, pdName;
                    if (devData.storagePool != null) {
                        spName = devData.storagePool;
                        pdName = null;
                        if (calcProtectionDomain) {
                            pdName = esxToPd.get(host);
                        }
                        log.info("spName=" + spName + ", pdName=" + pdName);

                        AddSdsDeviceTask newAddSdsDeviceTask = new AddSdsDeviceTask(TaskStatus.NOT_STARTED,
                                devId, null, sioIp, sioIp2,
                                pdName, spName, host, shortHostNames.get(host),
                                vmDepTask.getFaultSetName(), sioDevName, hostToNumIoBufMap != null ? hostToNumIoBufMap.get(host) : 3,
                                hostToRmCacheMap != null ? hostToRmCacheMap.get(host) : null, vmDepTask.getVmId());
                        addSdsDeviceTasks.add(newAddSdsDeviceTask);
                        totalTasks++;
                    }
                }
                nowHashCode++;
            }
        }

        return totalTasks;
    }

}
