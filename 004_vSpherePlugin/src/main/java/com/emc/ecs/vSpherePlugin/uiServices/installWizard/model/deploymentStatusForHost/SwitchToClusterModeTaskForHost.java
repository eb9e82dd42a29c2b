/*
 * A host task type that adds no fields and passes status, error code and details to TaskForHost.
 * HostDeploymentStatus holds at most one of these per host.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class SwitchToClusterModeTaskForHost extends TaskForHost {

    public SwitchToClusterModeTaskForHost(){}

    public SwitchToClusterModeTaskForHost(String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
    }

}
