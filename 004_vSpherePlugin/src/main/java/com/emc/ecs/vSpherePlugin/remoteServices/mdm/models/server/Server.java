package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.List;

/**
 * An SDS of an MDM cluster, with the storage VM it runs in, that VM's ESX host and vCenter.
 */
public class Server extends ModelObject {

	private static final String SERVER_TYPE = "ecs:Server";

	private String name;
	private List<String> ips;
	private Long rmCacheSize;
	private String svmName;
	private String esxName;
	private String vCenterName;

	/**
	 * @param clusterId the MDM id, kept as server GUID
	 * @param id the SDS id
	 * @param rmCacheSize the RAM read cache size in KB
	 */
	public Server(Long clusterId, Long id, String name, List<String> ips, Long rmCacheSize) {
		this._serverGuid = clusterId;
		this._id = id;
		this.name = name;
		this.ips = ips;
		this.rmCacheSize = rmCacheSize;
	}

	public String getName() {
		return name;
	}

	public List<String> getIps() {
		return ips;
	}

	public Long getRmCacheSize() {
		return rmCacheSize;
	}

	public String getSvmName() {
		return svmName;
	}

	public void setSvmName(String svmName) {
		this.svmName = svmName;
	}

	public String getEsxName() {
		return esxName;
	}

	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}

	public String getvCenterName() {
		return vCenterName;
	}

	public void setvCenterName(String vCenterName) {
		this.vCenterName = vCenterName;
	}

	@Override
	public String getType() {
		return SERVER_TYPE;
	}

	@Override
	public Object getProperty(String propertyName) {
		switch (propertyName) {
		case "name": return name;
		case "ips": return ips;
		case "rmCacheSize": return rmCacheSize;
		case "svmName": return svmName;
		case "esxName": return esxName;
		case "vCenterName": return vCenterName;
		default: return null;
		}
	}
}
