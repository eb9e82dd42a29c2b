/*
 * Holds the deployment settings of one ESX host. These cover its name and roles, protection domain
 * and fault set, its SVM's management and data addresses, masks and gateway, the datastore, host
 * password, memory and cache sizes, and host IPs. Every field is private and reached only through
 * plain getters and setters with no validation. toString prints all fields except esxPassword.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import java.util.List;

public class ESXObjPrxy {
    private String name;
    /**
     * Holds the list reference passed in, and getRolesArray and setRolesArray share it with
     * callers, so changes made on either side show up here.
     */
    private List<String> rolesArray;
    /**
     * The accessors use this exact name, getProtectionDoamin and setProtectionDoamin, so any
     * mapping by property name must match it.
     */
    private String protectionDoamin;
    private String svmMgmtIp;
    private String svmDataIp;
    /**
     * svmDataIp2 and svmDataMask2 are set independently, and nothing here requires one when the
     * other is present.
     */
    private String svmDataIp2;
    private String svmMgmtMask;
    private String svmDataMask;
    private String svmDataMask2;
    private String svmDefaultGateway;
    private String faultSet;

    /**
     * Primitive flags default to false, so a host left unset reads as not a new fault set, not
     * optimized for flash, not in ESX mode and without an SVM.
     */
    private boolean isNewFaultSet;
    private boolean optimizeForFlash;
    private String datastore;
    private String esxPassword;
    private boolean isEsxMode;

    private boolean hasSvm;
    /**
     * Read alongside hasSvm, but this class does not tie the two, so vmId may be null even when
     * hasSvm is true.
     */
    private String vmId;

    /**
     * Memory is a long and cache an int, so values above 2147483647 fit only in svmMemoryInMb.
     */
    private long svmMemoryInMb;
    private int rmCacheInMb;
    /**
     * Shared the same way as rolesArray: the getter returns the stored list itself.
     */
    private List<String> esxIps;

    public List<String> getEsxIps() {
        return esxIps;
    }

    public void setEsxIps(List<String> esxIps) {
        this.esxIps = esxIps;
    }

    public long getSvmMemoryInMb() {
        return svmMemoryInMb;
    }

    public void setSvmMemoryInMb(long svmMemoryInMb) {
        this.svmMemoryInMb = svmMemoryInMb;
    }

    public int getRmCacheInMb() {
        return rmCacheInMb;
    }

    public void setRmCacheInMb(int rmCacheInMb) {
        this.rmCacheInMb = rmCacheInMb;
    }

    /**
     * Named getIsEsxMode, so JavaBeans introspection sees a property called isEsxMode.
     * getIsNewFaultSet and getHasSvm follow the same pattern.
     */
    public boolean getIsEsxMode() {
        return isEsxMode;
    }

    public void setIsEsxMode(boolean isEsxMode) {
        this.isEsxMode = isEsxMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getRolesArray() {
        return rolesArray;
    }

    public void setRolesArray(List<String> rolesArray) {
        this.rolesArray = rolesArray;
    }

    public String getProtectionDoamin() {
        return protectionDoamin;
    }

    public void setProtectionDoamin(String protectionDoamin) {
        this.protectionDoamin = protectionDoamin;
    }

    public String getSvmMgmtIp() {
        return svmMgmtIp;
    }

    public void setSvmMgmtIp(String svmMgmtIp) {
        this.svmMgmtIp = svmMgmtIp;
    }

    public String getSvmDataIp() {
        return svmDataIp;
    }

    public void setSvmDataIp(String svmDataIp) {
        this.svmDataIp = svmDataIp;
    }

    public String getSvmDefaultGateway() {
        return svmDefaultGateway;
    }

    public void setSvmDefaultGateway(String svmDefaultGateway) {
        this.svmDefaultGateway = svmDefaultGateway;
    }

    public String getFaultSet() {
        return faultSet;
    }

    public void setFaultSet(String faultSet) {
        this.faultSet = faultSet;
    }

    public boolean getIsNewFaultSet() {
        return isNewFaultSet;
    }

    public void setIsNewFaultSet(boolean isNewFaultSet) {
        this.isNewFaultSet = isNewFaultSet;
    }

    public boolean getOptimizeForFlash() {
        return optimizeForFlash;
    }

    public void setOptimizeForFlash(boolean optimizeForFlash) {
        this.optimizeForFlash = optimizeForFlash;
    }

    public String getSvmDataIp2() {
        return svmDataIp2;
    }

    public void setSvmDataIp2(String svmDataIp2) {
        this.svmDataIp2 = svmDataIp2;
    }

    public String getSvmMgmtMask() {
        return svmMgmtMask;
    }

    public void setSvmMgmtMask(String svmMgmtMask) {
        this.svmMgmtMask = svmMgmtMask;
    }

    public String getSvmDataMask() {
        return svmDataMask;
    }

    public void setSvmDataMask(String svmDataMask) {
        this.svmDataMask = svmDataMask;
    }

    public String getSvmDataMask2() {
        return svmDataMask2;
    }

    public void setSvmDataMask2(String svmDataMask2) { this.svmDataMask2 = svmDataMask2; }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getEsxPassword() {
        return esxPassword;
    }

    public void setEsxPassword(String esxPassword) {
        this.esxPassword = esxPassword;
    }

    public boolean getHasSvm() {
        return hasSvm;
    }

    public void setHasSvm(boolean hasSvm) {
        this.hasSvm = hasSvm;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    @Override
    public String toString() {
        // String fields print in single quotes and lists through their own toString, so a standard
        // two-element list shows as rolesArray=[a, b], and an unset one as null.
        return "ESXObjPrxy{" +
                "name='" + name + '\'' +
                ", rolesArray=" + rolesArray +
                ", protectionDoamin='" + protectionDoamin + '\'' +
                ", svmMgmtIp='" + svmMgmtIp + '\'' +
                ", svmDataIp='" + svmDataIp + '\'' +
                ", svmDataIp2='" + svmDataIp2 + '\'' +
                ", svmMgmtMask='" + svmMgmtMask + '\'' +
                ", svmDataMask='" + svmDataMask + '\'' +
                ", svmDataMask2='" + svmDataMask2 + '\'' +
                ", svmDefaultGateway='" + svmDefaultGateway + '\'' +
                ", faultSet='" + faultSet + '\'' +
                ", isNewFaultSet=" + isNewFaultSet +
                ", optimizeForFlash=" + optimizeForFlash +
                ", datastore='" + datastore + '\'' +
                ", isEsxMode=" + isEsxMode +
                ", hasSvm=" + hasSvm +
                ", vmId='" + vmId + '\'' +
                ", svmMemoryInMb=" + svmMemoryInMb +
                ", rmCacheInMb=" + rmCacheInMb +
                ", esxIps=" + esxIps +
                '}';
    }
}
