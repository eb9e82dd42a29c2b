package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

/**
 * A storage pool of a protection domain, with its RAM read cache settings.
 */
public class StoragePoolObj extends ModelObject {

	private static final String STORAGE_POOL_TYPE = "ecs:StoragePool";

	private String name;
	private Boolean useRmCache;
	private String rmCacheWriteHandlingMode;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the storage pool id
	 */
	public StoragePoolObj(Long clusterId, Long id, String name, Boolean useRmCache,
			String rmCacheWriteHandlingMode) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.useRmCache = useRmCache;
		this.rmCacheWriteHandlingMode = rmCacheWriteHandlingMode;
	}

	public String getName() {
		return name;
	}

	public Boolean getUseRmCache() {
		return useRmCache;
	}

	public String getRmCacheWriteHandlingMode() {
		return rmCacheWriteHandlingMode;
	}

	@Override
	public String getType() {
		return STORAGE_POOL_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		switch (propertyName) {
		case "name": return name;
		case "useRmCache": return useRmCache;
		case "rmCacheWriteHandlingMode": return rmCacheWriteHandlingMode;
		default: return null;
		}
	}
}
