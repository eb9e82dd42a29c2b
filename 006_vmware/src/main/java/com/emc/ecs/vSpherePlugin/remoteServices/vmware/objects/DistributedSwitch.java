/*
 * Mutable holder pairing a switch name with two lists of names: the port groups on the switch and
 * the hosts attached to it. Both lists are stored and returned by reference, so whoever builds the
 * object and every later reader share the same list instances.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.List;

public class DistributedSwitch {

    private String name;
    private List<String> portGroupNames;
    private List<String> hostNames;

    /**
     * The lists are not copied here, so later changes the caller makes to them show up in this
     * object.
     */
    public DistributedSwitch(String name, List<String> portGroupNames, List<String> hostNames) {
        this.name = name;
        this.portGroupNames = portGroupNames;
        this.hostNames = hostNames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so edits made by a caller change this switch's port group
     * names.
     */
    public List<String> getPortGroupNames() {
        return portGroupNames;
    }

    public void setPortGroupNames(List<String> portGroupNames) {
        this.portGroupNames = portGroupNames;
    }

    public List<String> getHostNames() {
        return hostNames;
    }

    public void setHostNames(List<String> hostNames) {
        this.hostNames = hostNames;
    }

    /**
     * Prints the name in quotes and each list through List.toString, for example
     * DistributedSwitch{name='sw1', portGroupNames=[pg1], hostNames=[h1]}.
     */
    @Override
    public String toString() {
        return "DistributedSwitch{" +
                "name='" + name + '\'' +
                ", portGroupNames=" + portGroupNames +
                ", hostNames=" + hostNames +
                '}';
    }
}
