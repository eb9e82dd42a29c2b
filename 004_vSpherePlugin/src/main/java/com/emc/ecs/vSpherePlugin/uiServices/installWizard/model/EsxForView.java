/*
 * Holds one ESX host's details as a plain data object: name, IP list, datacenter and cluster
 * names, connection state, version, a set of boolean flags, memory figures, and the related
 * devices, virtual NICs and datastores. Three constructors fill different subsets of these fields.
 * The long one sets the flags and addresses and starts with an empty datastore list. The shorter
 * one keeps the virtual NICs and wraps each DataStore in a DatastoreForView. The no-argument one
 * leaves every field at its default so setters can fill it. Lists passed in are stored by
 * reference, and getters return them as stored.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;

import java.util.LinkedList;
import java.util.List;

public class EsxForView {

    /**
     * Set by both argument constructors or by setName; toString prints it only when it is
     * non-null.
     */
    private String _name;

    /**
     * Held as the caller's list, not a copy, so the caller's later changes to that list show
     * through getIps.
     */
    private List<String> _ips;

    private String _datacenterName;

    private String _clusterName;

    /**
     * No constructor sets this, so it stays null until setDevices is called.
     */
    private List<DeviceForView> devices;

    private boolean hasSvm;

    private String connectionState;

    /**
     * Only the second constructor or setVirtualNics fills this; after the first or no-argument
     * constructor it is null.
     */
    private List<VirtualNic> virtualNics;

    /**
     * Both argument constructors start this as a new empty LinkedList, but the no-argument
     * constructor leaves it null.
     */
    private List<DatastoreForView> datastores;

    private String version;

    private boolean hasSdcOnEsx;

    private boolean usedByOtherSystem;

    private boolean isSDS;

    private boolean isSDC;

    private boolean isMdm;

    private boolean isCallHomeConfigured;

    /**
     * Neither data address is set by any constructor; both stay null until their setters run.
     */
    private String dataIp1;

    private String dataIp2;

    private String mgmtIp;

    private String vmId;

    /**
     * Stored as a double, while svmMemoryInMb is an int; nothing here relates or converts the two.
     */
    private double totalMemoryInMB;

    /**
     * Only setSvmMemoryInMb sets this, so it reads 0 until then.
     */
    private int svmMemoryInMb;

    private boolean isSdcFirewallRuleExists;

    private boolean isInMaintenanceMode;
    
    /**
     * Only the first constructor or setAllowOlderVersions changes this from false.
     */
    private boolean allowOlderVersions = false;

    /**
     * Fields not in this parameter list (devices, virtualNics, dataIp1, dataIp2, svmMemoryInMb)
     * keep their defaults of null or 0.
     */
    public EsxForView(String name, List<String> ips, String dcName, String clusterName, boolean hasSvm,
            String connectionState, String version, boolean hasSdcOnEsx, boolean usedByOtherSystem, boolean isSDS,
            boolean isSDC, boolean isMdm, String mgmtIp, String vmId, double totalMemoryInMB,
            boolean isCallHomeConfigured, boolean isSdcFirewallRuleExists, boolean isInMaintenanceMode, boolean allowOlderVersions) {
        super();
        _name = name;
        _ips = ips;
        _datacenterName = dcName;
        _clusterName = clusterName;
        this.hasSvm = hasSvm;
        this.connectionState = connectionState;
        // Starting with an empty list lets callers add datastores without a null check.
        this.datastores = new LinkedList<>();
        this.version = version;
        this.hasSdcOnEsx = hasSdcOnEsx;
        this.usedByOtherSystem = usedByOtherSystem;
        this.isSDS = isSDS;
        this.isSDC = isSDC;
        this.isMdm = isMdm;
        this.mgmtIp = mgmtIp;
        this.vmId = vmId;
        this.totalMemoryInMB = totalMemoryInMB;
        this.isCallHomeConfigured = isCallHomeConfigured;
        this.isSdcFirewallRuleExists = isSdcFirewallRuleExists;
        this.isInMaintenanceMode = isInMaintenanceMode;
        this.allowOlderVersions = allowOlderVersions;
    }

    /**
     * Flags such as hasSvm, isSDS, isSDC and isMdm stay false here, and mgmtIp, vmId and
     * totalMemoryInMB keep their defaults. dataStores must not be null, because it is iterated
     * directly.
     */
    public EsxForView(String name, List<String> ips, String dcName, String clusterName, List<VirtualNic> virtualNics,
            String connectionState, List<DataStore> dataStores, String version, boolean isInMaintenanceMode) {
        super();
        _name = name;
        _ips = ips;
        _datacenterName = dcName;
        _clusterName = clusterName;
        this.virtualNics = virtualNics;
        this.connectionState = connectionState;
        this.datastores = new LinkedList<>();
        // Each DataStore becomes one DatastoreForView in the same order; for example, three
        // DataStore entries give a three-item list.
        for (DataStore ds : dataStores) {
            datastores.add(new DatastoreForView(ds));
        }
        this.version = version;
        this.isInMaintenanceMode = isInMaintenanceMode;
    }

	@Override
    public String toString() {
        return "EsxForView [" + (_name != null ? "_name=" + _name + ", " : "")
                + (_ips != null ? "_ips=" + _ips + ", " : "")
                + (_datacenterName != null ? "_datacenterName=" + _datacenterName + ", " : "")
                + (_clusterName != null ? "_clusterName=" + _clusterName + ", " : "")
                + (devices != null ? "devices=" + devices + ", " : "") + "hasSvm=" + hasSvm + ", "
                + (connectionState != null ? "connectionState=" + connectionState + ", " : "")
                + (virtualNics != null ? "virtualNics=" + virtualNics : "") + "allowOlderVersions=" + allowOlderVersions + "]";
    }

    /**
     * Every field keeps its default here, including datastores, which stays null unlike with the
     * other constructors.
     */
    public EsxForView() {
        super();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public List<String> getIps() {
        return _ips;
    }

    public void setIps(List<String> ips) {
        _ips = ips;
    }

    public String getDatacenterName() {
        return _datacenterName;
    }

    public void setDatacenterName(String datacenterName) {
        _datacenterName = datacenterName;
    }

    public String getClusterName() {
        return _clusterName;
    }

    public void setClusterName(String clusterName) {
        _clusterName = clusterName;
    }

    public boolean getHasSvm() {
        return hasSvm;
    }

    public void setHasSvm(boolean hasSvm) {
        this.hasSvm = hasSvm;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    public void setVirtualNics(List<VirtualNic> virtualNics) {
        this.virtualNics = virtualNics;
    }

    public List<DeviceForView> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceForView> devices) {
        this.devices = devices;
    }

    /**
     * May return null for an instance built with the no-argument constructor until setDatastores
     * is called.
     */
    public List<DatastoreForView> getDatastores() {
        return datastores;
    }

    public void setDatastores(List<DatastoreForView> datastores) {
        this.datastores = datastores;
    }

    public boolean isHasSdcOnEsx() {
        return hasSdcOnEsx;
    }

    public void setHasSdcOnEsx(boolean hasSdcOnEsx) {
        this.hasSdcOnEsx = hasSdcOnEsx;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getUsedByOtherSystem() {
        return usedByOtherSystem;
    }

    public void setUsedByOtherSystem(boolean usedByOtherSystem) {
        this.usedByOtherSystem = usedByOtherSystem;
    }

    public boolean getIsSDS() {
        return isSDS;
    }

    public void setIsSDS(boolean isSDS) {
        this.isSDS = isSDS;
    }

    public boolean getIsSDC() {
        return isSDC;
    }

    public void setIsSDC(boolean isSDC) {
        this.isSDC = isSDC;
    }

    public boolean getIsMdm() {
        return isMdm;
    }

    public void setIsMdm(boolean isMdm) {
        this.isMdm = isMdm;
    }

    public String getMgmtIp() {
        return mgmtIp;
    }

    public void setMgmtIp(String mgmtIp) {
        this.mgmtIp = mgmtIp;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public String getDataIp1() {
        return dataIp1;
    }

    public void setDataIp1(String dataIp1) {
        this.dataIp1 = dataIp1;
    }

    public String getDataIp2() {
        return dataIp2;
    }

    public void setDataIp2(String dataIp2) {
        this.dataIp2 = dataIp2;
    }

    public double getTotalMemoryInMB() {
        return totalMemoryInMB;
    }

    public void setTotalMemoryInMB(double totalMemoryInMB) {
        this.totalMemoryInMB = totalMemoryInMB;
    }

    public int getSvmMemoryInMb() {
        return svmMemoryInMb;
    }

    public void setSvmMemoryInMb(int svmMemoryInMb) {
        this.svmMemoryInMb = svmMemoryInMb;
    }

    public boolean getIsCallHomeConfigured() {
        return isCallHomeConfigured;
    }

    public void setIsCallHomeConfigured(boolean isCallHomeConfigured) {
        this.isCallHomeConfigured = isCallHomeConfigured;
    }

    public boolean getIsSdcFirewallRuleExists() {
        return isSdcFirewallRuleExists;
    }

    public void setIsSdcFirewallRuleExists(boolean isSdcFirewallRuleExists) {
        this.isSdcFirewallRuleExists = isSdcFirewallRuleExists;
    }

    /**
     * Set by both argument constructors; false by default with the no-argument one.
     */
    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean isInMaintenanceMode) {
        this.isInMaintenanceMode = isInMaintenanceMode;
    }

	public boolean isAllowOlderVersions() {
		return allowOlderVersions;
	}

	public void setAllowOlderVersions(boolean allowOlderVersions) {
		this.allowOlderVersions = allowOlderVersions;
	}
}
