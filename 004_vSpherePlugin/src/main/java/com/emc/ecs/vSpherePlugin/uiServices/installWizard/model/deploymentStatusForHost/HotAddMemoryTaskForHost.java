/*
 * Extends TaskForHost with one IP field. The four-argument constructor passes status, error code
 * and details to TaskForHost, and the empty constructor leaves every field null until the setters
 * fill them.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

/**
 * Adding memory to the running storage VM with this IP.
 */
public class HotAddMemoryTaskForHost extends TaskForHost {
    private String ip;

    public HotAddMemoryTaskForHost() {
    }

    public HotAddMemoryTaskForHost(String ip, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
