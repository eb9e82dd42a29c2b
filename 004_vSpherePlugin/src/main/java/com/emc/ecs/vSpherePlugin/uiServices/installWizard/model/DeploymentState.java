/*
 * Names the states a deployment can report, including pause and rollback.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public enum DeploymentState {
    NO_DEPLOYMENT_EXIST,
    RUNNING,
    PAUSED,
    PAUSING,
    RUNNING_ROLLBACK,
    FINISHED_ROLLBACK,
    NOT_RUNNING
}
