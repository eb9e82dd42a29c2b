/*
 * Describes one ESX host as a candidate for volume mapping: its vCenter, datacenter, cluster and
 * host name, its iqn, sdc address and svm id, and flags for selection and existing mappings. The
 * seven-argument constructor fills the location, iqn and device count, and derives the connection
 * state from a status string. The remaining fields are filled through setters. isSdc derives its
 * answer from svmId alone, and toString prints every field except connected.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume.model;

public class EsxForVolumeMapping {

    private String vCenterName;
    private String datacenterName;
    private String clusterName;
    private String hostName;
    private String iqn;
    private String sdcIp;
    private String svmId;

    private boolean mapToVolume;
    private Long scsiInitiatorId;
    /**
     * The mapping and install flags start false under either constructor and change only through
     * their setters.
     */
    private boolean mappedToIscsiInitiator = false;
    private boolean isMappedToSdc = false;
    private int numberOfDevices;

    private boolean installedOnEsx = false;
    private boolean mappedToSdcOnEsx = false;

    /**
     * Defaults to true, so an object built with the no-argument constructor counts as connected
     * until setConnected(false) is called.
     */
    private boolean connected = true;

    public boolean getMappedToSdcOnEsx() {
        return mappedToSdcOnEsx;
    }

    public void setMappedToSdcOnEsx(boolean mappedToSdcOnEsx) {
        this.mappedToSdcOnEsx = mappedToSdcOnEsx;
    }

    public boolean getInstalledOnEsx() {
        return installedOnEsx;
    }

    public void setInstalledOnEsx(boolean installedOnEsx) {
        this.installedOnEsx = installedOnEsx;
    }

    public boolean isMappedToSdc() {
        return isMappedToSdc;
    }

    /**
     * Writes the isMappedToSdc field, which isMappedToSdc() reads back; mappedToSdcOnEsx is a
     * separate flag with its own accessors.
     */
    public void setMappedToSdc(boolean mappedToSdc) {
        isMappedToSdc = mappedToSdc;
    }

    public boolean isMappedToIscsiInitiator() {
        return mappedToIscsiInitiator;
    }

    public void setMappedToIscsiInitiator(boolean mappedToIscsiInitiator) {
        this.mappedToIscsiInitiator = mappedToIscsiInitiator;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * connected must be non-null. It is compared case-insensitively with "connected", so
     * "Connected" or "CONNECTED" give true and "disconnected" gives false. mapToVolume is set to
     * false, while sdcIp, svmId and scsiInitiatorId stay null.
     */
    public EsxForVolumeMapping(String vCenterName, String datacenterName, String clusterName, String hostName, String iqn, int numberOfDevices, String connected) {
        this.vCenterName = vCenterName;
        this.datacenterName = datacenterName;
        this.clusterName = clusterName;
        this.hostName = hostName;
        this.iqn = iqn;
        this.mapToVolume = false;
        this.numberOfDevices = numberOfDevices;
        this.connected = connected.equalsIgnoreCase("connected");
    }

    /**
     * Leaves every string and scsiInitiatorId null and numberOfDevices 0. The flags keep their
     * field defaults, so connected is true and the rest are false.
     */
    public EsxForVolumeMapping() {

    }


    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public String getDatacenterName() {
        return datacenterName;
    }

    public void setDatacenterName(String datacenterName) {
        this.datacenterName = datacenterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clsuterName) {
        this.clusterName = clsuterName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIqn() {
        return iqn;
    }

    public void setIqn(String iqn) {
        this.iqn = iqn;
    }

    public String getSdcIp() {
        return sdcIp;
    }

    public void setSdcIp(String sdcIp) {
        this.sdcIp = sdcIp;
    }

    public String getSvmId() {
        return svmId;
    }

    public void setSvmId(String svmId) {
        this.svmId = svmId;
    }

    /**
     * True whenever svmId is non-null, whatever its content; sdcIp and the mapping flags are not
     * consulted.
     */
    public boolean isSdc() {
        return this.getSvmId() != null;
    }

    public boolean getMapToVolume() {
        return mapToVolume;
    }

    public void setMapToVolume(boolean mapToVolume) {
        this.mapToVolume = mapToVolume;
    }

    public Long getScsiInitiatorId() {
        return scsiInitiatorId;
    }

    public void setScsiInitiatorId(Long scsiInitiatorId) {
        this.scsiInitiatorId = scsiInitiatorId;
    }

    public int getNumberOfDevices() {
        return numberOfDevices;
    }

    public void setNumberOfDevices(int numberOfDevices) {
        this.numberOfDevices = numberOfDevices;
    }

    /**
     * The connected flag is left out of this text, so two objects that differ only in connection
     * state print the same.
     */
    @Override
    public String toString() {
        return "EsxForVolumeMapping{" +
                "vCenterName='" + vCenterName + '\'' +
                ", datacenterName='" + datacenterName + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", iqn='" + iqn + '\'' +
                ", sdcIp='" + sdcIp + '\'' +
                ", svmId='" + svmId + '\'' +
                ", mapToVolume=" + mapToVolume +
                ", scsiInitiatorId=" + scsiInitiatorId +
                ", mappedToIscsiInitiator=" + mappedToIscsiInitiator +
                ", isMappedToSdc=" + isMappedToSdc +
                ", numberOfDevices=" + numberOfDevices +
                ", installedOnEsx=" + installedOnEsx +
                ", mappedToSdcOnEsx=" + mappedToSdcOnEsx +
                '}';
    }
}
