/*
 * Adds fsName and pdName strings to the TaskForHost status fields and exposes both through getters
 * and setters.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class CreateFsTaskForHost extends TaskForHost{

    private String fsName;
    private String pdName;

    public CreateFsTaskForHost() {
    }

    /**
     * pdName comes before fsName here, the reverse of their field order. All five parameters are
     * Strings, so a swapped pair compiles and stores the names in the wrong fields.
     */
    public CreateFsTaskForHost(String pdName, String fsName, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.pdName = pdName;
        this.fsName = fsName;
    }

    public String getFsName() {
        return fsName;
    }

    public void setFsName(String fsName) {
        this.fsName = fsName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

}
