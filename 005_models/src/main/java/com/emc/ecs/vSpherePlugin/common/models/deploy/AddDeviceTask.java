/*
 * Task describing a device to attach on a host, adding VMDK name, datastore name, VM id, device
 * path, display name and VM management IP to the host and device id that DeviceTask holds. An
 * instance is built from all values, left empty for the setters, or copied from another task.
 * Equality looks only at host and device id.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class AddDeviceTask extends DeviceTask {
  protected String vmdkName;
  protected String dsName;
  protected String vmId;
  protected String devicePath;
  protected String deviceDisplayName;
  protected String vmMgmtIp;

  public AddDeviceTask(TaskStatus status, String hostname, String vmdkName, String dsName, String vmId, String devicePath, String deviceId, String deviceDisplayName, String vmMgmtIp) {
    super(status, hostname, deviceId);
    this.vmdkName = vmdkName;
    this.dsName = dsName;
    this.vmId = vmId;
    this.devicePath = devicePath;
    this.deviceDisplayName = deviceDisplayName;
    this.vmMgmtIp = vmMgmtIp;
  }

  /**
   * Copies each field this class adds after DeviceTask's copying constructor has run; all are
   * strings, so sharing the references gives an independent copy.
   */
  public AddDeviceTask(AddDeviceTask addDeviceTask) {
    super(addDeviceTask);
    this.vmdkName = addDeviceTask.vmdkName;
    this.dsName = addDeviceTask.dsName;
    this.vmId = addDeviceTask.vmId;
    this.devicePath = addDeviceTask.devicePath;
    this.vmMgmtIp = addDeviceTask.vmMgmtIp;
    this.deviceDisplayName = addDeviceTask.deviceDisplayName;
  }

  public AddDeviceTask() {

  }

  public String getVmdkName() {
    return vmdkName;
  }

  public void setVmdkName(String vmdkName) {
    this.vmdkName = vmdkName;
  }

  public String getDsName() {
    return dsName;
  }

  public void setDsName(String dsName) {
    this.dsName = dsName;
  }

  public String getVmId() {
    return vmId;
  }

  public void setVmId(String vmId) {
    this.vmId = vmId;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public String getDeviceDisplayName() {
    return deviceDisplayName;
  }

  public void setDeviceDisplayName(String deviceDisplayName) {
    this.deviceDisplayName = deviceDisplayName;
  }

  public String getVmMgmtIp() {
    return vmMgmtIp;
  }

  public void setVmMgmtIp(String vmMgmtIp) {
    this.vmMgmtIp = vmMgmtIp;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AddDeviceTask)) {
      return false;
    }
    AddDeviceTask otherObj = (AddDeviceTask) obj;
    // Two tasks match when hostname and deviceId are equal, whatever their other fields; a
    // subclass such as AddExistingVmdkTask also passes the instanceof test. A null hostname or
    // deviceId on this task throws NullPointerException.
    return this.hostname.equals(otherObj.hostname) && this.deviceId.equals(otherObj.deviceId);
  }
}
