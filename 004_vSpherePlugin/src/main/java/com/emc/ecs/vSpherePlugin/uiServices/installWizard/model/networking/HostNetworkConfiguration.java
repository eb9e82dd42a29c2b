package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

import java.util.List;

/**
 * The physical NICs of one host, each with the vSwitch, port groups and VMkernels on it.
 */
public class HostNetworkConfiguration {
    private String hostName;
    private List<NIC> nics;

    public HostNetworkConfiguration(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<NIC> getNics() {
        return nics;
    }

    public void setNics(List<NIC> nics) {
        this.nics = nics;
    }
}
