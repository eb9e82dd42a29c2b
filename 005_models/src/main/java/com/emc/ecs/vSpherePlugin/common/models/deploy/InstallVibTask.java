/*
 * Describes configuring the SDC on a set of ESX hosts, carrying their IPs and a plain-text
 * password; toString and equals both key on the hostname alone.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

public class InstallVibTask extends DeployTask {
    private List<String> esxIps;
    private String decryptedPassword;

    public InstallVibTask(TaskStatus status, List<String> esxIps, String password, String hostname) {
        this.status = status;
        this.hostname = hostname;
        this.esxIps = esxIps;
        this.decryptedPassword = password;
    }

    public InstallVibTask(InstallVibTask installVibTask) {
        super(installVibTask);
        // The copy shares the same esxIps list object, so edits made through either task's list
        // are seen by both.
        this.esxIps = installVibTask.esxIps;
        this.decryptedPassword = installVibTask.decryptedPassword;
    }

    public InstallVibTask() {

    }

    public List<String> getEsxIps() {
        return esxIps;
    }

    public void setEsxIps(List<String> esxIps) {
        this.esxIps = esxIps;
    }

    public String getDecryptedPassword() {
        return decryptedPassword;
    }

    public void setDecryptedPassword(String decryptedPassword) {
        this.decryptedPassword = decryptedPassword;
    }

    @Override
    public String toString() {
        // Neither esxIps nor the password appears in the text.
        return String.format("Host: %s - %s: Configure SDC on ESX ", this.hostname, this.getStatusString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof InstallVibTask)) {
            return false;
        }

        InstallVibTask otherObj = (InstallVibTask) obj;
        // Two tasks with the same hostname are equal even when their IP lists differ; hostname
        // must be non-null on this object.
        return this.hostname.equals(otherObj.hostname);
    }
}
