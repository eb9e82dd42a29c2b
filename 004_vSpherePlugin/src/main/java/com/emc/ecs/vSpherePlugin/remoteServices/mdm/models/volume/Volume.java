/*
 * Holds one volume of an MDM cluster: the constructor stores the cluster id as server GUID beside
 * the volume id, and getProperty serves name, size and cache setting by key.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

/**
 * A volume of a storage pool.
 */
public class Volume extends ModelObject {

	private static final String VOLUME_TYPE = "ecs:Volume";

	private String name;
	/**
	 * Read only through getStoragePoolId; getProperty does not expose it.
	 */
	private Long storagePoolId;
	private Long sizeInKb;
	/**
	 * A Boolean, so it may be null as well as true or false.
	 */
	private Boolean useRmCache;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the volume id
	 */
	public Volume(Long clusterId, Long id, String name, Long storagePoolId, Long sizeInKb, Boolean useRmCache) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.storagePoolId = storagePoolId;
		this.sizeInKb = sizeInKb;
		this.useRmCache = useRmCache;
	}

	public String getName() {
		return name;
	}

	public Long getStoragePoolId() {
		return storagePoolId;
	}

	public Boolean getUseRmCache() {
		return useRmCache;
	}

	@Override
	public String getType() {
		return VOLUME_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		// Any other key, "storagePoolId" included, yields null, while a null key throws
		// NullPointerException from the string switch.
		switch (propertyName) {
		case "name": return name;
		case "sizeInKb": return sizeInKb;
		case "useRmCache": return useRmCache;
		default: return null;
		}
	}
}
