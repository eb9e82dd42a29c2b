package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * Adding a cluster member (primary/secondary MDM, tie breaker); component is the role name.
 */
public class AddComponentTaskForHost extends TaskForHost {
    private String component;

    public AddComponentTaskForHost() {
    }

    public AddComponentTaskForHost(String component, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.component = component;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }
}
