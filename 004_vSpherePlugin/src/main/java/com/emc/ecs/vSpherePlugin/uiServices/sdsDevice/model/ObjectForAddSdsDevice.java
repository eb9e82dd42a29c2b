/*
 * Holds the input for adding devices to one host as a mutable bean: the host name, an SVM address
 * and two SVM data addresses, the vCenter name, two permission flags, the DeviceObjPrxy devices
 * and the storage pool names. Every accessor reads or writes its field directly, with no
 * validation or copying.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model;

import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;

import java.util.List;

public class ObjectForAddSdsDevice {
	private String hostname;
	private String svmIp;
	private String svmDataIp;
	private String svmDataIp2;
	private String vCenterName;
	/**
	 * Both flags default to false until their setters are called.
	 */
	private boolean allowCreateVmdk;
	private boolean allowRdmCreationOnNonScsi;
	/**
	 * Null until setDevices is called; the getter returns the same list object that was set, so
	 * changes made through either reference are shared.
	 */
	private List<DeviceObjPrxy> devices;
	private List<String> storagePools;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getSvmIp() {
		return svmIp;
	}

	public void setSvmIp(String svmIp) {
		this.svmIp = svmIp;
	}

	public String getvCenterName() {
		return vCenterName;
	}

	public void setvCenterName(String vCenterName) {
		this.vCenterName = vCenterName;
	}

	public boolean isAllowCreateVmdk() {
		return allowCreateVmdk;
	}

	public void setAllowCreateVmdk(boolean allowCreateVmdk) {
		this.allowCreateVmdk = allowCreateVmdk;
	}

	public List<DeviceObjPrxy> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceObjPrxy> devices) {
		this.devices = devices;
	}

	public List<String> getStoragePools() {
		return storagePools;
	}

	public void setStoragePools(List<String> storagePools) {
		this.storagePools = storagePools;
	}

	public String getSvmDataIp() {
		return svmDataIp;
	}

	public void setSvmDataIp(String svmDataIp) {
		this.svmDataIp = svmDataIp;
	}

	public String getSvmDataIp2() {
		return svmDataIp2;
	}

	public void setSvmDataIp2(String svmDataIp2) {
		this.svmDataIp2 = svmDataIp2;
	}

	public boolean isAllowRdmCreationOnNonScsi() {
		return allowRdmCreationOnNonScsi;
	}

	public void setAllowRdmCreationOnNonScsi(boolean allowRdmCreationOnNonScsi) {
		this.allowRdmCreationOnNonScsi = allowRdmCreationOnNonScsi;
	}
}
