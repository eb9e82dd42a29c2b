/*
 * Mutable holder of four values describing a cluster and an sp choice: two string ids, a boolean
 * flag and a numeric cluster version. Each value has a plain getter and setter, and toString
 * prints all four on one line.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

public class CreateDialogInfo {

    private String clusterId;
    private String spId;
    private boolean spRmCacheEnabled;
    /**
     * Stored as a double, so a version such as 3.5 keeps its fraction; it reads 0.0 until
     * setClusterVersion is called.
     */
    private double clusterVersion;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public boolean getSpRmCacheEnabled() {
        return this.spRmCacheEnabled;
    }

    public void setSpRmCacheEnabled(boolean spRmCacheEnabled) {
        this.spRmCacheEnabled = spRmCacheEnabled;
    }

    public double getClusterVersion() {
        return this.clusterVersion;
    }

    public void setClusterVersion(double clusterVersion) {
        this.clusterVersion = clusterVersion;
    }

    @Override
    public String toString() {
        return "CreateDialogInfo{" +
                "clusterId='" + clusterId + '\'' +
                ", spId='" + spId + '\'' +
                ", spRmCacheEnabled=" + spRmCacheEnabled +
                ", clusterVersion=" + clusterVersion +
                '}';
    }
}
