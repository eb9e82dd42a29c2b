/*
 * Declares the reading side of the plug-in's MDM access: listing registered clusters, logging in
 * by IP, disconnecting, reading the system version, and looking up SDCs, fault sets, protection
 * domains, SDSs, devices, storage pools and volumes with their mappings, each returned as the
 * plug-in's model objects. Most lookups take a cluster id plus the object's id, while the getAll
 * forms without a cluster id span every registered cluster.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the registered MDM clusters and their objects. Ids are the MDM's numeric ids; clusterId
 * is the id of the MDM cluster (the server GUID of its model objects).
 */
public interface MdmService {

	/**
	 * fullData asks for object counts. In MdmServiceImpl, a cluster that cannot be read is still
	 * listed and marked disconnected.
	 */
	List<MdmCluster> getAllRegisteredClusters(boolean fullData);

	MdmCluster getMdmClusterById(Long clusterId) throws PluginServiceException;

	/**
	 * Logs into the cluster at the management IP and credentials of the given entry.
	 * @throws PluginServiceException MDM_ALREADY_REGISTERED with the registered id as data
	 */
	MdmCluster getMdmClusterByIp(MdmCluster cluster) throws PluginServiceException;

	/**
	 * In MdmServiceImpl this drops and logs out the cluster's session, and the next call on that
	 * cluster logs in again.
	 */
	void disconnectFromCluster(Long clusterId);

	/**
	 * In MdmServiceImpl this is true only when at least one cluster is registered and every
	 * registered cluster can be read and has a SCSI initiator.
	 */
	boolean hasIscsiInitiatorsInAllSystems();

	/** e.g. 1.32 for a system of version 1.32.x */
	double systemMajorAndMinorVersion(Long clusterId) throws PluginServiceException;

	String getSystemVersion(Long clusterId) throws PluginServiceException;

	/**
	 * Spans all registered clusters. MdmServiceImpl leaves out the clusters it cannot read instead
	 * of failing.
	 */
	List<ClientObj> getAllClients() throws PluginServiceException;

	List<ClientObj> getAllClients(Long clusterId) throws PluginServiceException;

	ClientObj getClientById(Long clusterId, Long sdcId) throws PluginServiceException;

	ClientObj getClientByIp(Long clusterId, String ip) throws PluginServiceException;

	List<FaultSetObj> getAllFaultSets() throws PluginServiceException;

	FaultSetObj getFaultSetById(Long clusterId, Long faultSetId) throws PluginServiceException;

	/**
	 * Returns the fault sets whose protection domain is pdId.
	 */
	List<FaultSetObj> getFaultSetsByPdIs(Long clusterId, Long pdId) throws PluginServiceException;

	/**
	 * MdmServiceImpl returns the fault sets of the SDS's domain other than the one the SDS is in,
	 * or all of them when the SDS is in none.
	 */
	List<FaultSetObj> getFaultSetsForSdsAddition(Long clusterId, Long sdsId) throws PluginServiceException;

	/**
	 * serverId is an SDS id. Returns null when the SDS is in no fault set.
	 */
	FaultSetObj getFsByServerId(Long clusterId, Long serverId) throws PluginServiceException;

	List<ProtectionDomainObj> getAllProtectionDomains() throws PluginServiceException;

	List<ProtectionDomainObj> getProtectionDomainsByClusterId(Long clusterId) throws PluginServiceException;

	List<ProtectionDomainForWizard> getProtectionDomainsForWizards(Long clusterId) throws PluginServiceException;

	ProtectionDomainObj getProtectionDomainById(Long clusterId, Long pdId) throws PluginServiceException;

	ProtectionDomainObj getProtectionDomainForServer(Long clusterId, Long serverId) throws PluginServiceException;

	ProtectionDomainObj getProtectionDomainForStoragePool(Long clusterId, Long spId) throws PluginServiceException;

	ProtectionDomainObj getPdByFsId(Long clusterId, Long faultSetId) throws PluginServiceException;

	Long getPdIdByName(Long clusterId, String pdName) throws PluginServiceException;

	List<Server> getAllServers() throws PluginServiceException;

	List<Server> getServersByMdmId(Long clusterId) throws PluginServiceException;

	List<Server> getServersByFsId(Long clusterId, Long faultSetId) throws PluginServiceException;

	List<Server> getServersByProtectionDomainId(Long clusterId, Long pdId) throws PluginServiceException;

	Server getServerById(Long clusterId, Long serverId) throws PluginServiceException;

	/**
	 * Same lookup as getServerById.
	 */
	Server getSdsById(Long clusterId, Long sdsId) throws PluginServiceException;

	Server getServerForSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException;

	List<SdsDevice> getAllSdsDevices() throws PluginServiceException;

	SdsDevice getSdsDeviceById(Long clusterId, Long deviceId) throws PluginServiceException;

	List<SdsDevice> getSdsDevicesByServerId(Long clusterId, Long serverId) throws PluginServiceException;

	List<SdsDevice> getSdsDevicesByStoragePoolId(Long clusterId, Long spId) throws PluginServiceException;

	Long getSdsIdByDeviceId(Long clusterId, Long deviceId) throws PluginServiceException;

	String getDeviceCurrentPathById(Long clusterId, Long deviceId) throws PluginServiceException;

	/**
	 * In MdmServiceImpl this is also true for a device id the cluster does not have, or one that
	 * now belongs to another SDS.
	 */
	boolean isDeviceFinishedRemoval(Long clusterId, Long deviceId, Long sdsId) throws PluginServiceException;

	List<StoragePoolObj> getAllStoragePools() throws PluginServiceException;

	StoragePoolObj getStoragePoolById(Long clusterId, Long spId) throws PluginServiceException;

	/** Note the order: the pool id comes first. */
	StoragePoolObj getSpById(Long spId, Long clusterId) throws PluginServiceException;

	List<StoragePoolObj> getStoragePoolsByProtectionDomain(Long clusterId, Long pdId) throws PluginServiceException;

	StoragePoolObj getStoragePoolForVolume(Long clusterId, Long volumeId) throws PluginServiceException;

	StoragePoolObj getStoragePoolForSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException;

	/**
	 * Names of the pools that hold at least one of the SDS's devices.
	 */
	List<String> getStoragePoolNamesByServerId(Long clusterId, Long serverId) throws PluginServiceException;

	List<Volume> getAllVolumes() throws PluginServiceException;

	Volume getVolumeById(Long clusterId, Long volumeId) throws PluginServiceException;

	List<Volume> getVolumesByClientId(Long clusterId, Long sdcId) throws PluginServiceException;

	List<Volume> getVolumesByStoragePoolId(Long clusterId, Long spId) throws PluginServiceException;

	/**
	 * Matched by the initiator's IQN alone, against every initiator of the cluster that has that
	 * IQN.
	 */
	Set<Volume> getVolumesForScsiInitiator(String hostName, ScsiInitiatorObj scsiInitiator, Long clusterId) throws PluginServiceException;

	List<String> getScsiInitiatorIqnsForVolume(Long clusterId, Long volumeId) throws PluginServiceException;

	/** The IPs of the SDCs the volume is mapped to. */
	List<String> getSdcsIpForVolume(Long clusterId, Long volumeId) throws PluginServiceException;

	/** SDC IP to SDC name, for all SDCs of the cluster. */
	Map<String, String> getSdcNameForIp(Long clusterId) throws PluginServiceException;

	/** SDC IP to SDC name, for the SDCs the volume is mapped to. */
	Map<String, String> getSdcNameForIpPerVolume(Long clusterId, Long volumeId) throws PluginServiceException;

	/** SDC IP to SDC id, for the SDCs the volume is mapped to. */
	Map<String, Long> getSdcIdMapByIp(Long clusterId, Long volumeId) throws PluginServiceException;
}
