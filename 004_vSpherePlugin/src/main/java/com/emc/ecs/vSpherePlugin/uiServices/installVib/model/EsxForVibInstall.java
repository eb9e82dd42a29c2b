/*
 * A plain mutable holder for one ESX host that is a target of a VIB install: its name, a list of
 * IP addresses, and the vCenter, cluster and datacenter it belongs to, plus its ESX version. The
 * constructor sets all six fields, and each field has a matching getter and setter.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installVib.model;

import java.util.List;

public class EsxForVibInstall {
    private String name;
    private List<String> ips;
    private String vCenterName;
    private String clusterName;
    private String datacenterName;
    private String esxVersion;


    public EsxForVibInstall(String name, List<String> ips, String vCenterName, String clusterName, String datacenterName, String esxVersion) {
        this.name = name;
        // The list is stored by reference, not copied, so getIps returns the caller's own list and
        // later changes to that list show through here.
        this.ips = ips;
        this.vCenterName = vCenterName;
        this.clusterName = clusterName;
        this.datacenterName = datacenterName;
        this.esxVersion = esxVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setDatacenterName(String datacenterName) {
        this.datacenterName = datacenterName;
    }

    public String getName() {
        return name;
    }

    public List<String> getIps() {
        return ips;
    }

    public String getvCenterName() {
        return vCenterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getDatacenterName() {
        return datacenterName;
    }

    public String getEsxVersion() {
        return esxVersion;
    }

    public void setEsxVersion(String esxVersion) {
        this.esxVersion = esxVersion;
    }
}
