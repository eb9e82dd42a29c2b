/*
 * A host task type for VIB installs that adds no fields of its own. The three-argument constructor
 * passes status, error code and details to TaskForHost.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class InstallVibTaskForHost extends TaskForHost {
    public InstallVibTaskForHost() {}
    public InstallVibTaskForHost(String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
    }
}
