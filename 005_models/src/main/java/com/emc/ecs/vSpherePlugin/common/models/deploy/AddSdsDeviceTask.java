/*
 * Task to add a device to an SDS, carrying the device path, VM id, two SDS IPs, pdName, spName,
 * faultSetName, display name, IO buffer count, short ESX name and cache size. Host and device id
 * are held by DeviceTask. An instance is built from values, left empty for the setters, or copied
 * from another task, and equality uses host and device id only.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class AddSdsDeviceTask extends DeviceTask {
  private String devicePath; 
  private String vmId;
  private String sdsIp;
  private String sdsIp2;
  private String pdName;
  private String spName;
  private String faultSetName;
  private String deviceDisplayName;
  private Integer numIoBufs;
  private String shortEsxName;
  private Integer rmCacheSizeInMb;

  public AddSdsDeviceTask() {
  }
  
  /**
   * Arguments come in a different order from the fields: deviceId is second, hostname is eighth
   * and vmId is last, so check positions before adding or moving one. Every value is stored as
   * given, with no null checks.
   */
  public AddSdsDeviceTask(TaskStatus status, String deviceId, String devicePath, String sdsIp, String sdsIp2, String pdName, String spName, String hostname, String shortEsxName, String faultSetName, String deviceDisplayName,
      Integer numIoBuf, Integer rmCacheSizeInMb, String vmId) {
    super(status, hostname, deviceId);
    this.devicePath = devicePath;
    this.sdsIp = sdsIp;
    this.sdsIp2 = sdsIp2;
    this.pdName = pdName;
    this.spName = spName;
    this.faultSetName = faultSetName;
    this.deviceDisplayName = deviceDisplayName;
    this.numIoBufs = numIoBuf;
    this.vmId = vmId;
    this.shortEsxName = shortEsxName;
    this.rmCacheSizeInMb = rmCacheSizeInMb;
  }

  /**
   * Copies each field this class adds after DeviceTask's copying constructor has run; all are
   * strings or Integers, so sharing the references gives an independent copy.
   */
  public AddSdsDeviceTask(AddSdsDeviceTask addSdsDeviceTask) {
    super(addSdsDeviceTask);
    this.devicePath = addSdsDeviceTask.devicePath;
    this.sdsIp = addSdsDeviceTask.sdsIp;
    this.sdsIp2 = addSdsDeviceTask.sdsIp2;
    this.pdName = addSdsDeviceTask.pdName;
    this.spName = addSdsDeviceTask.spName;
    this.faultSetName = addSdsDeviceTask.faultSetName;
    this.deviceDisplayName = addSdsDeviceTask.deviceDisplayName;
    this.numIoBufs = addSdsDeviceTask.numIoBufs;
    this.vmId = addSdsDeviceTask.vmId;
    this.shortEsxName = addSdsDeviceTask.shortEsxName;
    this.rmCacheSizeInMb = addSdsDeviceTask.rmCacheSizeInMb;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public String getSdsIp() {
    return sdsIp;
  }

  public void setSdsIp(String sdsIp) {
    this.sdsIp = sdsIp;
  }

  public String getPdName() {
    return pdName;
  }

  public void setPdName(String pdName) {
    this.pdName = pdName;
  }

  public String getSpName() {
    return spName;
  }

  public void setSpName(String spName) {
    this.spName = spName;
  }

  public String getFaultSetName() {
    return faultSetName;
  }

  public void setFaultSetName(String faultSetName) {
    this.faultSetName = faultSetName;
  }

  public String getDeviceDisplayName() {
    return deviceDisplayName;
  }

  public void setDeviceDisplayName(String deviceDisplayName) {
    this.deviceDisplayName = deviceDisplayName;
  }

  public String getSdsIp2() {
    return sdsIp2;
  }

  public void setSdsIp2(String sdsIp2) {
    this.sdsIp2 = sdsIp2;
  }

  public Integer getNumIoBufs() {
    return numIoBufs;
  }

  public void setNumIoBufs(Integer numIoBufs) {
    this.numIoBufs = numIoBufs;
  }

  public String getVmId() {
    return vmId;
  }

  public void setVmId(String vmId) {
    this.vmId = vmId;
  }

  public String getShortEsxName() {
    return shortEsxName;
  }

  public void setShortEsxName(String shortEsxName) {
    this.shortEsxName = shortEsxName;
  }

  public Integer getRmCacheSizeInMb() {
    return rmCacheSizeInMb;
  }

  public void setRmCacheSizeInMb(Integer rmCacheSizeInMb) {
    this.rmCacheSizeInMb = rmCacheSizeInMb;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AddSdsDeviceTask)) {
      return false;
    }
    AddSdsDeviceTask otherObj = (AddSdsDeviceTask) obj;
    // Matches on hostname and deviceId only. Because this class extends DeviceTask and not
    // AddDeviceTask, it never equals an AddDeviceTask with the same host and device. A null
    // hostname or deviceId on this task throws NullPointerException.
    return this.hostname.equals(otherObj.hostname) && this.deviceId.equals(otherObj.deviceId);
  }

  @Override
  public String toString() {
    // Prints host, status and ten values in bracket order; shortEsxName and rmCacheSizeInMb are
    // not shown.
    return String.format("Host: %s - %s: Add SDS Device [SDS IP 1: %s, SDS IP 2: %s, VM id: %s, device id: %s, device display name: %s, device path: %s, PD: %s, SP: %s, FS: %s, IO bufs: %s]",
        hostname, this.getStatusString(), sdsIp, sdsIp2, vmId, deviceId, deviceDisplayName, devicePath, pdName, spName, faultSetName, numIoBufs);
  }
}
