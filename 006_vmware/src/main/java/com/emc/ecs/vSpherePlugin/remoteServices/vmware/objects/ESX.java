/*
 * Mutable snapshot of one host: addresses, names, the iSCSI identity, its memory and version, and
 * collections of disks, datastores, virtual NICs and adapters. The constructor sets the scalar
 * fields and creates the collections empty. Callers then fill disks through addDisk, which keys
 * each entry by disk name, and fill datastores and adapters through add methods that skip entries
 * already present. The iqn value is always stored in lower case through both the constructor and
 * setIqn, and neither of them stores a null.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ESX {
    private List<String> ips;
    private String name;
    private String clusterName;
    private String datacenterName;
    private String iqn;
    private String iScsiAdapterName;
    /**
     * Keyed by Disk.getName(), as set by addDisk; a map passed to setDisks may use other keys.
     */
    private Map<String, Disk> disks;
    private List<DataStore> datastores;
    private String connectionState;
    private List<VirtualNic> virtualNics;
    private double totalMemoryInMB;
    private String version;
    private List<ESXAdapter> adapters;
    /**
     * Not set by the constructor, so it starts false until setSdcFirewallRuleExists is called.
     */
    private boolean isSdcFirewallRuleExists;
    /**
     * Also starts false until its setter is called.
     */
    private boolean isSdcModuleLoaded;
    private boolean isInMaintenanceMode;

    /**
     * isInMaintenanceMode is a boxed Boolean that is unboxed into a primitive field, so passing
     * null throws NullPointerException during construction.
     */
    public ESX(List<String> ips, String name, String clusterName, String datacenterName, String iScsiAdapterName, String iqn, String connectionState, double totalMemoryInMB, String version, Boolean isInMaintenanceMode) {
        this.ips = ips;
        this.name = name;
        this.clusterName = clusterName;
        this.datacenterName = datacenterName;
        this.iScsiAdapterName = iScsiAdapterName;
        // Lower-casing makes IQN comparisons case-insensitive for code that reads getIqn(); for
        // example "ABC" is stored as "abc". A null input leaves the field null.
        if (iqn != null){
           this.iqn = iqn.toLowerCase();
        }
        // The collections are created here so that addDisk, addDatastore and addAdapter work on a
        // new object without a null check; virtualNics has no add method and is filled through its
        // getter or setter.
        this.disks = new HashMap<>();
        this.datastores = new LinkedList<>();
        this.connectionState = connectionState;
        this.virtualNics = new LinkedList<>();
        this.totalMemoryInMB = totalMemoryInMB;
        this.version = version;
        this.adapters = new LinkedList<>();
        this.isInMaintenanceMode = isInMaintenanceMode;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDatacenterName() {
        return datacenterName;
    }

    public void setDatacenterName(String datacenterName) {
        this.datacenterName = datacenterName;
    }

    public String getIqn() {
        return iqn;
    }

    /**
     * A null argument is ignored and the earlier value is kept: after setIqn("ABC"), calling
     * setIqn(null) still leaves "abc". The setter therefore cannot clear the iqn.
     */
    public void setIqn(String iqn) {
        if (iqn != null){
            this.iqn = iqn.toLowerCase();
        }
    }

    public String getiScsiAdapterName() {
        return iScsiAdapterName;
    }

    public void setiScsiAdapterName(String iScsiAdapterName) {
        this.iScsiAdapterName = iScsiAdapterName;
    }

    public Map<String, Disk> getDisks() {
        return disks;
    }

    /**
     * Replaces the map with the caller's instance, so later addDisk calls write into that map.
     * Passing null makes addDisk throw NullPointerException.
     */
    public void setDisks(Map<String, Disk> disks) {
        this.disks = disks;
    }

    /**
     * Returns the live list; adding a NIC to this list is the only way, besides setVirtualNics, to
     * record one.
     */
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    public void setVirtualNics(List<VirtualNic> virtualNics) {
        this.virtualNics = virtualNics;
    }

    public List<DataStore> getDatastores() {
        return datastores;
    }

    public void setDatastores(List<DataStore> datastores) {
        this.datastores = datastores;
    }

    /**
     * Entries are keyed by name, so a second disk with the same name replaces the first. A null
     * disk throws NullPointerException when getName() is called on it.
     */
    public void addDisk(Disk disk) {
        this.disks.put(disk.getName(), disk);
    }

    /**
     * List.contains checks each element with equals, so a datastore equal to one already stored is
     * dropped silently and the first one stays in its place. The check scans the whole list, so
     * each add takes time linear in the list size.
     */
    public void addDatastore(DataStore datastore) {
        if (datastores.contains(datastore)) {
            return;
        }

        this.datastores.add(datastore);
    }

    public List<ESXAdapter> getAdapters() {
        return adapters;
    }

    public void setAdapters(List<ESXAdapter> adapters) {
        this.adapters = adapters;
    }

    /**
     * Uses the same equals-based duplicate check as addDatastore: an adapter equal to one already
     * in the list is not added again.
     */
    public void addAdapter(ESXAdapter adapter) {
        if (adapters.contains(adapter)) {
            return;
        }

        this.adapters.add(adapter);
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public double getTotalMemoryInMB() {
        return totalMemoryInMB;
    }

    public void setTotalMemoryInMB(double totalMemoryInMB) {
        this.totalMemoryInMB = totalMemoryInMB;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSdcFirewallRuleExists() {
        return isSdcFirewallRuleExists;
    }

    public void setSdcFirewallRuleExists(boolean isSdcFirewallRuleExists) {
        this.isSdcFirewallRuleExists = isSdcFirewallRuleExists;
    }

    public boolean isSdcModuleLoaded() {
        return isSdcModuleLoaded;
    }

    public void setSdcModuleLoaded(boolean isSdcModuleLoaded) {
        this.isSdcModuleLoaded = isSdcModuleLoaded;
    }

    /**
     * Holds the value unboxed in the constructor, so after construction it is never null.
     */
    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean isInMaintenanceMode) {
        this.isInMaintenanceMode = isInMaintenanceMode;
    }

    @Override
    public String toString() {
        return "ESX{" +
                "ips=" + ips +
                ", name='" + name + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", datacenterName='" + datacenterName + '\'' +
                ", iqn='" + iqn + '\'' +
                ", iScsiAdapterName='" + iScsiAdapterName + '\'' +
                ", disks=" + disks +
                ", datastores=" + datastores +
                ", connectionState='" + connectionState + '\'' +
                ", virtualNics=" + virtualNics +
                ", totalMemoryInMB=" + totalMemoryInMB +
                ", version='" + version + '\'' +
                ", adapters=" + adapters +
                ", isSdcFirewallRuleExists=" + isSdcFirewallRuleExists +
                ", isSdcModuleLoaded=" + isSdcModuleLoaded +
                '}';
    }
}
