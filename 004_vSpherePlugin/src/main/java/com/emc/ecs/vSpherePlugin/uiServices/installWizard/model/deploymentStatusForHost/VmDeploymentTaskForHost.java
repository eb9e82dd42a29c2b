/*
 * Extends TaskForHost with the name of the VM being deployed. The four-argument constructor
 * forwards status, error code and details to TaskForHost, and the empty one leaves every field
 * null.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * Deploying the storage VM named vmName on the host.
 */
public class VmDeploymentTaskForHost extends TaskForHost {
    private String vmName;

    public VmDeploymentTaskForHost() {
    }

    public VmDeploymentTaskForHost(String vmName, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.vmName = vmName;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }
}
