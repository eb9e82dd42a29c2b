/*
 * Mutable holder of two host counts, how many hosts have completed network configuration and how
 * many there are in total, set by the constructor and changeable through setters.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

public class ConfigureNetworkStatus {
    private int completedHosts = 0;
    private int totalHosts = 0;

    public ConfigureNetworkStatus(int completedHosts, int totalHost) {
        this.completedHosts = completedHosts;
        this.totalHosts = totalHost;
    }

    public int getCompletedHosts() {
        return completedHosts;
    }

    public void setCompletedHosts(int completedHosts) {
        this.completedHosts = completedHosts;
    }

    public int getTotalHosts() {
        return totalHosts;
    }

    public void setTotalHosts(int totalHosts) {
        this.totalHosts = totalHosts;
    }
}
