/*
 * Describes configuring a syslog target, given by server, port and facility, for a host. Equality
 * ignores every field, so any two such tasks are equal. toString shows the server and facility but
 * not the port or hostname.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class SyslogConfigurationTask extends DeployTask {
    private String syslogServer;
    /**
     * Boxed, so port and facility stay null when the task is built by the no-arg constructor and
     * never set.
     */
    private Integer syslogPort;
    private Integer syslogFacility;

    public SyslogConfigurationTask() {
    }

    public SyslogConfigurationTask(TaskStatus status,String hostname, String syslogServer, Integer syslogPort, Integer syslogFacility) {
        this.status = status;
        this.hostname = hostname;
        this.syslogServer = syslogServer;
        this.syslogPort = syslogPort;
        this.syslogFacility = syslogFacility;
    }
    /**
     * The base fields come from the superclass copy; the three syslog values are copied here.
     */
    public SyslogConfigurationTask(SyslogConfigurationTask syslogConfigTask) {
        super(syslogConfigTask);
        this.syslogServer = syslogConfigTask.syslogServer;
        this.syslogPort = syslogConfigTask.syslogPort;
        this.syslogFacility = syslogConfigTask.syslogFacility;
    }

    public String getSyslogServer() {
        return syslogServer;
    }
    public void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }
    public Integer getSyslogPort() {
        return syslogPort;
    }
    public void setSyslogPort(Integer syslogPort) {
        this.syslogPort = syslogPort;
    }
    public Integer getSyslogFacility() {
        return syslogFacility;
    }
    public void setSyslogFacility(Integer syslogFacility) {
        this.syslogFacility = syslogFacility;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof SyslogConfigurationTask)) {
            return false;
        }
        // No field is compared, so a task for another server or port still counts as equal.
        return true;
    }

    @Override
    public String toString() {
        return String.format("General - %s: Configure Syslog [Syslog server: %s, facility: %s]", this.getStatusString(), this.syslogServer, this.syslogFacility);
    }
}
