/*
 * Pairs a host name with two local and two remote SDC IP strings, set in one constructor call and
 * readable or replaceable through accessors.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class IscsiMappingForEsx {

	private String esxName;
	private String localSdcIp1;
	private String localSdcIp2;
	private String remoteSdcIp1;
	private String remoteSdcIp2;
	
	
	/**
	 * Arguments run host name, local address 1 and 2, then remote address 1 and 2. Since all are
	 * strings, a swapped order still compiles but stores values in the wrong fields. There is no
	 * no-argument constructor.
	 */
	public IscsiMappingForEsx(String esxName, String localSdcIp1, String localSdcIp2, String remoteSdcIp1,
			String remoteSdcIp2) {
		super();
		this.esxName = esxName;
		this.localSdcIp1 = localSdcIp1;
		this.localSdcIp2 = localSdcIp2;
		this.remoteSdcIp1 = remoteSdcIp1;
		this.remoteSdcIp2 = remoteSdcIp2;
	}
	
	public String getEsxName() {
		return esxName;
	}

	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}

	public String getLocalSdcIp1() {
		return localSdcIp1;
	}

	public void setLocalSdcIp1(String localSdcIp1) {
		this.localSdcIp1 = localSdcIp1;
	}

	public String getLocalSdcIp2() {
		return localSdcIp2;
	}

	public void setLocalSdcIp2(String localSdcIp2) {
		this.localSdcIp2 = localSdcIp2;
	}

	public String getRemoteSdcIp1() {
		return remoteSdcIp1;
	}

	public void setRemoteSdcIp1(String remoteSdcIp1) {
		this.remoteSdcIp1 = remoteSdcIp1;
	}

	public String getRemoteSdcIp2() {
		return remoteSdcIp2;
	}

	public void setRemoteSdcIp2(String remoteSdcIp2) {
		this.remoteSdcIp2 = remoteSdcIp2;
	}

}
