/*
 * Holds the status, error code and error details shared by the per-host task types, which pass
 * them through the three-argument constructor and add one field of their own. All three values are
 * plain strings, so callers convert any enum values themselves, and nothing here checks them.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * One step of a host's deployment as the wizard shows it: status, error code and details as text.
 */
public class TaskForHost {
    private String taskStatus;
    private String errorCode;
    private String errorDetails;

    /**
     * Leaves all three fields null; the subclasses' empty constructors end up here, and the
     * setters fill the fields afterwards.
     */
    public TaskForHost() {
    }

    public TaskForHost(String taskStatus, String errorCode, String errorDetails) {
        this.taskStatus = taskStatus;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
