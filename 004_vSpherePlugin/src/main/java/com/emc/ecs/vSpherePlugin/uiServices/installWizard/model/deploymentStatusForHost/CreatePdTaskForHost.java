/*
 * Adds a single pdName string to the TaskForHost status fields. The constructor takes pdName
 * first, then the three superclass strings.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreatePdTaskForHost extends TaskForHost {

    private String pdName;

    public CreatePdTaskForHost() {
    }

    public CreatePdTaskForHost(String pdName, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.pdName = pdName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }
}
