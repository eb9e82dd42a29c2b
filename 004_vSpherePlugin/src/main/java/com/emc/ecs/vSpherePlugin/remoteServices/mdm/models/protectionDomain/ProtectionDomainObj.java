package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

/**
 * A protection domain of an MDM cluster.
 */
public class ProtectionDomainObj extends ModelObject {

	private static final String PROTECTION_DOMAIN_TYPE = "ecs:ProtectionDomain";

	private String name;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the protection domain id
	 */
	public ProtectionDomainObj(Long clusterId, Long id, String name) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return PROTECTION_DOMAIN_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		return "name".equals(propertyName) ? name : null;
	}
}
