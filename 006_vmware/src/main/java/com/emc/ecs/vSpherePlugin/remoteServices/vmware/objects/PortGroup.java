/*
 * Mutable holder for one standard port group: its name, its VLAN id and the name of the virtual
 * switch it belongs to.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one standard port group of a host.
 */
public class PortGroup {

    private String name;
    private int vlanId;
    private String vswitchName;

    /**
     * In VMwareServiceTest, a port group created as "data" with VLAN 10 on vSwitch1 reads back
     * through these fields as "data vSwitch1 10".
     */
    public PortGroup(String name, int vlanId, String vswitchName) {
        this.name = name;
        this.vlanId = vlanId;
        this.vswitchName = vswitchName;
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

    public String getVswitchName() {
        return vswitchName;
    }

    public void setVswitchName(String vswitchName) {
        this.vswitchName = vswitchName;
    }
}
