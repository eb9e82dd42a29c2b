package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;

import java.util.List;

/**
 * What the plug-in keeps on the plug-in server: the registered MDM clusters (with encrypted
 * credentials), the storage VM credentials, the deployment configuration with its tasks, the
 * deployment, rollback and network logs, the general settings, the devices waiting for removal
 * and the state of the SDC mode switch.
 */
public interface PersistenceService {

	ServerConfig getServerConfig();

	int getParallelismLimit();

	boolean isAllowVmdkCreation();

	boolean isAllowSvmAndOlderVersions();

	void setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls, boolean allowSingleMdm,
			Integer parallelismLimit) throws PluginServiceException;

	// registered clusters

	List<MdmCluster> getAllMdmClustersFromFile() throws PluginServiceException;

	/** @return null when no cluster with this id is registered */
	MdmCluster getMdmClusterEntryFromFile(Long clusterId) throws PluginServiceException;

	void addMdmClusterEntryToFile(MdmCluster cluster, boolean overwrite) throws PluginServiceException;

	void updateMdmClusterEntryCreads(Long clusterId, String username, String password);

	void removeMdmClusterEntry(Long clusterId) throws PluginServiceException;

	void registerIm(Long clusterId, String imIp) throws PluginServiceException;

	void removeImIpFromClusterEntry(Long clusterId) throws PluginServiceException;

	// storage VM credentials

	/** @return null when none are kept for this IP */
	SvmCredentials getCredsForSvm(String svmIp) throws PluginServiceException;

	/** The credentials kept for the first of these IPs that has any, or null. */
	SvmCredentials getCredsForSvm(List<String> svmIps) throws PluginServiceException;

	String getDecryptedSvmPassword(String svmIp);

	void addOrUpdateCredsForSvm(SvmCredentials creds) throws PluginServiceException;

	void storeSvmCredentialsList(List<SvmCredentials> credsList) throws PluginServiceException;

	// deployment

	boolean isDeploymentProcessExists();

	DeploymentConfig getDeploymentConfig() throws PluginServiceException;

	void storeDeploymentConfig(DeploymentConfig cfg) throws PluginServiceException;

	void addClusterIdToDeploymentCfg(Long clusterId) throws PluginServiceException;

	void removeExistingDeploymentCfg() throws PluginServiceException;

	void clearDeploymentCache();

	List<VmDeploymentTask> getClusterDeploymentTasks() throws PluginServiceException;

	List<InstallPackageTask> getClusterInstallTasks() throws PluginServiceException;

	List<InstallPackageTask> getCallHomeInstallTasks() throws PluginServiceException;

	InstallPackageTask getSdsInstallTask(VmDeploymentTask task) throws PluginServiceException;

	InstallPackageTask getSdcInstallTask(VmDeploymentTask task) throws PluginServiceException;

	InstallPackageTask getIScsiInstallTask(VmDeploymentTask task) throws PluginServiceException;

	InstallPackageTask getIMInstallTask(VmDeploymentTask task) throws PluginServiceException;

	InstallPackageTask getLIAInstallTask(VmDeploymentTask task) throws PluginServiceException;

	IscsiMapTask getIscsiMapTaskForEsx(VmDeploymentTask task) throws PluginServiceException;

	HotAddMemoryTask getHotAddMemoryTask(VmDeploymentTask task) throws PluginServiceException;

	ChangeCredentialsTask getChangeCredentialsTask(VmDeploymentTask task) throws PluginServiceException;

	CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException;

	List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask task) throws PluginServiceException;

	List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask task) throws PluginServiceException;

	List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException;

	List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException;

	void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> tasks) throws PluginServiceException;

	void updateVmIdsInTasks(List<VmDeploymentTask> tasks) throws PluginServiceException;

	void updateTaskStatus(DeployTask task) throws PluginServiceException;

	void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException;

	// logs

	String getDeploymentLog() throws PluginServiceException;

	boolean isRollbackProcessExists() throws PluginServiceException;

	String getRollbackLog() throws PluginServiceException;

	void writeToRollbackLogStore(DeployTask task);

	String getNetworkCreationLog() throws PluginServiceException;

	void writeToNetworkCreationLogStore(String message) throws PluginServiceException;

	void removeNetworkCreationLogStore();

	// devices waiting for removal

	List<DevicesConfig.DevForRemoval> getDevsForRemoval();

	void setWaitingForDeviceRemoval(String userName, Long clusterId, String diskObjectId, Long sdsId, Long deviceId,
			Boolean deleteDevice) throws PluginServiceException;

	void stopWaitingForDeviceRemoval(Long clusterId, String diskObjectId, Long sdsId, Long deviceId) throws PluginServiceException;

	// SDC mode switch

	void storeSwitchSdcModeConfig(SwitchSdcDeploymentConfig config) throws PluginServiceException;

	void updateSwitchSdcTaskState(SwitchSdcModeTask task) throws PluginServiceException;

	void clearSwitchSdcModeProcess() throws PluginServiceException;
}
