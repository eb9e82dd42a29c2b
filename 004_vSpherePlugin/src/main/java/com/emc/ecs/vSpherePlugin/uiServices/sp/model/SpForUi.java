/*
 * Copies id, name and the two RAM read cache fields from a StoragePoolObj once, in the
 * constructor. There are no setters, so the values stay as they were read, and a later change to
 * the pool object does not show here.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sp.model;

import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;

/**
 * A storage pool's RAM read cache settings as the storage pool dialog shows them.
 */
public class SpForUi {

	private Long id;
	private String name;
	private Boolean useRmCache;
	private String rmCacheWriteHandlingMode;

	/**
	 * sp must not be null, since each of its getters is called here.
	 */
	public SpForUi(StoragePoolObj sp) {
		this.id = sp.getId();
		this.name = sp.getName();
		this.useRmCache = sp.getUseRmCache();
		this.rmCacheWriteHandlingMode = sp.getRmCacheWriteHandlingMode();
	}

	public Long getId() {
		return id;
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
}
