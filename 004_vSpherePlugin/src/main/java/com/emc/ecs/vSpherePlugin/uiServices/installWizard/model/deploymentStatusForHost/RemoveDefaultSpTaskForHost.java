/*
 * A host task type for removing a default SP, which adds one pdName string to the status, error
 * code and details kept by TaskForHost. HostDeploymentStatus keeps these tasks in a list.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class RemoveDefaultSpTaskForHost extends TaskForHost{
    /**
     * Null when the no-arg constructor is used, until the setter assigns it.
     */
    private String pdName;

    public RemoveDefaultSpTaskForHost() {}

    public RemoveDefaultSpTaskForHost(String pdName, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.pdName = pdName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }
}
