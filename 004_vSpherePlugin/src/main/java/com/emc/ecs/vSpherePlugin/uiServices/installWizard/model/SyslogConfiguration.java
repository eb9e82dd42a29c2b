/*
 * Bean for a syslog server name, port and facility, each with a getter and setter. The fields use
 * String and boxed Integer, so they stay null until a setter assigns them.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class SyslogConfiguration {

	private String syslogServer;

	private Integer port;

	private Integer syslogFacility;

	public String getSyslogServer() {
		return syslogServer;
	}

	public void setSyslogServer(String syslogServer) {
		this.syslogServer = syslogServer;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getSyslogFacility() {
		return syslogFacility;
	}

	public void setSyslogFacility(Integer syslogFacility) {
		this.syslogFacility = syslogFacility;
	}

	/**
	 * Prints all three fields, and a null field appears as the word null rather than causing a
	 * failure.
	 */
	public String toString() {
		return "SyslogConfiguration{" +
				"syslogServer='" + syslogServer + '\'' +
				", port=" + port +
				", syslogFacility=" + syslogFacility +
				'}';
	}
}
