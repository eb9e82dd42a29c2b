package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

/**
 * Holds one VMDK file: its datastore path without "-flat.vmdk" and its size in bytes (-1 when
 * not reported).
 */
public class VmdkFile {

    private String name;
    private long size;

    public VmdkFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
