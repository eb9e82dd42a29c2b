/*
 * Describes an Rdm creation step for a VM device. It adds no fields of its own, so its data and
 * copy logic come from AddDeviceTask, and only toString is specific to it.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class CreateRdmTask extends AddDeviceTask {
	
	public CreateRdmTask() {
	}
	
	public CreateRdmTask(TaskStatus status,
			String hostname, String vmdkName, String dsName, String vmId,
			String devicePath, String deviceId, String deviceDisplayName,
			String vmMgmtIp) {
		super(status, hostname, vmdkName, dsName, vmId, devicePath, deviceId, deviceDisplayName,
				vmMgmtIp);
	}
	
	public CreateRdmTask(CreateRdmTask createRdmTask) {
		super(createRdmTask);
	}
	
	@Override
	public String toString() {
		// Lists host, status, VM IP, VM id, datastore, VMDK, device id, display name and path, in
		// that order.
		return String.format("Host: %s - %s: Cerate Rdm [VM IP: %s, VM id: %s, " + 
				"datastore: %s, VMDK: %s, device id: %s, device display name: %s, device path: %s",
				hostname, getStatusString(), vmMgmtIp, vmId, 
				dsName, vmdkName, deviceId, deviceDisplayName, devicePath);
	}
}
