/*
 * Mutable record of one disk device: identity strings, size, device-type flags, an optional SSD
 * flag and its partition table as a list of DiskPartition. Every field is set in one positional
 * constructor and, except hasMultipleAdapters, can be changed later through a setter. The class
 * does no validation or derivation, so it holds whatever values the code that builds it passes in.
 * toString prints every field, including the partition list.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.List;

public class Disk {

    /**
     * Final and without a setter, so the constructor argument is the only way to set it for the
     * life of the object.
     */
    private final boolean hasMultipleAdapters;
    private String vendor;
    private String model;
    private long capacity; //In bytes
    private String name;
    private String displayName;
    private String runtimeName;
    private boolean isIscsiDevice;
    private boolean isScsiDevice;
    private boolean isAvailable;    //True if the disk is not used for any other datastore
    /**
     * Because this is a boxed Boolean, code that unboxes isSsd() into a primitive boolean throws
     * NullPointerException while the value is still null.
     */
    private Boolean ssd;            //uninitialized(null), non-ssd(false), ssd(true)
    private boolean local;          //local(true), shared(false)
    private String partitionFormat; // Can be: gpt / mbr . gpt is the newer partition format and mbr is the legacy partition format
    /**
     * Held by reference: the constructor and the setter store the caller's list, and the getter
     * returns that same list, so changes made through any of them are seen by all.
     */
    private List<DiskPartition> diskPartitions;

    /**
     * The argument order differs from the field order: displayName comes before name, and
     * runtimeName follows local. Several adjacent String and boolean parameters can be swapped
     * without a compile error, so check positions when adding or reordering arguments.
     */
    public Disk(String vendor, String model, long capacity, String displayName, String name, boolean available, Boolean ssd, boolean local, String runtimeName, boolean isIscsiDevice, String partitionFormat, boolean isScsiDevice, boolean hasMultipleAdapters, List<DiskPartition> diskPartitions) {
        this.vendor = vendor;
        this.model = model;
        this.capacity = capacity;
        this.displayName = displayName;
        this.name = name;
        this.displayName = displayName;
        this.isAvailable = available;
        // A null here keeps the "uninitialized" state described at the field, as opposed to false
        // meaning non-SSD.
        this.ssd = ssd;
        this.local = local;
        this.runtimeName = runtimeName;
        this.isIscsiDevice = isIscsiDevice;
        this.partitionFormat = partitionFormat;
        this.isScsiDevice = isScsiDevice;
        this.hasMultipleAdapters = hasMultipleAdapters;
        this.diskPartitions = diskPartitions;
    }

    public String getRuntimeName() {
        return runtimeName;
    }

    public void setRuntimeName(String runtimeName) {
        this.runtimeName = runtimeName;
    }

    public boolean isIscsiDevice() {
        return isIscsiDevice;
    }

    public void setIscsiDevice(boolean iscsiDevice) {
        isIscsiDevice = iscsiDevice;
    }

    /**
     * Returns the boxed value, which can be null. For example, with ssd == null, writing "if
     * (disk.isSsd())" unboxes the null and throws NullPointerException.
     */
    public Boolean isSsd() {
        return ssd;
    }

    public void setSsd(Boolean ssd) {
        this.ssd = ssd;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public String getPartitionFormat() {
        return partitionFormat;
    }

    public void setPartitionFormat(String partitionFormat) {
        this.partitionFormat = partitionFormat;
    }

    public boolean isScsiDevice() {
        return isScsiDevice;
    }

    public void setScsiDevice(boolean scsiDevice) {
        isScsiDevice = scsiDevice;
    }

    /**
     * There is no matching setter, because the field is final.
     */
    public boolean isHasMultipleAdapters() {
        return hasMultipleAdapters;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove partitions change this
     * Disk.
     */
    public List<DiskPartition> getDiskPartitions() {
        return diskPartitions;
    }

    public void setDiskPartitions(List<DiskPartition> diskPartitions) {
        this.diskPartitions = diskPartitions;
    }

    /**
     * Strings are wrapped in single quotes, and nulls print as the text null.
     */
    @Override
    public String toString() {
        return "Disk{" +
                "hasMultipleAdapters=" + hasMultipleAdapters +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", capacity=" + capacity +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", runtimeName='" + runtimeName + '\'' +
                ", isIscsiDevice=" + isIscsiDevice +
                ", isScsiDevice=" + isScsiDevice +
                ", isAvailable=" + isAvailable +
                ", ssd=" + ssd +
                ", local=" + local +
                ", partitionFormat='" + partitionFormat + '\'' +
                ", diskPartitions=" + diskPartitions +
                '}';
    }
}
