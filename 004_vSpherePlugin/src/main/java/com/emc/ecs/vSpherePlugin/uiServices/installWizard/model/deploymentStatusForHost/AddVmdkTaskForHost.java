/*
 * Adds four strings to the TaskForHost status fields: a datastore name, a vmdk name, a device id
 * and a device display name. Its constructor uses the same seven-argument order as
 * CreateVmdkTaskForHost and CreateRdmTaskForHost.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class AddVmdkTaskForHost extends TaskForHost {

    private String dsName;
    private String vmdkName;
    private String deviceId;
    private String deviceDispName;

    /**
     * Leaves every field null, for callers that build the object step by step through the setters.
     */
    public AddVmdkTaskForHost() {
    }

    /**
     * The order is dsName, vmdkName, then the three superclass strings, then deviceId and
     * deviceDispName. Because every parameter is a String, a misplaced argument still compiles, so
     * keep this order in step with callers.
     */
    public AddVmdkTaskForHost(String dsName, String vmdkName, String taskStatus, String errorCode, String errorDetails, String deviceId, String deviceDispName) {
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
