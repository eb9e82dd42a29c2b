/*
 * Mutable holder for one physical network adapter: device name, link speed in megabits, MAC string
 * and PCI string. The values are stored as given, with no validation or formatting.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

public class PhysicalNIC {

    private String device;
    /**
     * The speed is stored as a whole number of megabits in an int, so a fraction cannot be stored.
     */
    private int speedMb;
    private String pci;
    private String mac;

    /**
     * The parameter order puts mac before pci, the reverse of the field order, and both are
     * Strings. Swapping them at a call site compiles without an error.
     */
    public PhysicalNIC(String device, int speedMb, String mac, String pci) {
        this.device = device;
        this.speedMb = speedMb;
        this.mac = mac;
        this.pci = pci;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(int speedMb) {
        this.speedMb = speedMb;
    }

    public String getPci() {
        return pci;
    }

    public void setPci(String pci) {
        this.pci = pci;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

}
