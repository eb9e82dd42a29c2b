/*
 * Holds the cluster-wide settings for a deployment as a mutable bean: DNS servers, the vCenter and
 * cluster identity, template ids, OS user, network labels, credentials in decrypted and encrypted
 * form, and a few flags. The long constructor fills only the plain values and the decrypted
 * password and token. It leaves the encrypted forms, salts and master passwords to their setters.
 * The copy constructor duplicates every field and gives the copy its own template id list, while
 * toString prints a subset of the fields for display.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.ArrayList;
import java.util.List;

public class GeneralConfig {
    private String dns1;
    private String dns2;

    /**
     * Plain-text OS password; the long constructor's password argument lands here, while
     * encryptedOsPassword stays null until its setter is called.
     */
    private String decryptedOsPassword;
    private String encryptedOsPassword;
    /**
     * masterPassword and salt are copied by the copy constructor but never set by the long
     * constructor; salt appears in toString, masterPassword does not.
     */
    private String masterPassword;

    private  String salt;

    private String vCenterName;
    private String clusterId;
    private String clusterIp;
    /**
     * The long constructor and setTemplateIds store the list reference as given, so later changes
     * made through the caller's list show up here; only the copy constructor builds a separate
     * list.
     */
    private List<String> templateIds;
    private String osUser;
    private String mgmtNetworkLabel;
    private String dataNetworkLabel;
    private String dataNetworkLabel2;
    /**
     * The four LIA token fields mirror the OS password ones: the decrypted value comes from the
     * long constructor, and the encrypted value, its master password and its salt come from
     * setters.
     */
    private String decryptedLiaToken;
    private String encryptedLiaToken;
    private String liaTokenMasterPassword;
    private String liaTokenSalt;
    private String imPassword;
    private String imIp;
    /**
     * Boxed Booleans, so an unset flag stays null rather than false; unboxing a null one into a
     * boolean throws NullPointerException.
     */
    private Boolean disableLunNumberComparison;
    private Boolean isNewSystem;
    private String licenseType;



    /**
     * Argument order differs from field order: vCenterName comes first and password follows dns2.
     * password fills decryptedOsPassword and liaToken fills decryptedLiaToken.
     */
    public GeneralConfig(String vCenterName, String dns1, String dns2, String password, String clusterId, String clusterIp, List<String> templateIds, String osUser, String mgmtNetworkLabel, String dataNetworkLabel, String dataNetworkLabel2, String liaToken, String imPassword, String imIp, Boolean disableLunNumberComparison, Boolean isNewSystem, String licenseType) {
        this.vCenterName = vCenterName;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.decryptedOsPassword = password;
        this.clusterId = clusterId;
        this.clusterIp = clusterIp;
        this.templateIds = templateIds;
        this.osUser = osUser;
        this.mgmtNetworkLabel = mgmtNetworkLabel;
        this.dataNetworkLabel = dataNetworkLabel;
        this.dataNetworkLabel2 = dataNetworkLabel2;
        this.decryptedLiaToken = liaToken;
        this.imPassword = imPassword;
        this.imIp = imIp;
        this.disableLunNumberComparison = disableLunNumberComparison;
        this.isNewSystem = isNewSystem;
        this.licenseType = licenseType;
    }

    /**
     * Leaves every field null, templateIds included, for callers that fill the object through
     * setters.
     */
    public GeneralConfig() {

    }

    /**
     * Field-by-field copy; config must be non-null or the first read throws NullPointerException.
     * Strings and Booleans are shared, which is harmless because both types are immutable.
     */
    public GeneralConfig(GeneralConfig config) {
        this.dns1 = config.dns1;
        this.dns2 = config.dns2;
        this.decryptedOsPassword = config.decryptedOsPassword;
        this.encryptedOsPassword = config.encryptedOsPassword;
        this.masterPassword = config.masterPassword;
        this.salt = config.salt;
        this.vCenterName = config.vCenterName;
        this.clusterId = config.clusterId;
        this.clusterIp = config.clusterIp;
        // A fresh ArrayList keeps later edits to either object's template list from reaching the
        // other. A null source list becomes an empty list, so a copy never has null templateIds;
        // for example, source [t1, t2] gives a new list [t1, t2].
        this.templateIds = new ArrayList<>();
        if(config.templateIds != null) {
            this.templateIds.addAll(config.templateIds);
        }
        this.osUser = config.osUser;
        this.mgmtNetworkLabel = config.mgmtNetworkLabel;
        this.dataNetworkLabel = config.dataNetworkLabel;
        this.dataNetworkLabel2 = config.dataNetworkLabel2;
        this.decryptedLiaToken = config.decryptedLiaToken;
        this.encryptedLiaToken = config.encryptedLiaToken;
        this.liaTokenMasterPassword = config.liaTokenMasterPassword;
        this.liaTokenSalt = config.liaTokenSalt;
        this.imPassword = config.imPassword;
        this.imIp = config.imIp;
        this.disableLunNumberComparison = config.disableLunNumberComparison;
        this.isNewSystem = config.isNewSystem;
        // Read through the getter, which returns the same field as a direct read.
        this.licenseType = config.getLicenseType();
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    public void setMasterPassword(String masterPassword) {
        this.masterPassword = masterPassword;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getMgmtNetworkLabel() {
        return mgmtNetworkLabel;
    }

    public void setMgmtNetworkLabel(String mgmtNetworkLabel) {
        this.mgmtNetworkLabel = mgmtNetworkLabel;
    }

    public String getDataNetworkLabel() {
        return dataNetworkLabel;
    }

    public void setDataNetworkLabel(String dataNetworkLabel) {
        this.dataNetworkLabel = dataNetworkLabel;
    }

    public String getDecryptedLiaToken() {
        return this.decryptedLiaToken;
    }

    public void setDecryptedLiaToken(String decryptedLiaToken) {
        this.decryptedLiaToken = decryptedLiaToken;
    }

    public String getEncryptedLiaToken() {
        return this.encryptedLiaToken;
    }

    public void setEncryptedLiaToken(String encryptedLiaToken) {
        this.encryptedLiaToken = encryptedLiaToken;
    }

    public String getLiaTokenMasterPassword() {
        return this.liaTokenMasterPassword;
    }

    public void setLiaTokenMasterPassword(String liaTokenMasterPassword) {
        this.liaTokenMasterPassword = liaTokenMasterPassword;
    }

    public String getLiaTokenSalt() {
        return this.liaTokenSalt;
    }

    public void setLiaTokenSalt(String liaTokenSalt) {
        this.liaTokenSalt = liaTokenSalt;
    }

    public String getDecryptedOsPassword() {
        return decryptedOsPassword;
    }

    public void setDecryptedOsPassword(String decryptedOsPassword) {
        this.decryptedOsPassword = decryptedOsPassword;
    }

    public String getEncryptedOsPassword() {
        return encryptedOsPassword;
    }

    public void setEncryptedOsPassword(String encryptedOsPassword) {
        this.encryptedOsPassword = encryptedOsPassword;
    }

    public String getDataNetworkLabel2() {
        return dataNetworkLabel2;
    }

    public void setDataNetworkLabel2(String dataNetworkLabel2) {
        this.dataNetworkLabel2 = dataNetworkLabel2;
    }

    /**
     * Returns the stored list itself, so a caller who adds or removes ids changes this config.
     */
    public List<String> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(List<String> templateIds) {
        this.templateIds = templateIds;
    }

    public String getImPassword() {
        return imPassword;
    }

    public void setImPassword(String imPassword) {
        this.imPassword = imPassword;
    }

    public String getImIp() {
        return imIp;
    }

    public void setImIp(String imIp) {
        this.imIp = imIp;
    }

    public Boolean getDisableLunNumberComparison() {
        return disableLunNumberComparison;
    }

    public void setDisableLunNumberComparison(Boolean disableLunNumberComparison) {
        this.disableLunNumberComparison = disableLunNumberComparison;
    }

    public Boolean getIsNewSystem() { return this.isNewSystem; }

    public void setIsNewSystem(Boolean isNewSystem) { this.isNewSystem = isNewSystem; }

    public String getLicenseType() {return this.licenseType;}

    public void setLicenseType(String licenseType) { this.licenseType = licenseType;}

    /**
     * Besides masking decryptedLiaToken, omits decryptedOsPassword, encryptedOsPassword,
     * masterPassword, liaTokenMasterPassword, imPassword and licenseType entirely. A null token is
     * concatenated as the text null, so it prints as 'null' rather than '****'.
     */
    @Override
    public String toString() {
        // the plain-text LIA token is masked so it never ends up in logs
        return "GeneralConfig{" +
                "dns1='" + dns1 + '\'' +
                ", dns2='" + dns2 + '\'' +
                ", salt='" + salt + '\'' +
                ", vCenterName='" + vCenterName + '\'' +
                ", clusterId='" + clusterId + '\'' +
                ", clusterIp='" + clusterIp + '\'' +
                ", templateIds=" + templateIds +
                ", osUser='" + osUser + '\'' +
                ", mgmtNetworkLabel='" + mgmtNetworkLabel + '\'' +
                ", dataNetworkLabel='" + dataNetworkLabel + '\'' +
                ", dataNetworkLabel2='" + dataNetworkLabel2 + '\'' +
                ", decryptedLiaToken='" + (decryptedLiaToken == null ? null : "****") + '\'' +
                ", encryptedLiaToken='" + encryptedLiaToken + '\'' +
                ", liaTokenSalt='" + liaTokenSalt + '\'' +
                ", imIp='" + imIp + '\'' +
                ", disableLunNumberComparison=" + disableLunNumberComparison +
                ", isNewSystem=" + isNewSystem +
                '}';
    }


}
