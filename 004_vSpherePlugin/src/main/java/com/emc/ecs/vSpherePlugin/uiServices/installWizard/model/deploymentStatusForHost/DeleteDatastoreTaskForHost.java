/*
 * Adds one datastoreName string to the TaskForHost status fields. There is no no-argument
 * constructor, so every instance is built with all four values.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public  class DeleteDatastoreTaskForHost extends TaskForHost{

    private String datastoreName;

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * Unlike most sibling constructors, the superclass strings come first and datastoreName comes
     * last.
     */
    public DeleteDatastoreTaskForHost(String taskStatus, String errorCode, String errorDetails, String datastoreName) {
        super(taskStatus, errorCode, errorDetails);
        this.datastoreName = datastoreName;
    }

}
