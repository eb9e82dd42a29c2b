package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.List;

/**
 * A protection domain as the deployment wizard offers it: its name with the names of its storage
 * pools and fault sets.
 */
public class ProtectionDomainForWizard extends ModelObject {

	private static final String PROTECTION_DOMAIN_TYPE = "ecs:ProtectionDomain";

	private String name;
	private List<String> storagePoolNames;
	private List<String> faultSetNames;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the protection domain id
	 */
	public ProtectionDomainForWizard(Long clusterId, Long id, String name, List<String> storagePoolNames,
			List<String> faultSetNames) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.storagePoolNames = storagePoolNames;
		this.faultSetNames = faultSetNames;
	}

	public String getName() {
		return name;
	}

	public List<String> getStoragePoolNames() {
		return storagePoolNames;
	}

	public List<String> getFaultSetNames() {
		return faultSetNames;
	}

	@Override
	public String getType() {
		return PROTECTION_DOMAIN_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		switch (propertyName) {
		case "name": return name;
		case "storagePoolNames": return storagePoolNames;
		case "faultSetNames": return faultSetNames;
		default: return null;
		}
	}
}
