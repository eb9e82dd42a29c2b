/*
 * Extends TaskForHost with a device id, a device display name and spName. The status and error
 * strings go to the superclass constructor, and the three device strings are kept here.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class AddSdsDeviceTaskForHost extends TaskForHost{

    private String deviceId;
    private String spName;
    private String deviceDisplayName;

    /**
     * Leaves all three fields null and relies on the superclass no-argument constructor, so an
     * empty instance can be filled later through the setters.
     */
    public AddSdsDeviceTaskForHost() {
    }

    /**
     * All six parameters are Strings and the two groups interleave (deviceId, spName, taskStatus,
     * deviceDisplayName, errorCode, errorDetails), so swapped arguments still compile; callers
     * must match positions exactly.
     */
    public AddSdsDeviceTaskForHost(String deviceId, String spName, String taskStatus , String deviceDisplayName, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.deviceId = deviceId;
        this.spName = spName;
        this.deviceDisplayName = deviceDisplayName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }
}
