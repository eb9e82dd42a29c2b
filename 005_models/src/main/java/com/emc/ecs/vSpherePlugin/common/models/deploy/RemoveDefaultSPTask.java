/*
 * Describes removing the default storage pool from the PD named by pdName, within the cluster
 * given by clusterId.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class RemoveDefaultSPTask extends DeployTask{
    private String pdName;
    private String clusterId;

    public RemoveDefaultSPTask() {
    }

    /**
     * The arguments come as clusterId then pdName, the reverse of the field declaration order.
     */
    public RemoveDefaultSPTask(TaskStatus status, String clusterId, String pdName) {
        this.status = status;
        this.clusterId = clusterId;
        this.pdName = pdName;
    }

    public RemoveDefaultSPTask(RemoveDefaultSPTask removeDefaultSpTask) {
        super(removeDefaultSpTask);
        this.pdName = removeDefaultSpTask.pdName;
        this.clusterId = removeDefaultSpTask.clusterId;

    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof RemoveDefaultSPTask)) {
            return false;
        }
        RemoveDefaultSPTask otherObj = (RemoveDefaultSPTask) obj;
        // Only pdName counts, so the same pdName under different clusterIds compares equal; pdName
        // must be non-null on this object.
        return this.pdName.equals(otherObj.pdName);
    }

    @Override
    public String toString() {
        // clusterId is left out of the display text.
        return String.format("General - %s: Remove default Storage Pool [PD: %s]"
                , this.getStatusString(), this.pdName);
    }
}
