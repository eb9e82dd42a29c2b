/*
 * Carries an iSCSI mapping task's status, error code and details through TaskForHost, plus four
 * SDC strings: two local and two remote. HostDeploymentStatus keeps at most one such task per
 * host, and this task's error code alone decides that host's WARNING status.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost;

public class IscsiMappingTaskForHost extends TaskForHost{
    private String localSdc1;
    private String localSdc2;
    private String remoteSdc1;
    private String remoteSdc2;


    public IscsiMappingTaskForHost(){
    }

    /**
     * Arguments come in this order: the two local SDC values, then the two remote ones, then
     * status, error code and details.
     */
    public IscsiMappingTaskForHost(String localSdc1,String localSdc2,String remoteSdc1,String remoteSdc2, String taskStatus, String errorCode, String errorDetails) {
        super(taskStatus, errorCode, errorDetails);
        this.localSdc1 = localSdc1;
        this.localSdc2 = localSdc2;
        this.remoteSdc1 = remoteSdc1;
        this.remoteSdc2 = remoteSdc2;
    }

    public String getLocalSdc1() {
        return localSdc1;
    }

    /**
     * The parameter name has no number, but it sets the first local SDC value.
     */
    public void setLocalSdc1(String localSdc) {
        this.localSdc1 = localSdc;
    }

    public String getRemoteSdc2() {
        return remoteSdc2;
    }

    public void setRemoteSdc2(String remoteSdc2) {
        this.remoteSdc2 = remoteSdc2;
    }

    public String getRemoteSdc1() {
        return remoteSdc1;
    }

    public void setRemoteSdc1(String remoteSdc1) {
        this.remoteSdc1 = remoteSdc1;
    }

    public String getLocalSdc2() {
        return localSdc2;
    }

    public void setLocalSdc2(String localSdc2) {
        this.localSdc2 = localSdc2;
    }


}
