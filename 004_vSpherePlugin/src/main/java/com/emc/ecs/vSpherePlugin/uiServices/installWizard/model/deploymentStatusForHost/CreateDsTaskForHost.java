/*
 * Adds a datastore name and a device id to the TaskForHost status fields, with getters and setters
 * for both.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreateDsTaskForHost extends TaskForHost {

    private String dsName;
    private String deviceId;

    public CreateDsTaskForHost() {
    }

    /**
     * dsName comes first and deviceId comes last, after errorDetails, with the three superclass
     * strings between them. A swap still compiles, since all five parameters are Strings.
     */
    public CreateDsTaskForHost(String dsName, String taskStatus, String errorCode, String errorDetails, String deviceId) {
        super(taskStatus, errorCode, errorDetails);
        this.dsName = dsName;
        this.deviceId = deviceId;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
