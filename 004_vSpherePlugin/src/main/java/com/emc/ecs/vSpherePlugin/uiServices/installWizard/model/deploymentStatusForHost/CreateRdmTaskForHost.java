/*
 * Adds four strings to the TaskForHost status fields: a datastore name, a vmdk name, a device id
 * and a device display name. The fields and the seven-argument constructor order match
 * AddVmdkTaskForHost and CreateVmdkTaskForHost.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreateRdmTaskForHost extends TaskForHost {
    private String dsName;
    private String vmdkName;
    private String deviceId;
    private String deviceDispName;

    /**
     * Leaves all four fields null until the setters assign them.
     */
    public CreateRdmTaskForHost() {
    }

    /**
     * The order is dsName, vmdkName, taskStatus, errorCode, errorDetails, deviceId,
     * deviceDispName. The device pair follows the error strings rather than the names, and the
     * compiler cannot catch a misordered call because every parameter is a String.
     */
    public CreateRdmTaskForHost(String dsName, String vmdkName, String taskStatus, String errorCode, String errorDetails, String deviceId, String deviceDispName) {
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
