package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.List;

/**
 * An SDC of an MDM cluster, with the VMware data found for it: the storage VM it runs in (or the
 * ESX host it runs on in ESX mode) and that host's vCenter.
 */
public class ClientObj extends ModelObject {

	private static final String CLIENT_TYPE = "ecs:Client";

	private String name;
	private String ip;
	private boolean esxMode;
	private boolean versionEnoughForEsxSdc;
	private boolean majorVersionAllowsEsxMode;
	private boolean hasSvm;
	private String svmName;
	private List<String> vmIps;
	private String esxName;
	private String esxVersion;
	private String vcName;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the SDC id
	 * @param esxMode true when the SDC runs on the ESX host itself
	 * @param versionEnoughForEsxSdc true when the system version allows SDCs on ESX hosts
	 */
	public ClientObj(Long clusterId, Long id, String name, String ip, boolean esxMode, boolean versionEnoughForEsxSdc) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.ip = ip;
		this.esxMode = esxMode;
		this.versionEnoughForEsxSdc = versionEnoughForEsxSdc;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public boolean isEsxMode() {
		return esxMode;
	}

	public boolean getVersionEnoughForEsxSdc() {
		return versionEnoughForEsxSdc;
	}

	public void setMajorVersionAllowsEsxMode(boolean majorVersionAllowsEsxMode) {
		this.majorVersionAllowsEsxMode = majorVersionAllowsEsxMode;
	}

	public void setHasSvm(boolean hasSvm) {
		this.hasSvm = hasSvm;
	}

	public void setSvmName(String svmName) {
		this.svmName = svmName;
	}

	public void setVmIps(List<String> vmIps) {
		this.vmIps = vmIps;
	}

	public String getEsxName() {
		return esxName;
	}

	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}

	public void setEsxVersion(String esxVersion) {
		this.esxVersion = esxVersion;
	}

	public String getVcName() {
		return vcName;
	}

	public void setVcName(String vcName) {
		this.vcName = vcName;
	}

	@Override
	public String getType() {
		return CLIENT_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		switch (propertyName) {
		case "name": return name;
		case "ip": return ip;
		case "esxMode": return esxMode;
		case "majorVersionAllowsEsxMode": return majorVersionAllowsEsxMode;
		case "hasSvm": return hasSvm;
		case "svmName": return svmName;
		case "vmIps": return vmIps;
		case "esxName": return esxName;
		case "esxVersion": return esxVersion;
		case "vcName": return vcName;
		default: return null;
		}
	}
}
