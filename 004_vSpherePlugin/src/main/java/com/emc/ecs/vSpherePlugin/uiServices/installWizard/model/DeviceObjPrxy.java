/*
 * Carries one device as chosen in the wizard, including its ESX host, its storage pool and whether
 * to add it. It uses public fields, and its toString prints all of them.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class DeviceObjPrxy {

    public String deviceName;
    public String vendor;
    public String model;
    /**
     * Typed as Number, so any numeric box such as Integer, Long or Double fits here and in
     * vmdkSizeInGb. Readers must convert with longValue or similar and handle null.
     */
    public Number freeCapacity;
    /**
     * These Boolean fields stay null when unset, unlike the primitive flags below, which default
     * to false.
     */
    public Boolean isSSD;
    public String storagePool;
    public Boolean addToScaleIO;
    public Boolean containsEsxiOs;
    public String esxName;
    public boolean createVmdk;
    public boolean hasDataStore;
    public String partitionFormat;
    public Number vmdkSizeInGb;
    public boolean scsiDevice;

    @Override
    public String toString() {
        return "DeviceObjPrxy{" +
                "deviceName='" + deviceName + '\'' +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", freeCapacity=" + freeCapacity +
                ", isSSD=" + isSSD +
                ", storagePool='" + storagePool + '\'' +
                ", addToScaleIO=" + addToScaleIO +
                ", containsEsxiOs=" + containsEsxiOs +
                ", esxName='" + esxName + '\'' +
                ", createVmdk=" + createVmdk +
                ", hasDataStore=" + hasDataStore +
                ", partitionFormat='" + partitionFormat + '\'' +
                ", vmdkSizeInGb=" + vmdkSizeInGb +
                ", scsiDevice=" + scsiDevice +
                '}';
    }
}
