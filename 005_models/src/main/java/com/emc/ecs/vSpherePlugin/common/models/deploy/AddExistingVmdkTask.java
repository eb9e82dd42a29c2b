/*
 * Add-device task for an existing VMDK that adds no state, reuses AddDeviceTask's constructors and
 * equality, and changes only the text toString produces.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class AddExistingVmdkTask extends AddDeviceTask {

  public AddExistingVmdkTask(TaskStatus status, String hostname, String vmdkName, String dsName, String vmId, String devicePath, String deviceId, String deviceDisplayName, String vmMgmtIp) {
    super(status, hostname, vmdkName, dsName, vmId, devicePath, deviceId, deviceDisplayName, vmMgmtIp);
  }

  public AddExistingVmdkTask() {
    super();
  }

  public AddExistingVmdkTask(AddExistingVmdkTask addExsitingVmdkTask) {
    super(addExsitingVmdkTask);
  }

  @Override
  public String toString() {
    // Prints host and status first, then every AddDeviceTask field in a fixed bracketed order.
    return String.format("Host: %s - %s: Add Existing Vmdk [VM IP: %s, VM id: %s, datastore: %s, VMDK: %s, device id: %s, device display name: %s, device path: %s]",
        hostname, this.getStatusString(), vmMgmtIp, vmId, dsName, vmdkName, deviceId, deviceDisplayName, devicePath);
  }
}
