package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.DeviceTasksMngr;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DiskPartition;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the install wizard. It reads hosts, devices and datastores through a vCenter connection
 * built from the current user session, and runs install work through the inner Installer.
 */
public class InstallWizardServiceImpl implements InstallWizardService
{
    /** The logger. */
    private static final EcsLogger            log                = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);

    /** The persistence service. */
    private final PersistenceService          _persistenceService;

    /** The user session service. */
    private final UserSessionService          _userSessionService;

    /** The vmware service. */
    private final IVMwareService              _vmwareService;


    public enum LogLevel {
        INFO,
        DEBUG,
        ERROR;

    }
    /**
     * Runnable install job. The deployment task list it works on is read and updated through
     * deviceTasksMngr.
     */
    public class Installer implements Runnable
    {
        private List<String>            availableVmdks                   = new ArrayList<String>();

        /** The pluginVmwareService. */
        private PluginVmwareService               pluginVmwareService;
        private DeviceTasksMngr         deviceTasksMngr;

        /**
         * Works on one VM deployment task; its host name selects which RDM, VMDK and datastore
         * tasks are read.
         */
        public class SDSDeployer implements Runnable

        {
            // SDS specifics
            private VmDeploymentTask sdsVmDeploymentTask;
            /**
             * Only set in the code shown here, through setIsInstallProcess.
             */
            private boolean isInstallProcess;

            /**
             * Gets the rdm device spec creations.
             *
             * @param controllersMap the controller map
             * @return the rdm device specs
             * @throws MethodInterruptedException if the tasks cannot be read or no free slot is found
             */
            private LinkedList<RdmDeviceCreationSpec> getRdmDeviceCreationSpecs(Map<Integer, List<Integer>> controllersMap)
                    throws
                    MethodInterruptedException
            {
                // Starts as SUCCESS; the error code is set only just before a
                // MethodInterruptedException is thrown.
                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                LinkedList<RdmDeviceCreationSpec> rdmDeviceCreationSpecs = new LinkedList<RdmDeviceCreationSpec>();
                try
                {
                    List<CreateRdmTask> createRdmTasks = deviceTasksMngr.getCreateRdmTasks(sdsVmDeploymentTask
                            .getHostname());
                    // An empty task list gives an empty spec list and no log line.
                    if (!createRdmTasks.isEmpty())
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Getting rdm device creation specs");
                    for (CreateRdmTask task : createRdmTasks)
                    {
                        // A free bus/slot is first sought with getDevicePlacement(controllersMap,
                        // 1, 3) and only then with (0, 0). If both return null, the whole spec
                        // list is abandoned with
                        // VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER rather than skipping
                        // the one task.
                        AbstractMap.SimpleEntry<Integer, Integer> devicePlacement = getDevicePlacement(controllersMap, 1, 3);
                        if (devicePlacement == null)
                        {
                            devicePlacement = getDevicePlacement(controllersMap, 0, 0);
                            if (devicePlacement == null)
                            {
                                log(sdsVmDeploymentTask, LogLevel.ERROR,
                                        "failed to retrieve bus/slot for " + task.getHostname() + " :"
                                                + task.getVmdkName());
                                result
                                        .setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_AVAILABLE_SLOTS_FROM_VCENTER);
                                throw new MethodInterruptedException(result);
                            }
                        }
                        log(sdsVmDeploymentTask, LogLevel.INFO, "slot for " + task.getDeviceId() + ":"
                                + devicePlacement.getKey() + "," + devicePlacement.getValue());

                        // The VMDK file name is the task's VMDK name with ".vmdk" appended. Specs
                        // are added in task order.
                        RdmDeviceCreationSpec rdmDeviceCreationSpec = new RdmDeviceCreationSpec(task.getDsName(), task
                                .getVmdkName()
                                + ".vmdk", devicePlacement.getKey(), devicePlacement.getValue(), task.getDeviceId());
                        rdmDeviceCreationSpecs.add(rdmDeviceCreationSpec);
                    }
                }
                catch (PluginServiceException e)
                {
                    result.setErrorCode(e.getErrorCode());
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Failed to get rdm creation specs", e);
                    throw new MethodInterruptedException(result);
                }
                return rdmDeviceCreationSpecs;
            }


            private long getVmdkSize(CreateVmdkTask task)
            {
                long TEN_GB_IN_KB = 10485760L;
                // Integer division, then 10485760 (10 × 1024 × 1024) is taken off. For example,
                // 107374182400 / 1024 = 104857600, minus 10485760 gives 94371840. Device sizes
                // below 10737418240 give a negative result, since nothing clamps it.
                return (task.getDeviceSize() / 1024) - TEN_GB_IN_KB;
            }

            /**
             * Creates the datastores defined for that vm. <br>
             * If datastore was successfully created - set the tasks's status to SUCCEEDED <br>
             * If datastore already exists - set the tasks's status to SUCCEEDED <br>
             * If datastore creation failed - set the tasks's status to FAILED, with error code and text
             *
             * @throws MethodInterruptedException
             */
            private void createDatastores() throws MethodInterruptedException
            {

                CommandResult result = new CommandResult(ErrorCode.SUCCESS);
                List<CreateDSTask> createDsTasks;
                try
                {
                    createDsTasks = deviceTasksMngr.getCreateDsTasks(sdsVmDeploymentTask.getHostname());
                }
                catch (PluginServiceException e)
                {
                    // The cause of the read failure is not kept; the caller sees only
                    // CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG.
                    log(sdsVmDeploymentTask, LogLevel.ERROR, "Unable to get tasks from deployment config file");
                    result.setErrorCode(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG);
                    throw new MethodInterruptedException(result);
                }
                // With no tasks the method returns quietly, without the "Starting" log line.
                if (createDsTasks.size() == 0)
                {
                    return;
                }
                log(sdsVmDeploymentTask, LogLevel.INFO, "Starting to create datastores");
                for (CreateDSTask createDSTask : createDsTasks)
                {
                    // check if process was flagged to be stopped
                    interruptIfProcessStopped();

                    try
                    {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Creating datastore " + createDSTask.getDsName());
                        // Create the datastore according to the details in the task list
                        pluginVmwareService.createDatastore(createDSTask.getHostname(), createDSTask.getDsName(),
                                createDSTask.getDeviceId());
                        log(sdsVmDeploymentTask, LogLevel.INFO, "Created datastore " + createDSTask.getDsName());
                        // if the creation was successful, set the task's status to SUCCESS
                        createDSTask.setStatus(TaskStatus.SUCCEEDED);
                    }
                    catch (DatastoreAlreadyExistsException dsAlreadyExistsException)
                    {
                        log(sdsVmDeploymentTask, LogLevel.INFO, "The datastore " + createDSTask.getDsName()
                                + " already exists, update the task state to SUCCESS");
                        createDSTask.setStatus(TaskStatus.SUCCEEDED);
                    }
                    catch (Exception e)
                    {
                        log(sdsVmDeploymentTask, LogLevel.ERROR, "Couldn't create datastore "
                                + createDSTask.getDsName(), e);
                        result.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_DATASTORE);
                        result.setEventData(formatErrorDetails(e.getMessage()));
                        createDSTask.setStatus(TaskStatus.FAILED);
                        createDSTask.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_DATASTORE);
                        createDSTask.setErrorDetails(formatErrorDetails(e.getMessage()));
                    }
                    // Update the task list status
                    try
                    {
                        deviceTasksMngr.updateTaskStatus(createDSTask);
                    }
                    catch (PluginServiceException updateConfigException)
                    {
                        log(sdsVmDeploymentTask, LogLevel.ERROR, "Unable to update deployment configuration file",
                                updateConfigException);
                        result.setErrorCode(ErrorCode.CANNOT_UPDATE_DEPLOYMENT_CFG);
                        throw new MethodInterruptedException(result);
                    }
                }
            }



            public void setIsInstallProcess(boolean isInstallProcess)
            {
                this.isInstallProcess = isInstallProcess;
            }


        }

        public List<String> getAvailableVmdkFiles()
        {
            log.info("getAvailableVmdkFiles()");
            // This local list, not the Installer field of the same name, is filled and returned;
            // the field is left unchanged.
            List<String> availableVmdks = new ArrayList<String>();
            // retrieve add existing vmdk tasks from deployment configuration file;
            List<AddExistingVmdkTask> attachVmdkTasks;
            try
            {
                attachVmdkTasks = deviceTasksMngr.getAddExistingVmdkTasks(null);
                // No tasks, or a null list, gives an empty result instead of an error.
                if (attachVmdkTasks == null || attachVmdkTasks.isEmpty())
                {
                    return availableVmdks;
                }
            }
            catch (PluginServiceException e)
            {
                log(LogLevel.ERROR, "Could not get Add Existing VMDK tasks", e);
                return availableVmdks;
            }

            List<String> vmdks = new ArrayList<String>();
            for (AddExistingVmdkTask task : attachVmdkTasks)
            {
                vmdks.add(task.getVmdkName());
            }

            availableVmdks = pluginVmwareService.getAvailableVmdkFiles(vmdks, attachVmdkTasks);
            log.info("available vmdks: " + availableVmdks);
            return availableVmdks;
        }


    }

    /**
     * Matching is exact and case-sensitive. Null and any unknown string both give UNDEFINED;
     * "MDM1" and "MDM2" give the primary and secondary MDM.
     */
    private ScaleIORole transformRole(String role)
    {
        if (role == null)
            return ScaleIORole.UNDEFINED;
        else if (role.equals("MDM1"))
            return ScaleIORole.PRIMARY_MDM;
        else if (role.equals("MDM2"))
            return ScaleIORole.SECONDARY_MDM;
        else if (role.equals("TB"))
            return ScaleIORole.TB;
        else if (role.equals("SDS"))
            return ScaleIORole.SDS;
        else if (role.equals("SDC"))
            return ScaleIORole.SDC;
        else if (role.equals("ISCSI_TARGET"))
            return ScaleIORole.ISCSI_TARGET;
        else if (role.equals("LIA"))
            return ScaleIORole.LIA;
        else if (role.equals("CALL_HOME"))
            return ScaleIORole.CALL_HOME;

        return ScaleIORole.UNDEFINED;
    }

    /**
     * Connect to VCenter server.
     *
     * @param vCenterName the v center name
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    @Override
    public VMwareClient connectToVCenter(String vCenterName) throws PluginServiceException
    {
        UserSession session = _userSessionService.getUserSession();
        return connectToVCenter(vCenterName, session);
    }

    /**
     * Connect to first VCenter server.
     *
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    private VMwareClient connectToFirstVCenter() throws PluginServiceException
    {
        UserSession session = _userSessionService.getUserSession();
        return connectToVCenter(null, session);
    }

    /**
     * Connect to named VCenter server.
     *
     * @param vCenterName the v center name
     * @param session the session
     * @return the v center service
     * @throws PluginServiceException the base exception
     */
    private VMwareClient connectToVCenter(String vCenterName, UserSession session) throws PluginServiceException
    {
        String vCenterUrl;
        String vCenterSessionId;
        VMwareClient vCenter;

        // The session is needed for its server list, which supplies each vCenter's service URL and
        // session cookie.
        if (session == null)
        {
            log(LogLevel.ERROR, "Cannot connect to vCenter " + vCenterName + " (received userSession = null)");
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);

        }
        vCenterUrl = null;
        vCenterSessionId = null;
        // in case several vCenter are connected we can use the vCenter name to filter
        ServerInfo[] serversInfo = session.serversInfo;

        // With a null name the first server in serversInfo is taken. With a name, the match
        // ignores case and the loop keeps going, so the last matching server wins. An empty array
        // leaves the URL null and ends in VCENTER_NOT_FOUND.
        for (ServerInfo serverInfo : serversInfo)
        {
            if (vCenterName == null)
            {
                vCenterUrl = serverInfo.serviceUrl;
                vCenterSessionId = serverInfo.sessionCookie;
                break;
            }

            if (vCenterName.equalsIgnoreCase(serverInfo.name))
            {
                vCenterUrl = serverInfo.serviceUrl;
                vCenterSessionId = serverInfo.sessionCookie;
            }
        }

        // Both the URL and the session cookie are needed for connect; if either is missing for the
        // chosen server, the result is VCENTER_NOT_FOUND.
        if (vCenterUrl == null || vCenterSessionId == null)
        {
            log(LogLevel.ERROR, "Cannot retrieve userSession for vCenter " + vCenterName);
            throw new PluginServiceException(ErrorCode.VCENTER_NOT_FOUND);
        }

        log(LogLevel.INFO, "Connecting to vCenter " + vCenterName);
        try
        {
            vCenter = _vmwareService.connect(vCenterUrl, vCenterSessionId);
        }
        catch (MalformedURLException e)
        {
            log(LogLevel.ERROR, "Was unable to connect to vCenter " + vCenterName, e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());
        }
        catch (RemoteException e)
        {
            log(LogLevel.ERROR, "Was unable to connect to vCenter " + vCenterName, e);
            throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());

        }
        log(LogLevel.INFO, "Connected to vCenter " + vCenterName);
        return vCenter;
    }

    /**
     * Gets the available devices for ESX servers.
     *
     * @param hostNames List of Host names
     * @return the available devices for hosts.
     */
    @Override
    public CommandResult getDevicesForHosts(String vCenterName, List<String> hostNames, String svmId)
    {
        log.info("getDevicesForHosts(" +
                ":vCenterName = [" + vCenterName + "]," +
                " hostNames = [" + hostNames + "], " +
                "svmId = [" + svmId + "]" +
                ")");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);

        VMwareClient client;
        try
        {
            client = connectToVCenter(vCenterName);
        }
        catch (PluginServiceException e)
        {
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
            return result;
        }
        List<ESX> esxs;
        try
        {
            log(LogLevel.INFO, String.format("Call _vmwareService.getHostsData() for: %s", hostNames));
            int parallelismLimit = _persistenceService.getParallelismLimit();
            // The parallelism passed on is min(hostNames.size(), limit). With 3 hosts and a limit
            // of 10 it is 3; with 20 hosts it is 10. hostNames must not be null here.
            esxs = _vmwareService.getHostsData(client, hostNames, hostNames.size() < parallelismLimit ?
                    hostNames.size() : parallelismLimit, true, true);
            log(LogLevel.INFO, "Received hosts data");
        }
        catch (RemoteException e)
        {
            log(LogLevel.ERROR, "Failed to receive hosts data", e);
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
            return result;
        }
        // create one entry per esx including the device details
        List<EsxForView> retList = new ArrayList<EsxForView>();
        // One EsxForView is built per host returned, in the order getHostsData gives them.
        for (final ESX esx : esxs)
        {
            log(LogLevel.INFO, String.format("Start inspecting ESX %s", esx.getName()));
            EsxForView esxForView = new EsxForView(esx.getName(), esx.getIps(), esx.getDatacenterName(),
                    esx.getClusterName(), esx.getVirtualNics(),
                    esx.getConnectionState(), esx.getDatastores(), esx.getVersion(), esx.isInMaintenanceMode());
            log(LogLevel.INFO, String.format("Created ESX object for view: %s", esxForView.toString()));
            List<DeviceForView> devs = new ArrayList<DeviceForView>();
            // since unused devs might have esx os vmdk partition update it's status here
            Set<String> devicesWithVmdkDiagPartition = new HashSet<String>();
            // Called only to fill devicesWithVmdkDiagPartition; the returned disk name is not
            // used. It has to run before the two add calls below, because both read the set.
            getDiskNameWithEsxiOsAndAddDisksWithCoreDump(esx, devicesWithVmdkDiagPartition);

            addEmptyEsxDevices(esx, devs, devicesWithVmdkDiagPartition);
            addDevicesWithVmfs(esx, devs, client, svmId, devicesWithVmdkDiagPartition);
            esxForView.setDevices(devs);
            retList.add(esxForView);
        }

        result.setEventData(retList);
        log(LogLevel.INFO, "Returning from call getDevicesForHosts()");
        return result;
    }

    /*
     * Returns the name of the last disk that looks like it holds the ESXi OS (at least two vmkDiagnostic
     * and five GPT partitions) and collects every disk that has a vmkDiagnostic partition
     */
    private String getDiskNameWithEsxiOsAndAddDisksWithCoreDump(ESX esx, Set<String> devicesWithVmdkDiagPartition)
    {
        String retVal = null;
        for (Disk disk : esx.getDisks().values())
        {
            int vmkDiagnosticCount = 0;
            int gptCount = 0;
            List<DiskPartition> parts = disk.getDiskPartitions();
            for (DiskPartition part : parts)
            {
                if (part.getType().equals("vmkDiagnostic"))
                {
                    vmkDiagnosticCount++;
                }
                else if (part.getType().equals("0xee"))
                {
                    gptCount++;
                }
            }

            // A disk counts as holding the ESXi OS only with at least two vmkDiagnostic and five
            // 0xee (GPT protective) partitions. If several disks qualify, the last one iterated is
            // returned.
            boolean hasEsxI = vmkDiagnosticCount >= 2 && gptCount >= 5;
            if (hasEsxI)
            {
                retVal = disk.getName();
                log.info("disk " + disk.getName() + " has esx os installed on it");
            }

            // This test is separate from the OS test: one vmkDiagnostic partition is enough to
            // mark a disk, whether or not it holds the OS.
            if (vmkDiagnosticCount >= 1)
            {
                devicesWithVmdkDiagPartition.add(disk.getName());
            }
        }
        return retVal;
    }

    @Override
    public CommandResult getDatastoresForEsx(String vCenterName, String esxName)
    {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        log(LogLevel.INFO, "Getting datastores for vCenter " + vCenterName + ", esx: " + esxName);

        VMwareClient client;
        try
        {
            client = connectToVCenter(vCenterName);
        }
        catch (PluginServiceException e)
        {
            result.setErrorCode(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
            return result;
        }
        ESX hostData;
        try
        {
            List<String> oneHostList = new LinkedList<String>();
            oneHostList.add(esxName);
            // Expects getHostsData to return at least one entry. An empty list throws
            // IndexOutOfBoundsException, which is not caught here.
            hostData = _vmwareService.getHostsData(client, oneHostList, 1, true, true).get(0);
            result.setEventData(hostData.getDatastores());
        }
        catch (RemoteException e)
        {
            log.error("couldn't get hosts data", e);

            result.setErrorCode(ErrorCode.VMWARE_CANNOT_RETRIEVE_HOSTS_INFO_FROM_VCENTER);
        }

        return result;
    }


}
