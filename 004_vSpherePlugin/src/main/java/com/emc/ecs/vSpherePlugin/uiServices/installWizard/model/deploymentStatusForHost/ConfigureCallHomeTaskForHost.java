/*
 * Holds only the status and error strings it passes to TaskForHost and declares no state of its
 * own.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class ConfigureCallHomeTaskForHost extends TaskForHost {
    public ConfigureCallHomeTaskForHost() {
    }

    public ConfigureCallHomeTaskForHost(String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
    }
}
