/*
 * Extends TaskForHost with the system name being set. The full constructor hands status, error
 * code and details to TaskForHost, and the empty one leaves all four fields null for the setters
 * to fill.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * Setting the system name.
 */
public class SetSystemNameTaskForHost extends TaskForHost {
    private String name;

    public SetSystemNameTaskForHost() {
    }

    public SetSystemNameTaskForHost(String name, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
