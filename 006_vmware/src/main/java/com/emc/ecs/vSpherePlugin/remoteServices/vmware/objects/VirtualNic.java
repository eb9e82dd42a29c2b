/*
 * Mutable holder for one VMkernel NIC of a host: its port group name, device name, IP and subnet
 * mask.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one VMkernel NIC of a host.
 */
public class VirtualNic {

    private String portGroupName;
    private String device;
    private String ip;
    private String subnetMask;

    /**
     * All four arguments are Strings, so the order (port group, device, ip, mask) is not checked
     * by the compiler.
     */
    public VirtualNic(String portGroupName, String device, String ip, String subnetMask) {
        this.portGroupName = portGroupName;
        this.device = device;
        this.ip = ip;
        this.subnetMask = subnetMask;
    }

    public String getPortGroupName() {
        return portGroupName;
    }

    public void setPortGroupName(String portGroupName) {
        this.portGroupName = portGroupName;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
