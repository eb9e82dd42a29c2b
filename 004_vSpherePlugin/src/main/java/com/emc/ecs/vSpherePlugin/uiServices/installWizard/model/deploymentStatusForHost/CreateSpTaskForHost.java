/*
 * Adds pdName and spName strings to the TaskForHost status fields, each with a getter and setter.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreateSpTaskForHost extends TaskForHost {

    private String pdName;
    private String spName;

    public CreateSpTaskForHost() {
    }

    /**
     * pdName precedes spName, followed by the three superclass strings. Two swapped names would
     * compile and be stored in the wrong fields without any error.
     */
    public CreateSpTaskForHost(String pdName, String spName, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.pdName = pdName;
        this.spName = spName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }
}
