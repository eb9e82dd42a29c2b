/*
 * Tracks one running add-and-map volume command: the cluster and sp ids as Long values, the volume
 * name, and two task counters for total and completed. Every value is set through a plain setter
 * or the three-argument constructor.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

public class RunningAddMapVolumeCmd {
    private Long clusterId;
    private Long spId;
    private String volumeName;
    private int totalTasks;

    public Long getClusterId() {
        return clusterId;
    }

    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    /**
     * Starts at 0 and changes only through setCompletedTasks. Nothing here increments it or
     * compares it with totalTasks, so a value such as 2 of 5 is whatever the caller last stored.
     */
    private int completedTasks = 0;

    public int getCompletedTasks() {
        return completedTasks;
    }

    public void setCompletedTasks(int completedTasks) {
        this.completedTasks = completedTasks;
    }

    /**
     * volumeName is not a constructor argument and stays null until setVolumeName is called.
     * completedTasks keeps its initial 0.
     */
    public RunningAddMapVolumeCmd(Long clusterId, Long spId, int totalTasks) {
        this.clusterId = clusterId;
        this.spId = spId;
        this.totalTasks = totalTasks;
    }

    @Override
    public String toString() {
        return "RunningAddMapVolumeCmd{" +
                "clusterId=" + clusterId +
                ", spId=" + spId +
                ", volumeName='" + volumeName + '\'' +
                ", totalTasks=" + totalTasks +
                ", completedTasks=" + completedTasks +
                '}';
    }
}
