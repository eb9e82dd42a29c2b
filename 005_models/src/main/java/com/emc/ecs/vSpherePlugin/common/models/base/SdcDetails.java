/*
 * Holds one ESX host's connection details, SVM address and version, along with volume id sets, VM
 * identifiers and sets of SVM and ESX addresses filled in through setters. Identity depends only
 * on esxIp and svmIp, so two instances with the same pair count as equal whatever their other
 * fields hold. Collection fields stay null until set. The setters store the caller's set itself,
 * so later changes to that set show through.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.HashSet;
import java.util.Set;

public class SdcDetails {

    private String esxIp;
    private String svmIp;
    private String esxUsername;
    /**
     * Kept as plain text and left out of toString, as is esxVersion.
     */
    private String esxPassword;
    private Set<Long> sdcVolumes;
    private Set<Long> iscsiVolumes;
    private String vmAnnotation;
    private String vmMorId;
    private Set<String> svmsToReplaceSvmTarget;
    private Set<String> leastUsedSvms;
    private Set<String> esxesThatWillLoseSvmTarget;
    /**
     * Zero until setSdcId is called, since it is a primitive.
     */
    private long sdcId;
    private Set<String> allSvmIps;
    /**
     * Declared as HashSet rather than Set, so its setter accepts only a HashSet.
     */
    private HashSet<String> allEsxIps;
    private String esxVersion;

    public String getEsxVersion() {
        return esxVersion;
    }

    public void setEsxVersion(String esxVersion) {
        this.esxVersion = esxVersion;
    }

    public SdcDetails(String esxIp, String svmIp, String esxUsername, String esxPassword,String esxVersion) {
        this.esxIp = esxIp;
        this.svmIp = svmIp;
        this.esxUsername = esxUsername;
        this.esxPassword = esxPassword;
        this.esxVersion = esxVersion;
    }

    public void setEsxUsername(String esxUsername) {
        this.esxUsername = esxUsername;
    }

    public void setEsxPassword(String esxPassword) {
        this.esxPassword = esxPassword;
    }

    /**
     * Leaves every reference field null and sdcId at 0. esxIp and svmIp must be set before equals
     * or hashCode is used.
     */
    public SdcDetails() {
    }

    public String getEsxIp() {
        return esxIp;
    }

    public String getSvmIp() {
        return svmIp;
    }

    public String getEsxUsername() {
        return esxUsername;
    }

    public String getEsxPassword() {
        return esxPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance is never equal to a plain SdcDetails.
        if (o == null || getClass() != o.getClass()) return false;

        SdcDetails that = (SdcDetails) o;

        // Requires non-null esxIp and svmIp on this instance; a null on the other side just yields
        // false.
        if (!esxIp.equals(that.esxIp)) return false;
        if (!svmIp.equals(that.svmIp)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike. For example, an esxIp
        // hash of 1 and an svmIp hash of 2 give 31 * 1 + 2 = 33, and int overflow wraps.
        int result = esxIp.hashCode();
        result = 31 * result + svmIp.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SdcDetails{" +
                "esxIp='" + esxIp + '\'' +
                ", svmIp='" + svmIp + '\'' +
                ", esxUsername='" + esxUsername + '\'' +
                ", sdcVolumes=" + sdcVolumes +
                ", iscsiVolumes=" + iscsiVolumes +
                ", vmAnnotation='" + vmAnnotation + '\'' +
                ", vmMorId='" + vmMorId + '\'' +
                ", svmsToReplaceSvmTarget=" + svmsToReplaceSvmTarget +
                ", leastUsedSvms=" + leastUsedSvms +
                ", esxesThatWillLoseSvmTarget=" + esxesThatWillLoseSvmTarget +
                ", sdcId=" + sdcId +
                ", allSvmIps=" + allSvmIps +
                ", allEsxIps=" + allEsxIps +
                '}';
    }

    /**
     * Changing esxIp or svmIp while the object sits in a hash set leaves it filed under its old
     * hash.
     */
    public void setSvmIp(String svmIp) {
        this.svmIp = svmIp;
    }

    public void setEsxIp(String esxIp) {
        this.esxIp = esxIp;
    }

    public void setSdcVolumes(Set<Long> sdcVolumes) {
        this.sdcVolumes = sdcVolumes;
    }

    public Set<Long> getSdcVolumes() {
        return sdcVolumes;
    }

    public Set<Long> getIscsiVolumes() {
        return iscsiVolumes;
    }

    public void setIscsiVolumes(Set<Long> iscsiVolumes) {
        this.iscsiVolumes = iscsiVolumes;
    }

    public void setVmAnnotation(String vmAnnotation) {
        this.vmAnnotation = vmAnnotation;
    }

    public String getVmAnnotation() {
        return vmAnnotation;
    }

    public void setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public void setSvmsToReplaceSvmTarget(Set<String> svmsToReplaceSvmTarget) {
        this.svmsToReplaceSvmTarget = svmsToReplaceSvmTarget;
    }

    public Set<String> getSvmsToReplaceSvmTarget() {
        return svmsToReplaceSvmTarget;
    }

    public void setLeastUsedSvms(Set<String> leastUsedSvms) {
        this.leastUsedSvms = leastUsedSvms;
    }

    public Set<String> getLeastUsedSvms() {
        return leastUsedSvms;
    }

    public void setEsxesThatWillLoseSvmTarget(Set<String> esxesThatWillLoseSvmTarget) {
        this.esxesThatWillLoseSvmTarget = esxesThatWillLoseSvmTarget;
    }

    public Set<String> getEsxesThatWillLoseSvmTarget() {
        return esxesThatWillLoseSvmTarget;
    }

    public void setSdcId(long sdcId) {
        this.sdcId = sdcId;
    }

    public long getSdcId() {
        return sdcId;
    }

    public void setAllSvmIps(Set<String> allSvmIps) {
        this.allSvmIps = allSvmIps;
    }

    public Set<String> getAllSvmIps() {
        return allSvmIps;
    }

    public void setAllEsxIps(HashSet<String> allEsxIps) {
        this.allEsxIps = allEsxIps;
    }

    public HashSet<String> getAllEsxIps() {
        return allEsxIps;
    }
}
