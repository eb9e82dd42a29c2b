package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

/**
 * A device of an SDS: its path on the SDS host, the SDS (server) and storage pool it belongs to.
 */
public class SdsDevice extends ModelObject {

	private static final String SDS_DEVICE_TYPE = "ecs:SdsDevice";

	private String name;
	private String currentPath;
	private Long serverId;
	private Long capacityLimitInKb;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the device id
	 */
	public SdsDevice(Long clusterId, Long id, String name, String currentPath, Long serverId,
			Long capacityLimitInKb) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.currentPath = currentPath;
		this.serverId = serverId;
		this.capacityLimitInKb = capacityLimitInKb;
	}

	public Long getServerId() {
		return serverId;
	}

	public Long getCapacityLimitInKb() {
		return capacityLimitInKb;
	}

	@Override
	public String getType() {
		return SDS_DEVICE_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		switch (propertyName) {
		case "name": return name;
		case "currentPath": return currentPath;
		case "capacityLimitInKb": return capacityLimitInKb;
		default: return null;
		}
	}
}
