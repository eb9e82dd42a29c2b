package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

/**
 * Why the network of one host could not be created: the error code name and its details (may be
 * null).
 */
public class CreateHostNetworkError {
    private String hostName;
    private String errorCode;
    private String errorDetails;

    public CreateHostNetworkError(String hostName, String errorCode, String errorDetails) {
        this.hostName = hostName;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public String getHostName() {
        return hostName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
