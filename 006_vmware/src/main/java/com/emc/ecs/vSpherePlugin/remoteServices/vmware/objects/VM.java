/*
 * Mutable holder for one virtual machine: id, guest IP list, name, host, cluster, annotation and
 * memory size. The constructor and setIp keep the caller's list itself, not a copy. getIp returns
 * that same list, so a change made on either side shows on the other.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.List;

/**
 * Holds one virtual machine as read from the vCenter. ips lists every guest address in NIC order.
 */
public class VM {

    /**
     * This id, not the name, is what power-state and disk calls take; VMwareServiceTest looks a VM
     * up by name and then passes getId() on.
     */
    private String id;
    /**
     * The list is stored by reference. It can be null or empty if the caller passes that, and
     * nothing here checks it.
     */
    private List<String> ip;
    private String name;
    /**
     * This is the name of the host the VM runs on; a VM cloned onto DC0_C0_H0 reports "DC0_C0_H0".
     */
    private String hostName;
    private String clusterName;
    private String annotation;
    /**
     * The size is in megabytes as an int.
     */
    private int memoryInMB;

    public VM(String id, List<String> ip, String name, String hostName, String clusterName, String annotation, int memoryInMB) {
        this.id = id;
        this.ip = ip;
        this.name = name;
        this.hostName = hostName;
        this.clusterName = clusterName;
        this.annotation = annotation;
        this.memoryInMB = memoryInMB;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getIp() {
        return ip;
    }

    public void setIp(List<String> ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public int getMemoryInMB() {
        return memoryInMB;
    }

    public void setMemoryInMB(int memoryInMB) {
        this.memoryInMB = memoryInMB;
    }
}
