/*
 * Mutable set of parameters for creating one mapped device on a virtual machine: the target
 * datastore and file name, a bus number with a unit on that bus, and a device name. The class only
 * stores the values and formats them for logging; it does no range or null checks.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

public class RdmDeviceCreationSpec {

    private String datastoreName;
    private String vmdkFileName;
    private int busNumber;
    private int unit;
    private String deviceName;

    /**
     * busNumber and unit are taken as given, with no bounds check, so negative or duplicate
     * positions are not rejected here.
     */
    public RdmDeviceCreationSpec(String datastoreName, String vmdkFileName, int busNumber, int unit, String deviceName) {
        this.datastoreName = datastoreName;
        this.vmdkFileName = vmdkFileName;
        this.busNumber = busNumber;
        this.unit = unit;
        this.deviceName = deviceName;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getVmdkFileName() {
        return vmdkFileName;
    }

    public void setVmdkFileName(String vmdkFileName) {
        this.vmdkFileName = vmdkFileName;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * String.format fills the values in the order listed. For example, deviceName "d1",
     * datastoreName "ds1", vmdkFileName "a.vmdk", busNumber 0 and unit 2 give "deviceName: d1,
     * datastoreName: ds1, vmdkName: a.vmdk, busNumber 0, unit: 2". A null string prints as null.
     */
    @Override
    public String toString() {
        return String.format("deviceName: %s, datastoreName: %s, vmdkName: %s, busNumber %d, unit: %d",
                deviceName, datastoreName, vmdkFileName, busNumber, unit);
    }
}
