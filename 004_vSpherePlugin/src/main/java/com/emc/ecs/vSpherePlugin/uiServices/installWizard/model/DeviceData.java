/*
 * Describes one device's datastore and VMDK situation in public fields with no checks. The fields
 * record whether it has VMFS or an existing VMDK, the VMDK size, whether to create one and the
 * target storage pool, and toString prints every field.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class DeviceData {
    public boolean hasVmfs;
    public String datastoreName;
    public boolean hasSioVmdk;
    public long vmdkSize;
    public boolean createVmdk;
    public String existingVmdkName;
    public String storagePool;

    @Override
    public String toString() {
        return "DeviceData{" +
                "hasVmfs=" + hasVmfs +
                ", datastoreName='" + datastoreName + '\'' +
                ", hasSioVmdk=" + hasSioVmdk +
                ", vmdkSize=" + vmdkSize +
                ", createVmdk=" + createVmdk +
                ", existingVmdkName='" + existingVmdkName + '\'' +
                ", storagePool='" + storagePool + '\'' +
                '}';
    }
}
