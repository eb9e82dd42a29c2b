/*
 * Plain holder for one VMkernel interface: its IP address, subnet mask, VLAN id, device name and
 * interface name, all given at construction and each changeable through its setter.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking;

public class VmKernel {
    private String ip;
    private String subnetMask;
    private int vlanId;
    private String deviceName;
    private String vmKernelName;

    /**
     * Assigns all five values as passed, with no format or range checks, so the IP, mask and VLAN
     * id are stored exactly as the caller supplies them.
     */
    public VmKernel(String ip, String subnetMask, int vlanId, String deviceNmae, String vmKernelName) {
        this.ip = ip;
        this.subnetMask = subnetMask;
        this.vlanId = vlanId;
        this.deviceName = deviceNmae;
        this.vmKernelName = vmKernelName;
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

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getVmKernelName() {
        return vmKernelName;
    }

    public void setVmKernelName(String vmKernelName) {
        this.vmKernelName = vmKernelName;
    }
}
