/*
 * Describes installing one ScaleIO module on a host, carrying the host's name and IP, the module
 * role and an optional install parameter. The four-argument constructor leaves installParam null.
 * The copy constructor leaves the base fields to the superclass copy and copies the three fields
 * of its own. equals and toString both identify the task by host, IP and role.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;

public class InstallPackageTask extends DeployTask {
    private String ip;
    private ScaleIORole role;
    private String installParam;

    public InstallPackageTask(TaskStatus status, String ip, ScaleIORole role, String hostname) {
        this.status =  status;
        this.hostname = hostname;
        this.ip = ip;
        this.role = role;
    }

    public InstallPackageTask(TaskStatus status, String ip, ScaleIORole role, String hostname, String installParam) {
        this.status =  status;
        this.hostname = hostname;
        this.ip = ip;
        this.role = role;
        this.installParam = installParam;
    }

    public InstallPackageTask() {

    }

    public InstallPackageTask(InstallPackageTask installPackageTask) {
        super(installPackageTask);
        this.ip = installPackageTask.ip;
        this.role = installPackageTask.role;
        this.installParam = installPackageTask.installParam;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public ScaleIORole getRole() {
        return role;
    }

    public void setRole(ScaleIORole role) {
        this.role = role;
    }

    public String getInstallParam() {
        return this.installParam;
    }

    public void setInstallParam(String installParam) {
        this.installParam = installParam;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof InstallPackageTask)) {
            return false;
        }

        InstallPackageTask otherObj = (InstallPackageTask) obj;
        // installParam and status are ignored, so the same module on the same host counts as one
        // task whatever its parameter. hostname, ip and role must be non-null here, or the call
        // throws NullPointerException.
        return this.hostname.equals(otherObj.hostname) && this.ip.equals(otherObj.ip) && this.role.equals(otherObj.role);
    }

    @Override
    public String toString() {
        return String.format("Host: %s - %s: Install ScaleIO Module [IP: %s, module: %s]", this.hostname, this.getStatusString(), ip, role);
    }
}
