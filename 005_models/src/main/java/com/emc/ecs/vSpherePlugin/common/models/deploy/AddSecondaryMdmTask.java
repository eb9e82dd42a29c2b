/*
 * Task to add a secondary MDM, holding two data IPs and a management IP; every constructor marks
 * it critical.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class AddSecondaryMdmTask extends DeployTask {
  private String ip;
  private String ip2;
  private String mgmtIp;

  public AddSecondaryMdmTask() {
    this.criticalTask = true;
  }

  /**
   * Sets status and hostname directly on the inherited fields instead of passing them to a
   * DeployTask constructor; note that the IP arguments come before hostname.
   */
  public AddSecondaryMdmTask(TaskStatus status, String ip, String ip2, String mgmtIp, String hostname) {
    this.criticalTask = true;
    this.status = status;
    this.hostname = hostname;
    this.ip = ip;
    this.ip2 = ip2;
    this.mgmtIp = mgmtIp;
  }

  public AddSecondaryMdmTask(AddSecondaryMdmTask addSecondaryMdmTask) {
    super(addSecondaryMdmTask);
    this.criticalTask = true;
    this.ip = addSecondaryMdmTask.ip;
    this.ip2 = addSecondaryMdmTask.ip2;
    this.mgmtIp = addSecondaryMdmTask.mgmtIp;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getIp2() {
    return ip2;
  }

  public void setIp2(String ip2) {
    this.ip2 = ip2;
  }

  public String getMgmtIp() {
    return mgmtIp;
  }

  public void setMgmtIp(String mgmtIp) {
    this.mgmtIp = mgmtIp;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AddSecondaryMdmTask)) {
      return false;
    }
    // Any two AddSecondaryMdmTask objects compare equal; neither host nor IPs are compared.
    return true;
  }

  @Override
  public String toString() {
    // ip and ip2 are printed as data IP 1 and data IP 2, after the management IP.
    return String.format("Host: %s - %s: Add Secondary MDM [Mgmt IP: %s, data IP 1: %s, data IP 2: %s]",
        hostname, this.getStatusString(), mgmtIp, ip, ip2);
  }
}
