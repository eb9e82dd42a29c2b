/*
 * Adds four strings to the TaskForHost status fields: a datastore name, a vmdk name, a device id
 * and a device display name. The fields and constructor order match AddVmdkTaskForHost and
 * CreateRdmTaskForHost, so callers can fill any of the three the same way.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreateVmdkTaskForHost extends TaskForHost {

    private String dsName;
    private String vmdkName;
    private String deviceId;
    private String deviceDispName;

    /**
     * Creates an instance whose four fields are null, to be filled through the setters.
     */
    public CreateVmdkTaskForHost() {
    }

    /**
     * The two names lead, the superclass status and error strings come next, and deviceId and
     * deviceDispName come last. Since all seven parameters are Strings, only argument position
     * tells them apart.
     */
    public CreateVmdkTaskForHost(String dsName, String vmdkName, String taskStatus, String errorCode, String errorDetails, String deviceId, String deviceDispName) {
        super(taskStatus, errorCode, errorDetails);
        this.dsName = dsName;
        this.vmdkName = vmdkName;
        this.deviceId = deviceId;
        this.deviceDispName = deviceDispName;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getVmdkName() {
        return vmdkName;
    }

    public void setVmdkName(String vmdkName) {
        this.vmdkName = vmdkName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceDispName() {
        return deviceDispName;
    }

    public void setDeviceDispName(String deviceDispName) {
        this.deviceDispName = deviceDispName;
    }
}
