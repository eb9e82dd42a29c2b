/*
 * Holds the settings for deploying one VM on a host as a DeployTask: the VM name, a management
 * address and up to two data addresses with their subnet masks, a gateway, an OS host name, roles,
 * a datastore, a fault set, a memory size and whether the VM already exists. An instance is made
 * through one of four constructors: the full constructor, a name plus VM id, an empty one, or a
 * copy of another task. All but the full constructor set criticalTask to true. equals compares
 * only host name and VM name, while toString prints a one-line summary that includes the status.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;

import java.util.ArrayList;
import java.util.List;

public class VmDeploymentTask extends DeployTask {
    private String name;
    private String mgmtIp;
    private String dataIp;
    private String defaultGateway;
    private String osHostName;
    private List<ScaleIORole> scaleioRoles;
    private String dsName;
    private String vmId;
    private String faultSetName;
    private String dataIp2;
    private String mgmtSubnetMask;
    private String dataSubnetMask;
    private String dataSubnetMask2;
    private Long memorySizeInMb;
    private Boolean existingVm;

    /**
     * Takes every field except dsName, which stays null until setDsName is called, and leaves
     * criticalTask as DeployTask sets it. Note that dataIp2 comes before defaultGateway in the
     * parameter order.
     */
    public VmDeploymentTask(String hostName, String name, String mgmtIp, String dataIp, String dataIp2, String defaultGateway,
                            String osHostName, List<ScaleIORole> scaleioRoles, TaskStatus status, String vmId, String faultSetName,
                            String mgmtSubnetMask, String dataSubnetMask, String dataSubnetMask2, Long memorySizeInMb,
                            Boolean existingVm) {
        this.status = status;
        this.hostname = hostName;
        this.name = name;
        this.mgmtIp = mgmtIp;
        this.defaultGateway = defaultGateway;
        this.osHostName = osHostName;
        this.scaleioRoles = scaleioRoles;
        this.dataIp = dataIp;
        this.faultSetName = faultSetName;
        this.dataIp2 = dataIp2;
        this.mgmtSubnetMask = mgmtSubnetMask;
        this.dataSubnetMask = dataSubnetMask;
        this.dataSubnetMask2 = dataSubnetMask2;
        this.memorySizeInMb = memorySizeInMb;
        this.existingVm = existingVm;
        this.vmId = vmId;
    }
    
    /**
     * Stores vmMorId as vmId and leaves every other field of this class null.
     */
    public VmDeploymentTask(String name, String vmMorId) {
        this.name = name;
        this.vmId = vmMorId;
        this.criticalTask = true;
    }

    public VmDeploymentTask() {
        this.criticalTask = true;
    }

    /**
     * super(vmDepTask) copies the DeployTask state first, then this class's fields are copied one
     * by one.
     */
    public VmDeploymentTask(VmDeploymentTask vmDepTask) {
        super(vmDepTask);
        this.name = vmDepTask.name;
        this.mgmtIp = vmDepTask.mgmtIp;
        this.dataIp = vmDepTask.dataIp;
        this.defaultGateway = vmDepTask.defaultGateway;
        this.osHostName = vmDepTask.osHostName;
        // A fresh list means adding or removing roles on the copy does not change the source
        // task's list, though the ScaleIORole elements themselves are shared. A null source list
        // becomes an empty list here.
        this.scaleioRoles = new ArrayList<ScaleIORole>();
        if (vmDepTask.scaleioRoles != null) {
            this.scaleioRoles.addAll(vmDepTask.scaleioRoles);
        }
        this.dsName = vmDepTask.dsName;
        this.vmId = vmDepTask.vmId;
        this.faultSetName = vmDepTask.faultSetName;
        this.dataIp2 = vmDepTask.dataIp2;
        this.mgmtSubnetMask = vmDepTask.mgmtSubnetMask;
        this.dataSubnetMask = vmDepTask.dataSubnetMask;
        this.dataSubnetMask2 = vmDepTask.dataSubnetMask2;
        this.memorySizeInMb = vmDepTask.memorySizeInMb;
        this.existingVm = vmDepTask.existingVm;
        // Set after the copy, so the copy is critical whatever the source task's flag was.
        this.criticalTask = true;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getDataIp() {
        return dataIp;
    }

    public void setDataIp(String dataIp) {
        this.dataIp = dataIp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMgmtIp() {
        return mgmtIp;
    }

    public void setMgmtIp(String mgmtIp) {
        this.mgmtIp = mgmtIp;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getOsHostName() {
        return osHostName;
    }

    public void setOsHostName(String osHostName) {
        this.osHostName = osHostName;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this task. After the copy
     * constructor this list is never null.
     */
    public List<ScaleIORole> getScaleioRoles() {
        return scaleioRoles;
    }

    /**
     * Stores the caller's list without copying, so later changes by the caller show through here.
     * A null argument is kept as null.
     */
    public void setScaleioRoles(List<ScaleIORole> scaleioRoles) {
        this.scaleioRoles = scaleioRoles;
    }
    
    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }
    
    public String getFaultSetName() {
        return faultSetName;
    }

    public void setFaultSetName(String faultSetName) {
        this.faultSetName = faultSetName;
    }

    public String getDataSubnetMask() {
        return dataSubnetMask;
    }

    public void setDataSubnetMask(String dataSubnetMask) {
        this.dataSubnetMask = dataSubnetMask;
    }

    public String getDataSubnetMask2() {
        return dataSubnetMask2;
    }

    public void setDataSubnetMask2(String dataSubnetMask2) {
        this.dataSubnetMask2 = dataSubnetMask2;
    }

    public String getMgmtSubnetMask() {
        return mgmtSubnetMask;
    }

    public void setMgmtSubnetMask(String mgmtSubnetMask) {
        this.mgmtSubnetMask = mgmtSubnetMask;
    }

    public String getDataIp2() {
        return dataIp2;
    }

    public void setDataIp2(String dataIp2) {
        this.dataIp2 = dataIp2;
    }

	public Long getMemorySizeInMb() {
		return memorySizeInMb;
	}

	public void setMemorySizeInMb(Long memorySizeInMb) {
		this.memorySizeInMb = memorySizeInMb;
	}

    /**
     * A Boolean that can be null, for example after the two-argument or empty constructor, so
     * unboxing it directly can throw.
     */
    public Boolean getExistingVm() {
        return existingVm;
    }

    public void setExistingVm(Boolean existingVm) {
        this.existingVm = existingVm;
    }

    /**
     * Two tasks are equal when their host names and VM names match; addresses, roles and status
     * are ignored. For example, two tasks on host "h1" named "svm1" with different management IPs
     * compare equal. It throws NullPointerException when this task's hostname or name is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VmDeploymentTask)) {
            return false;
        } else {
            VmDeploymentTask other_obj = (VmDeploymentTask) obj;
            return hostname.equals(other_obj.hostname) && name.equals(other_obj.name);
        }
    }

    /**
     * String.format prints null fields as "null". The name, OS host name, roles, fault set and
     * existingVm are not included in the text.
     */
    @Override
    public String toString() {
        return String.format("Host: %s - %s: Deploy SVM [Mgmt IP: %s, data IP 1: %s, data IP 2: %s, VM id: %s, mgmt subnet mask: %s," +
                " data subnet mask 1: %s, data subnet mask 2: %s, default gateway: %s, datastore: %s, memory size: %s]",
                hostname, getStatusString(), mgmtIp, dataIp, dataIp2, vmId, mgmtSubnetMask, dataSubnetMask, dataSubnetMask2,
                defaultGateway, dsName, memorySizeInMb);
    }

}
