/*
 * Mutable holder for one datastore's name, type, size figures, flags and extent names. The
 * constructor takes everything except extents. Extents start as an empty LinkedList and are filled
 * one at a time through addExtent. getExtents hands out the list object itself, so changes made
 * through it show in this object.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds one datastore as seen from a host. Capacity and free space are in bytes; extents are
 * the names of the disks the datastore lies on.
 */
public class DataStore {

    private String name;
    private String type;
    /**
     * Capacity and free space are longs because byte counts can exceed the int range; a 32 GiB
     * disk is already 34359738368 bytes.
     */
    private long capacity;
    private long freeSpace;
    private boolean readOnly;
    /**
     * True for a datastore on the host's own disks; VMwareServiceTest expects it for each host's
     * LocalDS_0.
     */
    private boolean local;
    /**
     * The list starts empty rather than null, so addExtent works straight after construction.
     */
    private List<String> extents = new LinkedList<>();

    public DataStore(String name, String type, long capacity, long freeSpace, boolean readOnly, boolean local) {
        this.name = name;
        this.type = type;
        this.capacity = capacity;
        this.freeSpace = freeSpace;
        this.readOnly = readOnly;
        this.local = local;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public List<String> getExtents() {
        return extents;
    }

    /**
     * The given list is kept as it is, not copied. After setExtents(null), addExtent throws
     * NullPointerException. After passing an unmodifiable list such as List.of(...), addExtent
     * throws UnsupportedOperationException.
     */
    public void setExtents(List<String> extents) {
        this.extents = extents;
    }

    public void addExtent(String extent) {
        this.extents.add(extent);
    }
}
