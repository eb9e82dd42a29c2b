/*
 * Describes one network interface by name and speed, with an optional virtual switch, MAC and PCI
 * value. Each constructor chains to the two-argument one, so name and speed are set on every path.
 * Fields a constructor does not take stay null until their setters run.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

public class NIC {
    private String name;
    private VSwitch vSwitch;
    private int speedMb;
    private String mac;
    private String pci;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPci() {
        return pci;
    }

    public void setPci(String pci) {
        this.pci = pci;
    }

    /**
     * Sets name and speed through the two-argument constructor, then links the interface to the
     * given switch; mac and pci remain null.
     */
    public NIC(String name, int speedMb, VSwitch vs) {
        this(name, speedMb);
        vSwitch = vs;
    }

    public NIC(String name, int speedMb) {
        super();
        this.name = name;
        this.speedMb = speedMb;
    }

    /**
     * Used when hardware identifiers are known; vSwitch is left null here.
     */
    public NIC(String name, int speedMb, String mac, String pci) {
        this(name, speedMb);
        this.mac = mac;
        this.pci = pci;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VSwitch getvSwitch() {
        return vSwitch;
    }

    public void setvSwitch(VSwitch vSwitch) {
        this.vSwitch = vSwitch;
    }

    public int getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(int speedMb) {
        this.speedMb = speedMb;
    }
}
