/*
 * The contract behind the install wizard. Most methods report results and errors through a
 * CommandResult and cover MDM cluster registration, discovery of vCenters, hosts, templates,
 * datastores, devices and networks, and the deploy lifecycle from start through pause, resume and
 * finish. They also cover rollback, general settings and a per-user wizard-running flag.
 * createDevicesTasks, createHostsMap and connectToVCenter instead return plain values and declare
 * PluginServiceException. getAvailableDatastores returns a plain list and declares no exception.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmClusterInfo;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.SPObjPrxy;

import java.util.List;
import java.util.Map;

public interface InstallWizardService {
    CommandResult registerMdmCluster(MdmClusterInfo clusterInfo);

    CommandResult getAllMdmClsuters();

    CommandResult getConnectedVCenters();

    CommandResult getPDsInfoForCluster(String clusterId);

    CommandResult getAllHostsInVCenter(String vCenterName, String datacenterName);

    CommandResult getAllTemplates(String vCenterName);

    CommandResult startDeploymentProcess(DeploymentObjPrxy deployment);

    CommandResult getDatastoresForEsx(String esxName, String vCenterName);

    CommandResult getDevicesForHosts(String vCenterName, List<String> hostNames, String datacenterName);

    CommandResult getDeploymentLogs();

    CommandResult getDeploymentStatus();

    /**
     * The password arrives in encoded form, and decoding it is left to the implementation.
     */
    CommandResult resumeDeployment(String userName, String encodedPassword);

    CommandResult pauseDeployment();

    CommandResult finishDeployment();

    CommandResult isAllowVmdkCreation();

    CommandResult getGeneralSettings();

    /**
     * The three flags and the interval are passed together, so one call sets all of these general
     * settings.
     */
    CommandResult setGeneralSettings(boolean enableRfcache, boolean disableMdmLunComparison, boolean enableMdmCaching, Integer rfCacheRefreshInterval);

    CommandResult getDeploymentState();

    /**
     * Unlike the UI-facing methods, it reports failure by throwing PluginServiceException. It
     * takes a VMwareClient from the caller, such as one returned by connectToVCenter, together
     * with a map of ESX objects by name like the one createHostsMap builds.
     */
    int createDevicesTasks(List<CreateDSTask> createDsTasks, List<CreateRdmTask> createRdmTasks,
                            List<CreateVmdkTask> createVmdkTasks, List<AddExistingVmdkTask> createAddExistingVmdkTasks,
                            List<AddSdsDeviceTask> createAddSdsDeviceTasks, Map<String, ESX> esxByName,
                            List<DeviceObjPrxy> devices, boolean updateOnly, List<SPObjPrxy> spObjs, List<ESXObjPrxy> validHosts,
                            Map<String, VmDeploymentTask> vmDeploymentTasks, boolean isClean,
                            VMwareClient vmClient, Map<String, Integer> hostIds, Map<String, Integer> vmIds, boolean replaceDeviceIdsIfNeeded) throws PluginServiceException;

    /**
     * Uses the given client to build a map from String keys to ESX objects for the listed host
     * names; failures are thrown rather than wrapped in a CommandResult.
     */
    Map<String,ESX> createHostsMap(VMwareClient vmClient,List<String> hostnames) throws PluginServiceException;

    VMwareClient connectToVCenter(String vCenterName) throws PluginServiceException;

    CommandResult getNetworks(String vCenterName, List<String> hostNames);

    CommandResult getHostsNetworkConfiguration(String vCenterName, List<String> hostNames);

    /**
     * The three maps are raw types, so their key and value types are not checked at compile time.
     */
    CommandResult setAdvancedNetworkConfiguration(String vCenterName, String switchName, int mtu, String networkType, Map connectionsPatrix, Map templateInterfacesPatrix, Map disconnectedInterfacesMap);

    /**
     * Chooses from the given datastores for the MDM cluster id, returning the result as a list of
     * strings.
     */
    List<String> getAvailableDatastores(long mdmClusterId, List<DataStore> allDatastores);

    CommandResult getCreateNetworkStatus();

    /**
     * The three booleans pick which parts the rollback removes: the vCenter, the deployments or
     * the hosts.
     */
    CommandResult startRollback(String title, String description, boolean isRemoveVCenter, boolean isRemoveDeployments, boolean isRemoveHosts);

    CommandResult cancelNetworkCreation();

    CommandResult getNetworkCreationLogs();

    /**
     * This method and the two that follow manage a shared flag for whether the wizard is running;
     * setting it running or finished takes the acting user's name.
     */
    CommandResult isWizardRunning();

    CommandResult setWizardRunning(String userName);

    CommandResult setWizardFinished(String userName);

    CommandResult getPluginVersion();

    CommandResult tryConnectToVcenter(String host, String username, String password);

    CommandResult clearDeploymentCache();

    CommandResult getDataForRollbackDialog();
}
