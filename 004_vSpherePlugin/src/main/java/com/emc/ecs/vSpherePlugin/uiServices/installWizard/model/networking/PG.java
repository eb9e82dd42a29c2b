package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

/**
 * A port group of a virtual switch; isVmKernel marks the port group of a VMkernel interface.
 */
public class PG {
    private String name;
    private int vlanId;
    private boolean isVmKernel;

    public PG(String name, int vlanId, boolean isVmKernel) {
        this.name = name;
        this.vlanId = vlanId;
        this.isVmKernel = isVmKernel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public boolean isVmKernel() {
        return isVmKernel;
    }

    public void setVmKernel(boolean isVmKernel) {
        this.isVmKernel = isVmKernel;
    }
}
