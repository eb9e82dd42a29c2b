/*
 * Holds deployment settings: VMDK and RDM permissions, single-MDM and older-SVM switches, a spare
 * capacity percentage, an SVM reserve size, SVM credentials, a parallelism limit, eager zeroing,
 * unsigned VIB support and a VMware timeout. The no-arg constructor turns eager zeroing on and
 * leaves the credentials and the parallelism limit null. The full constructor sets everything
 * except allowSingleMdmCreation and starts with an empty credentials list.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    private boolean allowVmdkCreation;
    private boolean allowRdmOnNonParallelCtrls;
    private boolean allowSingleMdmCreation;
    private boolean allowSvmAndOlderVersions;
    private int spareCapacityPercentage;
    private int svmSizeInGbToReserve;
    private List<SvmCredentials> svmCredentialsList;
    /**
     * Boxed, so it is null after the no-arg constructor, and unboxing it then throws a
     * NullPointerException.
     */
    private Integer paralellismLimit;
    private boolean vmdkEagerZeroed;
    private boolean supportUnsignedVib;

        /**
         * vmwareTimeoutInMinutes still becomes 2 here, since field initializers run before the
         * constructor body wherever they sit in the class.
         */
        public ServerConfig() {
        vmdkEagerZeroed = true;
        // Matches the field default; the other booleans stay false.
        allowSvmAndOlderVersions = false;
    }

    /**
     * This default survives only with the no-arg constructor; the full constructor overwrites it
     * with wfTimeoutInMinutes.
     */
    private int vmwareTimeoutInMinutes = 2;

    public List<SvmCredentials> getSvmCredentialsList() {
        return svmCredentialsList;
    }

    public void setSvmCredentialsList(List<SvmCredentials> svmCredentialsList) {
        this.svmCredentialsList = svmCredentialsList;
    }

    /**
     * spareCapacity maps to spareCapacityPercentage and svmSizeToReserve to svmSizeInGbToReserve.
     * allowSingleMdmCreation is not a parameter and stays false until setAllowSingleMdmCreation is
     * called.
     */
    public ServerConfig(boolean allowVmdkCreation, boolean allowRdmOnNonParallelCtrls, int spareCapacity, int svmSizeToReserve, int paralellismLimit, boolean vmdkEagerZeroed, boolean supportUnsignedVib, int wfTimeoutInMinutes, boolean allowSvmAndOlderVersions) {
        this.allowVmdkCreation = allowVmdkCreation;
        this.allowSvmAndOlderVersions = allowSvmAndOlderVersions;
        this.allowRdmOnNonParallelCtrls = allowRdmOnNonParallelCtrls;
        spareCapacityPercentage = spareCapacity;
        svmSizeInGbToReserve = svmSizeToReserve;
        // The int argument is boxed, so this constructor always leaves a non-null limit.
        this.paralellismLimit = paralellismLimit;
        this.vmdkEagerZeroed = vmdkEagerZeroed;
        this.supportUnsignedVib = supportUnsignedVib;
        this.vmwareTimeoutInMinutes = wfTimeoutInMinutes;
        // A fresh empty list lets callers add credentials without a null check; the no-arg
        // constructor leaves it null.
        svmCredentialsList = new ArrayList<SvmCredentials>();
    }

    public boolean isAllowVmdkCreation() {
        return allowVmdkCreation;
    }

    public void setAllowVmdkCreation(boolean allowVmdkCreation) {
        this.allowVmdkCreation = allowVmdkCreation;
    }

    public boolean isAllowSvmAndOlderVersions() {
        return allowSvmAndOlderVersions;
    }

    public boolean isAllowSingleMdmCreation() {
        return allowSingleMdmCreation;
    }

    public void setAllowSvmAndOlderVersions(boolean allowSvmAndOlderVersions) {
        this.allowSvmAndOlderVersions = allowSvmAndOlderVersions;
    }

    public void setAllowSingleMdmCreation(boolean allowSingleMdmCreation) {
        this.allowSingleMdmCreation = allowSingleMdmCreation;
    }

    public int getSpareCapacityPercentage() {
        return spareCapacityPercentage;
    }

    public void setSpareCapacityPercentage(int spareCapacityPercentage) {
        this.spareCapacityPercentage = spareCapacityPercentage;
    }

    public int getSvmSizeInGbToReserve() {
        return svmSizeInGbToReserve;
    }

    public void setSvmSizeInGbToReserve(int svmSizeInGbToReserve) {
        this.svmSizeInGbToReserve = svmSizeInGbToReserve;
    }

    public Integer getParalellismLimit() {
        return paralellismLimit;
    }

    /**
     * Accepts null, which returns the field to its state after the no-arg constructor.
     */
    public void setParalellismLimit(Integer paralellismLimit) {
        this.paralellismLimit = paralellismLimit;
    }

    public boolean isVmdkEagerZeroed() {
        return vmdkEagerZeroed;
    }

    public void setVmdkEagerZeroed(boolean vmdkEagerZeroed) {
        this.vmdkEagerZeroed = vmdkEagerZeroed;
    }

    public boolean isSupportUnsignedVib() {
        return supportUnsignedVib;
    }

    public void setSupportUnsignedVib(boolean supportUnsignedVib) {
        this.supportUnsignedVib = supportUnsignedVib;
    }

    public boolean isAllowRdmOnNonParallelCtrls() {
        return allowRdmOnNonParallelCtrls;
    }

    public void setAllowRdmOnNonParallelCtrls(boolean allowRdmOnNonParallelCtrls) {
        this.allowRdmOnNonParallelCtrls = allowRdmOnNonParallelCtrls;
    }

    public int getVmwareTimeoutInMinutes() {
        return vmwareTimeoutInMinutes;
    }

    public void setVmwareTimeoutInMinutes(int vmwareTimeoutInMinutes) {
        this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
    }
}
