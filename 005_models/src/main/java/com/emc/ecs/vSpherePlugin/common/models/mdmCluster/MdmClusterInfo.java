package com.emc.ecs.vSpherePlugin.common.models.mdmCluster;

/**
 * What the UI sends to register an MDM cluster: the MDM's IP, its login and the IM's IP.
 */
public class MdmClusterInfo {

	private String ip;
	private String username;
	private String password;
	private String imIp;

	public MdmClusterInfo() {
	}

	public MdmClusterInfo(String ip, String username, String password, String imIp) {
		this.ip = ip;
		this.username = username;
		this.password = password;
		this.imIp = imIp;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getImIp() {
		return imIp;
	}

	public void setImIp(String imIp) {
		this.imIp = imIp;
	}
}
