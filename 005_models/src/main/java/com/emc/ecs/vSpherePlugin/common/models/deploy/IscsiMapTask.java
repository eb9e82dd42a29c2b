/*
 * Describes adding an iSCSI mapping between two local and two remote SDC IPs, together with a
 * string of SDCs to remove. Any of the four IPs may be null: equals compares them through a
 * null-tolerant helper, and toString prints null ones as null. The hostname printed by toString is
 * the inherited field, which none of this class's constructors assign directly.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class IscsiMapTask extends DeployTask {
    private String localSdcIp1;
    private String localSdcIp2;
    private String remoteSdcIp1;
    private String remoteSdcIp2;
    /**
     * Kept as one String and never split in this class; it plays no part in equals or toString.
     */
    private String sdcsToRemove;

    public IscsiMapTask(TaskStatus status, String localSdcIp1, String localSdcIp2, String remoteSdcIp1, String remoteSdcIp2, String sdcsToRemove) {
        this.status = status;
        this.localSdcIp1 = localSdcIp1;
        this.localSdcIp2 = localSdcIp2;
        this.remoteSdcIp1 = remoteSdcIp1;
        this.remoteSdcIp2 = remoteSdcIp2;
        this.sdcsToRemove = sdcsToRemove;
    }

    public IscsiMapTask() {

    }

    public IscsiMapTask(IscsiMapTask task) {
        super(task);
        this.localSdcIp1 = task.localSdcIp1;
        this.localSdcIp2 = task.localSdcIp2;
        this.remoteSdcIp1 = task.remoteSdcIp1;
        this.remoteSdcIp2 = task.remoteSdcIp2;
        this.sdcsToRemove = task.sdcsToRemove;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof IscsiMapTask)) {
            return false;
        }

        IscsiMapTask otherObj = (IscsiMapTask) obj;
        return compareNullableStrings(this.localSdcIp1, otherObj.localSdcIp1) &&
                compareNullableStrings(this.localSdcIp2, otherObj.localSdcIp2) &&
                compareNullableStrings(this.remoteSdcIp1, otherObj.remoteSdcIp1) &&
                compareNullableStrings(this.remoteSdcIp2, otherObj.remoteSdcIp2);
    }

    /**
     * True when both are null or both are equal non-null strings. A null first argument with a
     * non-null second fails the first test and the null check of the second, and a non-null first
     * with a null second fails through String.equals. Examples: (null, null) gives true, ("a",
     * null) gives false and (null, "a") gives false.
     */
    private boolean compareNullableStrings(String str1, String str2) {
        return (str1 == null && str2 == null) || (str1 != null && str1.equals(str2));
    }

    @Override
    public String toString() {
        // The arguments follow the format order: status first, then hostname in the ESX slot, then
        // the four IPs.
        return String.format("General - %s: Add iSCSI mapping [ESX: %s, LOCAL1: %s, LOCAL2: %s, REMOTE1: %s, REMOTE2: %s]"
                , this.getStatusString(), this.hostname, this.localSdcIp1, this.localSdcIp2, this.remoteSdcIp1, this.remoteSdcIp2);
    }

    public String getLocalSdcIp1() {
        return localSdcIp1;
    }

    public void setLocalSdcIp1(String localSdcIp) {
        this.localSdcIp1 = localSdcIp;
    }

    public String getLocalSdcIp2() {
        return localSdcIp2;
    }

    public void setLocalSdcIp2(String localSdcIp) {
        this.localSdcIp2 = localSdcIp;
    }

    public String getRemoteSdcIp2() {
        return remoteSdcIp2;
    }

    public void setRemoteSdcIp2(String remoteSdcIp2) {
        this.remoteSdcIp2 = remoteSdcIp2;
    }

    public String getRemoteSdcIp1() {
        return remoteSdcIp1;
    }

    public void setRemoteSdcIp1(String remoteSdcIp1) {
        this.remoteSdcIp1 = remoteSdcIp1;
    }
    public String getSdcsToRemove() {
        return sdcsToRemove;
    }

    public void setSdcsToRemove(String sdcsToRemove) {
        this.sdcsToRemove = sdcsToRemove;
    }
}
