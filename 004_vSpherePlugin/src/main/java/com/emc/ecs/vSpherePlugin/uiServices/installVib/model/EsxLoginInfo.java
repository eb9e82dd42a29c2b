package com.emc.ecs.vSpherePlugin.uiServices.installVib.model;

import java.util.List;

/**
 * An ESX host as the UI sends it for SDC driver work: its name and IPs, the root password, the IP
 * of its storage VM and its ESX version.
 */
public class EsxLoginInfo {
    private String name;
    private List<String> ips;
    private String password;
    private String svmIp;
    private String esxVersion;

    public EsxLoginInfo() {
    }

    public EsxLoginInfo(String name, List<String> ips, String password, String svmIp, String esxVersion) {
        this.name = name;
        this.ips = ips;
        this.password = password;
        this.svmIp = svmIp;
        this.esxVersion = esxVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSvmIp() {
        return svmIp;
    }

    public void setSvmIp(String svmIp) {
        this.svmIp = svmIp;
    }

    public String getEsxVersion() {
        return esxVersion;
    }

    public void setEsxVersion(String esxVersion) {
        this.esxVersion = esxVersion;
    }
}
