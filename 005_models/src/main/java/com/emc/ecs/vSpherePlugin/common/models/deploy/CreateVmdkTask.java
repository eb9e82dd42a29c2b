/*
 * Describes creating a VMDK for a VM. It uses AddDeviceTask's host, datastore, VM and device
 * fields and adds only deviceSize. deviceSize is a Long, so it may be null, and toString then
 * prints "device size: null".
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Create a new VMDK.
 */
public class CreateVmdkTask extends AddDeviceTask {

	private Long deviceSize;
	
	public CreateVmdkTask() {}
	
	public CreateVmdkTask(TaskStatus status,
			String hostname, String vmdkName, String dsName, String vmId,
			String devicePath, String deviceId, String deviceDisplayName,
			String vmMgmtIp, Long deviceSize) {
		super(status, hostname, vmdkName, dsName, vmId, devicePath, deviceId, deviceDisplayName,
				vmMgmtIp);
		this.deviceSize = deviceSize;
	}
	
	public CreateVmdkTask(CreateVmdkTask createVmdkTask) {
		super(createVmdkTask);
		// Long is immutable, so sharing the reference between copies is harmless.
		deviceSize = createVmdkTask.deviceSize;
	}

	public Long getDeviceSize() {
		return deviceSize;
	}
	
	public void setDeviceSize(Long deviceSize) {
		this.deviceSize = deviceSize;
	}

	@Override
	public String toString() {
		// The size is printed as the raw number held in deviceSize, with no unit attached.
		return String.format("Host: %s - %s: Create Vmdk [VM IP: %s, VM id: %s, " + 
				"datastore: %s, VMDK: %s, device id: %s, device display name: %s, device path: %s, device size: %s]",
				hostname, getStatusString(), vmMgmtIp, vmId, dsName, vmdkName, deviceId, 
				deviceDisplayName, devicePath, deviceSize);
	}
}
