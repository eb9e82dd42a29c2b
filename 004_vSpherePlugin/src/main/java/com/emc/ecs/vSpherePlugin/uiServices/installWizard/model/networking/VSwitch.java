/*
 * Holds a virtual switch's name plus its port groups and VMkernel interfaces. Both lists start
 * null and are filled only through their setters, which keep the caller's list reference rather
 * than a copy.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

import java.util.List;

public class VSwitch {
    private String name;
    private List<PG> portGroups;
    private List<VmKernel> vmKernels;

    public VSwitch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PG> getPortGroups() {
        return portGroups;
    }

    public void setPortGroups(List<PG> portGroups) {
        this.portGroups = portGroups;
    }

    public List<VmKernel> getVmKernels() {
        return vmKernels;
    }

    public void setVmKernels(List<VmKernel> vmKernels) {
        this.vmKernels = vmKernels;
    }
}
