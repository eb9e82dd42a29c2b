/*
 * Adds one vmIp string to the TaskForHost status fields. There is no no-argument constructor, so
 * every instance must be given all four values when it is created.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class ChangeCredsTaskForHost extends TaskForHost {
    private String vmIp;

    public ChangeCredsTaskForHost(String vmIp, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.vmIp = vmIp;
    }

    public String getVmIp() {
        return vmIp;
    }

    public void setVmIp(String vmIp) {
        this.vmIp = vmIp;
    }
}
