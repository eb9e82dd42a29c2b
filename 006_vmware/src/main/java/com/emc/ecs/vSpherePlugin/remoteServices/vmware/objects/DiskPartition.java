/*
 * Mutable holder for one partition entry: its number, start and end sector, and a type string.
 * Disk keeps a list of these as its partition table. The class has no checks, so start may exceed
 * end and any value can be set through the setters.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

public class DiskPartition {
    private int partitionNumber;
    /**
     * Sector numbers are stored as long, and nothing checks that startSector is less than or equal
     * to endSector.
     */
    private long startSector;
    private long endSector;
    private String type;

    /**
     * The values are stored exactly as given. No toString is defined, so Disk.toString shows these
     * objects only by identity.
     */
    public DiskPartition(int partitionNumber, long startSector, long endSector, String type) {
        this.partitionNumber = partitionNumber;
        this.startSector = startSector;
        this.endSector = endSector;
        this.type = type;
    }

    public int getPartitionNumber() {
        return partitionNumber;
    }

    public void setPartitionNumber(int partitionNumber) {
        this.partitionNumber = partitionNumber;
    }

    public long getStartSector() {
        return startSector;
    }

    public void setStartSector(long startSector) {
        this.startSector = startSector;
    }

    public long getEndSector() {
        return endSector;
    }

    public void setEndSector(long endSector) {
        this.endSector = endSector;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
