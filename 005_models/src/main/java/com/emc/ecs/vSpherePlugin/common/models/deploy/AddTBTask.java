/*
 * Task to add a tie breaker with two data IPs; all three constructors mark it critical.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class AddTBTask extends DeployTask {
  private String ip;
  private String ip2;

  /**
   * Takes hostname last, after both IPs, and assigns status and hostname straight to the inherited
   * fields.
   */
  public AddTBTask(TaskStatus status, String ip, String ip2, String hostname) {
    this.criticalTask = true;
    this.status = status;
    this.hostname = hostname;
    this.ip = ip;
    this.ip2 = ip2;
  }

  public AddTBTask() {
    this.criticalTask = true;
  }

  public AddTBTask(AddTBTask addTbTask) {
    super(addTbTask);
    this.criticalTask = true;
    this.ip = addTbTask.ip;
    this.ip2 = addTbTask.ip2;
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

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AddTBTask)) {
      return false;
    }
    // Every AddTBTask equals every other AddTBTask, whatever its host or IPs.
    return true;
  }

  @Override
  public String toString() {
    // Prints ip and ip2 as data IP 1 and data IP 2, after host and status.
    return String.format("Host: %s - %s: Add Tie Breaker [Data IP 1: %s, data IP 2: %s]",
        hostname, this.getStatusString(), ip, ip2);
  }
}
