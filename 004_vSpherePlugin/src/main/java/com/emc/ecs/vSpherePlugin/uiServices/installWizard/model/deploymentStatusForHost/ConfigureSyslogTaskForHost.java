/*
 * Declares no fields; the constructor hands status and error strings to TaskForHost unchanged.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class ConfigureSyslogTaskForHost extends TaskForHost {
    public ConfigureSyslogTaskForHost() {
    }

    public ConfigureSyslogTaskForHost(String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
    }
}
