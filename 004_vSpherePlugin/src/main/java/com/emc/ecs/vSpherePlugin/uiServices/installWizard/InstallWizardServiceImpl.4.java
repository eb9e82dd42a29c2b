package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallWizardServiceImpl implements InstallWizardService {

    private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    private final MdmService _mdmService;
    private final PersistenceService _persistenceService;
    private final UserSessionService _userSessionService;
    private final IVMwareService _vmwareService;
    private final MdmCmdService _mdmCmdService;
    private final EsxSshService esxSshService;

    private static String NFS = "NFS";

    public enum LogLevel {INFO, DEBUG, ERROR}

    private Map<String, String> getHostToDsMap(DeploymentObjPrxy deploymentInfo, DeploymentConfig deploymentCfg, Map<String, ESX> hostsMap) throws PluginServiceException {
        log(LogLevel.INFO, "Connecting to vCenter " + deploymentCfg.getGeneralConfig().getvCenterName() + " to calculate the datastores on which the SVMs will be stored");
        Map<String, String> hostNameToDsMap = new HashMap<>();

        Map<String, String> manualDs = new HashMap<>();
        // A null or empty datastore means no manual choice for that host.
        for (ESXObjPrxy esx : deploymentInfo.listOfESXs) {
            if (esx.getDatastore() != null && esx.getDatastore().length() > 0)
                manualDs.put(esx.getName(), esx.getDatastore());
        }
        log.info("manualDs=" + manualDs);

        // SVM size to reserve, converted from GB to bytes
        long vmSize = _persistenceService.getServerConfig().getSvmSizeInGbToReserve() * 1073741824L;
        log.info("vmSize =" + vmSize);

        List<String> problematicHosts = new ArrayList<>();
        Set<String> hostsWithNewSvms = new HashSet<>();
        // Existing VMs need no new SVM space, so only tasks that create a VM mark their host.
        for (VmDeploymentTask deployTask : deploymentCfg.getVmDeploymentTasks()) {
            if (!deployTask.getExistingVm()) {
                hostsWithNewSvms.add(deployTask.getHostname());
            }
        }

        log.info("hostsWithNewSvms=" + hostsWithNewSvms);

        // Get Datastore To put the VM on.
        hostLoop:
        for (ESX host : hostsMap.values()) {
            log(LogLevel.INFO, "Start searching datastore to store SVM for host " + host.getName());
            //For hosts where svm deployment is not required
            if (!hostsWithNewSvms.contains(host.getName())) {
                //Check if there is available space for devices
                List<String> availableDatastoresForDevice = getAvailableDatastores(1073741824L, host.getDatastores());

                // Hosts that get no new SVM only need 1 GiB for devices. Failing that is logged
                // but does not block deployment.
                if (availableDatastoresForDevice != null && !availableDatastoresForDevice.isEmpty()) {
                    log.debug(String.format("Found datastore: %s", availableDatastoresForDevice.get(0)));
                    hostNameToDsMap.put(host.getName(), availableDatastoresForDevice.get(0));
                    log.info(String.format("No SVM deployment is needed for host %s - selected DS for devices is %s", host.getName(), availableDatastoresForDevice.get(0)));
                } else {
                    log.warn(String.format("Can't find datastore to host device on ESX host %s", host.getName()));
                }
                continue;
            }

            //In case a datastore configured completely manually by the user
            if (manualDs.containsKey(host.getName())) {
                log(LogLevel.INFO, String.format("Found manually configured DS %s for ESX %s", manualDs.get(host.getName()), host.getName()));
                hostNameToDsMap.put(host.getName(), manualDs.get(host.getName()));
                continue;
            }

            //In case of need to deploy SVM on this host
            List<DataStore> datastores = host.getDatastores();
            log.info("datastores=" + datastores);
            List<String> availableDatastores = getAvailableDatastores(vmSize, datastores);
            String dsNameWithSpareCapacityProblem = null;
            if (availableDatastores != null && !availableDatastores.isEmpty()) {
                //loop on all available datastores(that have enough free space) and return the first one with expected capacity >= 90GB
                for (String dsName : availableDatastores) {
                    boolean foundTask = false;
                    for (CreateVmdkTask task : deploymentCfg.getCreateVmdkTasks()) {
                        if (task.getHostname().equals(host.getName()) && task.getDsName().equals(dsName)) {
                            foundTask = true;
                            DataStore ds = getDatastoreDetails(datastores, dsName);
                            if (ds != null) {
                                // Room left for the device VMDK once the SVM reservation is taken
                                // out of the same datastore.
                                long expectedVmdkSize = calcExpectedVmdkSize(ds.getCapacity(), ds.getFreeSpace()) - (_persistenceService.getServerConfig().getSvmSizeInGbToReserve() * 1073741824L);
                                // 96636764160 bytes is 90 GiB (90 × 1073741824). A datastore below
                                // that is kept as a fallback and the search moves on; when several
                                // fall short, the last one checked is kept.
                                if (expectedVmdkSize < 96636764160L) {
                                    dsNameWithSpareCapacityProblem = dsName;
                                    continue;
                                }

                                log(LogLevel.INFO, "Found datastore " + dsName + " for host " + host.getName());
                                hostNameToDsMap.put(host.getName(), dsName);
                                continue hostLoop;
                            }
                        }
                    }

                    // A datastore with no VMDK task for this host is accepted at once, without the
                    // 90 GiB check.
                    if (!foundTask) {
                        log(LogLevel.INFO, "Found datastore " + dsName + " for host " + host.getName());
                        hostNameToDsMap.put(host.getName(), dsName);
                        continue hostLoop;
                    }
                }
            } else {
                log(LogLevel.ERROR, "Could not find datastore with enough free space to create SVM for host " + host.getName());
                problematicHosts.add(host.getName());
            }

            // In case where there isn't a Datastore that "Expected Size >= 90G", use one below 90G that has enough space for SVM.
            if (dsNameWithSpareCapacityProblem != null) {
                log(LogLevel.INFO, "Found datastore " + dsNameWithSpareCapacityProblem + " for host " + host.getName());
                hostNameToDsMap.put(host.getName(), dsNameWithSpareCapacityProblem);
            }
        }

        // Thrown only after every host is scanned, so the error lists all hosts lacking space, not
        // just the first.
        if (!problematicHosts.isEmpty()) {
            log(LogLevel.ERROR, "Cannot start deployment process since there is not enough space to store all the SVMs");
            throw new PluginServiceException(ErrorCode.CANNOT_RETRIEVE_DS_TO_STORE_SVM, problematicHosts);
        }

        return hostNameToDsMap;
    }

    /**
     * Returns the first datastore with this exact name, or null when none matches.
     */
    private DataStore getDatastoreDetails(List<DataStore> datastores, String dsName) {
        DataStore retVal = null;
        for (DataStore ds : datastores) {
            if (ds.getName().equals(dsName)) {
                return ds;
            }
        }
        return retVal;
    }


    @Override
    public List<String> getAvailableDatastores(long neededSizeInBytes, List<DataStore> hostDatastores) {
        log.info("getAvailableDatastores(:neededSizeInBytes = [" + neededSizeInBytes + "], hostDatastores = [" + hostDatastores + "]" + ")");

        List<String> retList = new ArrayList<>();
        List<String> vmfsDatastores = new ArrayList<>();
        List<String> nfsDatastores = new ArrayList<>();

        for (DataStore ds : hostDatastores) {
            // Only writable datastores with a known type and strictly more free space than needed
            // qualify. An NFS match has its free space reduced in place on the host's own
            // DataStore object, so later checks in the same run see that space as taken. A non-NFS
            // match ends the scan, so datastores after the first qualifying VMFS one are never
            // considered.
            if (!ds.isReadOnly() && ds.getFreeSpace() > neededSizeInBytes && null != ds.getType()) {
                if (!ds.getType().toUpperCase().equals(NFS)) {
                    vmfsDatastores.add(ds.getName());
                    //break loop and return
                    break;
                } else {
                    nfsDatastores.add(ds.getName());
                    //reduce datastore size for further calculations
                    ds.setFreeSpace(ds.getFreeSpace() - neededSizeInBytes);
                }
            }
        }

        // Non-NFS names come first, so callers taking index 0 get the VMFS datastore ahead of any
        // NFS datastores seen before it.
        retList.addAll(vmfsDatastores);
        retList.addAll(nfsDatastores);

        log(LogLevel.INFO, String.format("Detected available datastores: %s", retList));
        return retList;
    }

    private List<ESX> getHostsDataFromVcenter(VMwareClient client, List<String> hostNames) throws PluginServiceException {
        try {
            log.info("getHostsDataFromVcenter(:client = [" + client + "], hostNames = [" + hostNames + "]" + ")");
            int paralellizmLimit = _persistenceService.getParallelismLimit();
            // Worker count is the smaller of the host count and the parallelism limit, so 3 hosts
            // with a limit of 10 use 3 workers.
            List<ESX> hosts = _vmwareService.getHostsData(client, hostNames, hostNames.size() < paralellizmLimit ? hostNames.size() : paralellizmLimit, true, true);
            log(LogLevel.INFO, "Received hosts data from the vCenter: " + hosts);
            return hosts;
        } catch (RemoteException e) {
            log(LogLevel.ERROR, "Could not retrieve hosts data from the vCenter", e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
        }
    }

    /**
     * Returns the next free suffix for "-ScaleIO_DS-" names. With "a-ScaleIO_DS-3" and
     * "b-ScaleIO_DS-7" it returns 8, and it returns 1 when no name matches. A non-numeric suffix
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int getLastDsNameIdx(Map<String, ESX> hosts) {
        int retVal = 1;
        for (ESX esx : hosts.values()) {
            List<DataStore> datastores = esx.getDatastores();
            for (DataStore ds : datastores) {
                String dsName = ds.getName();
                int dsPrefixIdx = dsName.indexOf("-ScaleIO_DS-");
                if (dsPrefixIdx > -1) {
                    String idxString = dsName.substring(dsPrefixIdx + "-ScaleIO_DS-".length(), dsName.length());
                    int currentIdx = Integer.parseInt(idxString);
                    if (currentIdx >= retVal) {
                        retVal = currentIdx + 1;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Runnable that deploys the cluster and then starts the non-cluster and ESX SDC installers.
     */
    public class Installer implements Runnable {
        private GeneralConfig generalConfig;
        private ExecutorService vmsDeploymentExecutor;
        private ExecutorService serverPoolExecutor;
        private ExecutorService sdcPoolExecutor;
        private ExecutorService sdsPoolExecutor;
        private ExecutorService clusterPoolExecutor;
        private Object templateListLock = new Object();
        private List<String> availableTemplateIds;
        private Object availableVmdksLock = new Object();
        private List<String> availableVmdks = new ArrayList<>();
        private PluginVmwareService pluginVmwareService;

        private DeviceTasksMngr deviceTasksMngr;

        /**
         * When the vCenter is not in the user's session, or the connection fails, deviceTasksMngr
         * and pluginVmwareService stay null and no executors are created, even though run() relies
         * on them.
         */
        public Installer(GeneralConfig generalConfig, boolean isDeploymentProcess, String vCenterUsername, String vCenterPassword, DeviceTasksMngr deviceTaskMngrParam) {
            log.info("Installer(:generalConfig = [" + generalConfig + "], isDeploymentProcess = " +
                    "[" + isDeploymentProcess + "], vCenterUsername = [" + vCenterUsername + "], vCenterPassword =" +
                    " [****], deviceTaskMngrParam = [" + deviceTaskMngrParam + "]" + ")");
            this.generalConfig = generalConfig;
            String vCenterName = generalConfig.getvCenterName();
            UserSession session = _userSessionService.getUserSession();
            ServerInfo[] serversInfo = session.serversInfo;
            String url = null;
            log.info("vCenterName=" + vCenterName);
            for (ServerInfo serverInfo : serversInfo) {

                // vCenter names are matched case-insensitively against the session's servers, and
                // the first match wins.
                if (vCenterName.equalsIgnoreCase(serverInfo.name)) {
                    url = serverInfo.serviceUrl;
                    log.info("found url " + url);
                    break;
                }
            }
            if (url == null) {
                log(LogLevel.ERROR, "Cannot retrieve userSession for vCenter " + vCenterName);
                deviceTasksMngr = null;
                pluginVmwareService = null;
                return;
            }
            try {
                ServerConfig serverConfig = _persistenceService.getServerConfig();
                pluginVmwareService = new PluginVmwareService(_vmwareService, url, vCenterUsername, vCenterPassword, serverConfig.getParalellismLimit().intValue(), serverConfig.getVmwareTimeoutInMinutes());

            } catch (PluginServiceException e) {
                log(LogLevel.ERROR, "Cannot connect to the vCenter", e);
                return;
            }

            // A non-deployment run reuses the caller's task manager and loads the current VMDK
            // list. A deployment gets a fresh manager.
            if (!isDeploymentProcess) {
                deviceTasksMngr = deviceTaskMngrParam;
                availableVmdks = getAvailableVmdkFiles();
            } else {
                deviceTasksMngr = new InstallDeviceTaskMngrImpl(_persistenceService);
            }

            if (isDeploymentProcess) {
                synchronized (templateListLock) {
                    availableTemplateIds = new ArrayList<>();
                    availableTemplateIds.addAll(generalConfig.getTemplateIds());
                }
                // One deployment thread per template, and at least one when the list is null or
                // empty.
                int threadsNum = 1;
                if (generalConfig.getTemplateIds() != null && !generalConfig.getTemplateIds().isEmpty()) {
                    threadsNum = generalConfig.getTemplateIds().size();
                }
                vmsDeploymentExecutor = Executors.newFixedThreadPool(threadsNum);
            }

            //create new thread pools only in case it is deployment
            if (isDeploymentProcess) {
                // Only a deployment creates the worker pools; otherwise they stay null.
                createThreadPools();
            }
        }

        private void createThreadPools() {
            try {
                int hostsNum = _persistenceService.getDeploymentConfig().getVmDeploymentTasks().size();
                int sdcNum = _persistenceService.getDeploymentConfig().getInstallVibTasks().size() + _persistenceService.getDeploymentConfig().getSdcInstallTasks().size();
                int sdsNum = _persistenceService.getDeploymentConfig().getSdsInstallTasks().size();

                // total counts SVM, SDC and SDS tasks, so the three shares add up to roughly the
                // parallelism limit. Rounding up can exceed it by a few threads.
                int total = hostsNum + sdcNum + sdsNum;
                int maxThreadNum = _persistenceService.getParallelismLimit();
                serverPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(hostsNum, maxThreadNum, total, "SVMs"));
                sdcPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(sdcNum, maxThreadNum, total, "SDCs"));
                sdsPoolExecutor = Executors.newFixedThreadPool(calcPoolSize(sdsNum, maxThreadNum, total, "SDSs"));
                clusterPoolExecutor = Executors.newFixedThreadPool(3);
            } catch (PluginServiceException e) {
                log.error("Failed to read from deployment config. Create thread pools with default size 1", e);
                serverPoolExecutor = Executors.newFixedThreadPool(1);
                sdcPoolExecutor = Executors.newFixedThreadPool(1);
                sdsPoolExecutor = Executors.newFixedThreadPool(1);
                clusterPoolExecutor = Executors.newFixedThreadPool(3);
            }
        }

        /**
         * Gives each pool a share of maxThreadNum in proportion to its task count, rounded up and
         * capped at the task count. For example, 4 tasks out of 20 with a limit of 10 give
         * ceil(2.0) = 2. Zero tasks still yield 1 because Executors.newFixedThreadPool rejects a
         * size below 1.
         */
        private int calcPoolSize(int tasksNum, int maxThreadNum, int total, String nameForLog) {
            if (tasksNum == 0) {
                log.debug(String.format("Creating new thread pool for %s with size = 1", nameForLog));
                return 1;
            }
            int res = (int) Math.min(Math.ceil((double) tasksNum * maxThreadNum / total), tasksNum);
            log.debug(String.format("Creating new thread pool for %s with size = %s", nameForLog, res));
            return res;
        }

        @Override
        public void run() {
            boolean succeeded = deployScaleIOCluster();

            // The VMDK list is refreshed before success is checked, so it reflects the cluster
            // state even after a failed deployment. The swap is done under availableVmdksLock.
            List<String> availableVmdkFiles = getAvailableVmdkFiles();
            synchronized (availableVmdksLock) {
                availableVmdks = availableVmdkFiles;
            }

            if (!succeeded) {
                log.warn("deploying scaleio cluster failed. stopping deployment.");
                return;
            }

            DeploymentConfig cfg;
            try {
                cfg = _persistenceService.getDeploymentConfig();
            } catch (PluginServiceException e) {
                log.error("Failed to read Non-cluster deployment tasks from the deployment.cfg", e);
                return;
            }
            List<VmDeploymentTask> deployTasks = cfg.getNonClusterDeploymentTasks();

            for (VmDeploymentTask task : deployTasks) {
                log.info("Starting non cluster installer for ip " + task.getMgmtIp());

                // Non-cluster installers run on the SVM pool, and only after the cluster
                // deployment has succeeded.
                serverPoolExecutor.execute(new NonClusterInstaller(task));
            }

            // SDC installation on ESX starts only when install-VIB tasks exist, and it runs on the
            // SDC pool.
            if (cfg.getInstallVibTasks() != null && !cfg.getInstallVibTasks().isEmpty()) {
                log.info("creating esx sdc installer");
                EsxSdcInstaller esxSdcInstaller = new EsxSdcInstaller(pluginVmwareService, _mdmService, _persistenceService, esxSshService, _mdmCmdService, sdcPoolExecutor);
                esxSdcInstaller.startProcess();
            }
        }


        /**
         * Ensures SCSI controllers exist on buses 0 to 3 and returns true when any were added,
         * meaning the VM needs a reboot. Errors are logged, not thrown. After a failed add, the
         * result still reports whether earlier adds succeeded.
         */
        private boolean createControllersIfMissing(String vmMorId, VmDeploymentTask task) {
            boolean retrievedControllers = false;
            boolean needToReboot = false;
            try {
                log(task, LogLevel.INFO, "Retreiving SCSI controllers on vm " + vmMorId);
                Map<Integer, List<Integer>> scsiControllersFreeUnits
                        = pluginVmwareService.getScsiControllersFreeUnits(vmMorId);
                retrievedControllers = true;
                log(task, LogLevel.INFO, "Retreived SCSI controllers on vm " + vmMorId + " : " + scsiControllersFreeUnits);

                // make sure SCSI controllers exist on bus numbers 0-3
                Set<Integer> controllersToCreate = new HashSet<>();
                controllersToCreate.add(0);
                controllersToCreate.add(1);
                controllersToCreate.add(2);
                controllersToCreate.add(3);
                // Buses already present in the free-unit map are dropped, so only missing
                // controllers are added.
                controllersToCreate.removeAll(scsiControllersFreeUnits.keySet());
                for (Integer busNum : controllersToCreate) {
                    log(task, LogLevel.INFO, "Adding SCSI controller on vm " + vmMorId + ", bus " + busNum);
                    pluginVmwareService.addScsiController(vmMorId, busNum);
                    log(task, LogLevel.INFO, "Added SCSI controller on vm " + vmMorId + ", bus " + busNum);
                    needToReboot = true;
                }
            } catch (PluginServiceException e) {
                log(task, LogLevel.ERROR, retrievedControllers ? "Failed to add SCSI controllers" : "Failed to retrieve SCSI controllers", e);
            }
            return needToReboot;
        }
    }
}
