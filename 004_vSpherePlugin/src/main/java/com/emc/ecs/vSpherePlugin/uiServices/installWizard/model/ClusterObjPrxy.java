/*
 * Carries the cluster choices from the wizard in public fields with no accessors, so any caller
 * can write them directly. toString prints every field except clusterPassword.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class ClusterObjPrxy {
    /**
     * Primitive booleans default to false when nothing sets them.
     */
    public boolean isNewCluster;
    public String clusterName;
    public String clusterPassword;
    public String clusterIP;
    public boolean switchToCluster;
    public String registeredMdmId;
    public String licenseType;

    @Override
    public String toString() {
        return "ClusterObjPrxy{" +
                "isNewCluster=" + isNewCluster +
                ", clusterName='" + clusterName + '\'' +
                ", clusterIP='" + clusterIP + '\'' +
                ", switchToCluster=" + switchToCluster +
                ", registeredMdmId='" + registeredMdmId + '\'' +
                ", licenseType='" + licenseType + '\'' +
                '}';
    }
}
