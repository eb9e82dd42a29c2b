package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Commands to an MDM cluster. clusterId is the id of the MDM cluster; the other ids are the MDM's
 * object ids.
 */
public interface MdmCmdService {

	void setInitialLicenseType(Long clusterId, boolean limitedCapacity) throws PluginServiceException;

	void addSecondaryMdm(Long clusterId, List<String> ips) throws PluginServiceException;

	void addTieBreaker(Long clusterId, List<String> ips) throws PluginServiceException;

	void modifyMgmtIps(Long clusterId, List<String> mgmtIps) throws PluginServiceException;

	void switchToClusterMode(Long clusterId) throws PluginServiceException;

	void setSystemName(Long clusterId, String name) throws PluginServiceException;

	void setSystemSpareCapacities(Long clusterId) throws PluginServiceException;

	void addUser(Long clusterId, String username, String password) throws PluginServiceException;

	/** True when the user can log into the cluster at one of the management IPs. */
	boolean testMdmUser(List<String> mgmtIps, String username, String password) throws PluginServiceException;

	void startRemoteSyslog(Long clusterId, String server, Integer port, Integer facility) throws PluginServiceException;

	void createPD(Long clusterId, String pdName) throws PluginServiceException;

	void removePD(Long clusterId, Long pdId) throws PluginServiceException;

	/** @return the id of the new storage pool */
	Long createSP(Long clusterId, Long pdId, String spName) throws PluginServiceException;

	void removeSP(Long clusterId, Long spId) throws PluginServiceException;

	void setZeroPadding(Long clusterId, Long spId, Boolean zeroPadding) throws PluginServiceException;

	void configSpRmCache(Long clusterId, Long spId, boolean useRmCache, String writeHandlingMode) throws PluginServiceException;

	/** The protection domain is given either by id or by name; the other is null. */
	void addFaultSet(Long clusterId, Long pdId, String pdName, String fsName) throws PluginServiceException;

	void removeFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException;

	void enableFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException;

	void disableFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException;

	void clearFaultSet(Long clusterId, Long faultSetId) throws PluginServiceException;

	void addSdsToFaultSet(Long clusterId, Long faultSetId, Long sdsId) throws PluginServiceException;

	void removeSdsFromFaultSet(Long clusterId, Long sdsId) throws PluginServiceException;

	void addSdsWithDevices(List<AddSdsDeviceTask> tasks, Long clusterId) throws PluginServiceException;

	void removeSdsDevice(Long clusterId, Long deviceId) throws PluginServiceException;

	void clearDeviceError(Long clusterId, Long deviceId) throws PluginServiceException;

	/**
	 * @param sizeMb the size in MB
	 * @param useRmCache null leaves the system's default
	 * @return the id of the new volume
	 */
	Long createVolume(Long clusterId, Long spId, String name, int sizeMb, Boolean thick, Boolean obfuscated,
			Boolean useRmCache) throws PluginServiceException;

	void removeVolume(Long clusterId, Long volumeId) throws PluginServiceException;

	void configVolumeRmCache(Long clusterId, Long volumeId, Boolean useRmCache) throws PluginServiceException;

	/** Maps the volume to the SDCs with these IPs. */
	void mapVolumeToSdc(Long clusterId, Long volumeId, Set<String> sdcIps) throws PluginServiceException;

	/** Note the order: the SDC id comes first. */
	void unMapVolumeFromSdc(Long sdcId, Long clusterId, Long volumeId) throws PluginServiceException;

	/** Note the order: the SDC id comes first. */
	void unMapVolumesFromSdc(Long sdcId, Long clusterId, Set<Long> volumeIds) throws PluginServiceException;

	void removeSdc(Long clusterId, Long sdcId) throws PluginServiceException;

	void addScsiInitiator(Long clusterId, String iqn, String name) throws PluginServiceException;

	void removeScsiInitiator(Long clusterId, String iqn) throws PluginServiceException;

	void mapVolumeToScsiInitiator(Long clusterId, Long volumeId, String iqn, Integer lunNumber) throws PluginServiceException;

	void unMapVolumeFromScsiInitiator(Long clusterId, Long volumeId, String iqn) throws PluginServiceException;

	void unMapVolumesFromScsiInitiator(Long clusterId, Set<Long> volumeIds, String iqn) throws PluginServiceException;

	/**
	 * Waits until the cached object model no longer shows the volume mapped to the given initiators
	 * (keyed by IQN) and SDCs (SDC id as text to IP).
	 * @return the IQNs and SDC ids still shown as mapped
	 */
	List<String> watchForUnMapModelUpdate(Long clusterId, Long volumeId, Map<String, Object> removedIqns,
			Map<String, String> removedSdcs) throws PluginServiceException;
}
