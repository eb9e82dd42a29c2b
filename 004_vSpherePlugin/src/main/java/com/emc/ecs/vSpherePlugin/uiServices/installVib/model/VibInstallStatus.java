package com.emc.ecs.vSpherePlugin.uiServices.installVib.model;

/**
 * The SDC driver installation state of one ESX host, held as the name of a VibInstallState, with
 * an error code name as message and the error details when it failed.
 */
public class VibInstallStatus {
    private String esxName;
    private String message;
    private String status;
    private String errorDetails;

    public VibInstallStatus(String esxName, String message, String status, String errorDetails) {
        this.esxName = esxName;
        this.message = message;
        this.status = status;
        this.errorDetails = errorDetails;
    }

    public String getEsxName() {
        return esxName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(VibInstallState state) {
        this.status = state.name();
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
