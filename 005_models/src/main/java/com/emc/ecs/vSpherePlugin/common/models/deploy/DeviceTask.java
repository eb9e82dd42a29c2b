/*
 * Abstract base for tasks aimed at one device on a host. It adds deviceId to DeployTask's fields,
 * and its copy constructor reads that value through getDeviceId.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public abstract class DeviceTask extends DeployTask {
	protected String deviceId;

	public DeviceTask(TaskStatus status, String hostname, String deviceId) {
		super(status, hostname);
		this.deviceId = deviceId;
	}
	
	public DeviceTask(DeviceTask deviceTask) {
		super(deviceTask);
		deviceId = deviceTask.getDeviceId();
	}

	public DeviceTask() {} 
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
