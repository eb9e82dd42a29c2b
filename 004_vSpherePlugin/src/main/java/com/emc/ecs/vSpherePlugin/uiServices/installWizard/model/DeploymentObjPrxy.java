/*
 * Gathers the whole deployment request from the wizard in public fields. These cover the target
 * vCenter and its credentials, cluster and installation-manager settings, template lists, DNS and
 * network labels, call-home and syslog settings, and lists of ESX hosts, new protection domains,
 * new storage pools, FS objects and devices. toString nests each member's own toString, so
 * ClusterObjPrxy, CallHomeConfiguration and ESXObjPrxy entries print without their passwords. This
 * class itself leaves out passwordForSVM, liaToken and vCenterPassword.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import java.util.List;

public class DeploymentObjPrxy {
    public String chosenVCenter;
    public ClusterObjPrxy scaleIOClusterObject;
    public ImObjPrxy installationManager;
    /**
     * Template names and template IDs live in two separate lists, and nothing here keeps them the
     * same length or in matching order.
     */
    public List<String> ovaTemplateNames;
    public String passwordForSVM;
    public String dnsServerIP1;
    public String dnsServerIP2;
    public List<String> ovaTemplateIDs;
    public String mgmtNetworkLabel;
    public String dataNetworkLabel;
    public String dataNetworkLabel2;
    public String liaToken;
    public CallHomeConfiguration callHomeConfiguration;
    /**
     * Primitive, so it is false unless set, while disableLunNumberComparison below is boxed and
     * may stay null.
     */
    public boolean deploymentOnly;
    public SyslogConfiguration syslogConfiguration;
    public String vCenterUsername;
    public String vCenterPassword;
    public Boolean disableLunNumberComparison;


    //lists
    public List<ESXObjPrxy> listOfESXs;
    public List<PDObjPrxy> listOfNewProtectionDomains;
    public List<SPObjPrxy> listOfNewStoragePools;
    public List<FSObjPrxy> listOfNewFs;
    public List<DeviceObjPrxy> listOfDevices;

    @Override
    public String toString() {
        return "DeploymentObjPrxy{" +
                "chosenVCenter='" + chosenVCenter + '\'' +
                ", scaleIOClusterObject=" + scaleIOClusterObject +
                ", installationManager=" + installationManager +
                ", ovaTemplateNames=" + ovaTemplateNames +
                ", dnsServerIP1='" + dnsServerIP1 + '\'' +
                ", dnsServerIP2='" + dnsServerIP2 + '\'' +
                ", ovaTemplateIDs=" + ovaTemplateIDs +
                ", mgmtNetworkLabel='" + mgmtNetworkLabel + '\'' +
                ", dataNetworkLabel='" + dataNetworkLabel + '\'' +
                ", dataNetworkLabel2='" + dataNetworkLabel2 + '\'' +
                ", callHomeConfiguration=" + callHomeConfiguration +
                ", deploymentOnly=" + deploymentOnly +
                ", syslogConfiguration=" + syslogConfiguration +
                ", vCenterUsername='" + vCenterUsername + '\'' +
                ", disableLunNumberComparison=" + disableLunNumberComparison+
                ", listOfESXs=" + listOfESXs +
                ", listOfNewProtectionDomains=" + listOfNewProtectionDomains +
                ", listOfNewStoragePools=" + listOfNewStoragePools +
                ", listOfNewFs=" + listOfNewFs +
                ", listOfDevices=" + listOfDevices +
                '}';
    }
}
