/*
 * Reports a running command's progress as raw counts and leaves any percentage to the reader. Both
 * counts are fixed at construction, and toString prints them, for example
 * VolumeCmdStatus{totalTasks=4, completedTasks=1}.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

/**
 * Progress of a running create-and-map volume command: how many of its tasks finished.
 */
public class VolumeCmdStatus {

    private int totalTasks;
    private int completedTasks;

    public VolumeCmdStatus(int totalTasks, int completedTasks) {
        this.totalTasks = totalTasks;
        this.completedTasks = completedTasks;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    @Override
    public String toString() {
        return "VolumeCmdStatus{" +
                "totalTasks=" + totalTasks +
                ", completedTasks=" + completedTasks +
                '}';
    }
}
