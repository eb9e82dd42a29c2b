package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one network card of a VM: its label and device key.
 */
public class VmNic {

    private String label;
    private int key;

    public VmNic(String label, int key) {
        this.label = label;
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }
}
