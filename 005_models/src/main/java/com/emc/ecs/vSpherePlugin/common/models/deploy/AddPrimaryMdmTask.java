/*
 * Task to add the primary MDM on a host, holding password material (decrypted, encrypted, master
 * password and salt) and the management and data IP lists. Every constructor marks it critical, so
 * a blank or copied task is critical as well. getIpsForAdd decides which IPs the add uses.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.LinkedList;
import java.util.List;

public class AddPrimaryMdmTask extends DeployTask {

  private String encryptedPassword;
  private String masterPassword;
  private String salt;
  private String decryptedPassword;
  private List<String> mgmtIps;
  private List<String> dataIps;

  public AddPrimaryMdmTask(TaskStatus status, String hostname, String decryptedPassword, List<String> mgmtIps, List<String> dataIps) {
    super(status, hostname);
    this.criticalTask = true;
    this.decryptedPassword = decryptedPassword;
    this.mgmtIps = mgmtIps;
    this.dataIps = dataIps;
  }

  public AddPrimaryMdmTask() {
    this.criticalTask = true;
  }

  /**
   * Copies each field; the IP lists are shared by reference, so changing a list through one task
   * shows in the other.
   */
  public AddPrimaryMdmTask(AddPrimaryMdmTask addPrimaryMdmTask) {
    super(addPrimaryMdmTask);
    this.criticalTask = true;
    this.encryptedPassword = addPrimaryMdmTask.encryptedPassword;
    this.mgmtIps = addPrimaryMdmTask.mgmtIps;
    this.dataIps = addPrimaryMdmTask.dataIps;
    this.masterPassword = addPrimaryMdmTask.masterPassword;
    this.salt = addPrimaryMdmTask.salt;
    this.decryptedPassword = addPrimaryMdmTask.decryptedPassword;

  }

  /**
   * Returns the data IPs, or only the first management IP when no data IPs are set.
   */
  public List<String> getIpsForAdd() {
    // When dataIps is null, a new one-element list is built; for example, mgmtIps [m1, m2] gives
    // [m1], while a null or empty mgmtIps throws. Otherwise the dataIps list itself is returned,
    // not a copy, and an empty data list is returned as it is.
    List<String> retList = null;
    if (getDataIps() == null) {
      retList = new LinkedList<String>();
      retList.add(getMgmtIps().get(0));
    } else {
      retList = getDataIps();
    }
    return retList;
  }

  public String getMasterPassword() {
    return masterPassword;
  }

  public void setMasterPassword(String masterPassword) {
    this.masterPassword = masterPassword;
  }

  public String getSalt() {
    return salt;
  }

  public void setSalt(String salt) {
    this.salt = salt;
  }

  public List<String> getMgmtIps() {
    return mgmtIps;
  }

  public void setMgmtIps(List<String> mgmtIps) {
    this.mgmtIps = mgmtIps;
  }

  public List<String> getDataIps() {
    return dataIps;
  }

  public void setDataIps(List<String> dataIps) {
    this.dataIps = dataIps;
  }

  public String getDecryptedPassword() {
    return decryptedPassword;
  }

  public void setDecryptedPassword(String decryptedPassword) {
    this.decryptedPassword = decryptedPassword;
  }

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

  public void setEncryptedPassword(String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AddPrimaryMdmTask)) {
      return false;
    }
    // Any two AddPrimaryMdmTask objects compare equal, whatever their host or fields.
    return true;
  }

  @Override
  public String toString() {
    // Prints only the host, the status and the IP lists; no password field appears.
    return String.format("Host: %s - %s: Add Primary MDM [Mgmt IPs: %s, data IPs: %s]",
        this.hostname, this.getStatusString(), this.mgmtIps, this.dataIps);
  }
}
