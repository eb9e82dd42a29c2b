/*
 * Describes the step of switching to cluster mode; with no fields of its own, any two instances
 * compare equal.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class SwitchToClusterModeTask extends DeployTask {
    /**
     * Unlike the other two constructors, this one does not set criticalTask to true.
     */
    public SwitchToClusterModeTask() {
    }

    public SwitchToClusterModeTask(TaskStatus status) {
        this.status = status;
        this.criticalTask = true;
    }

    public SwitchToClusterModeTask(SwitchToClusterModeTask switchToClusterModeTask) {
        super(switchToClusterModeTask);
        this.criticalTask = true;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof SwitchToClusterModeTask)) {
            return false;
        }
        // Reached for any instance of this class, whatever its status.
        return true;
    }

    @Override
    public String toString() {
        return String.format("General - %s: Switch To Cluster Mode ", this.getStatusString());
    }
}
