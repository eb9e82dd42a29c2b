package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

/**
 * A fault set of a protection domain.
 */
public class FaultSetObj extends ModelObject {

	private static final String FAULT_SET_TYPE = "ecs:FaultSet";

	private String name;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the fault set id
	 */
	public FaultSetObj(Long clusterId, Long id, String name) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return FAULT_SET_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		return "name".equals(propertyName) ? name : null;
	}
}
