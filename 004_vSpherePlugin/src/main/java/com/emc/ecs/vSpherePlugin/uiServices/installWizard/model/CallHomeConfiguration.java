/*
 * Holds the call-home settings collected by the install wizard: whether to configure it, SMTP
 * server details and credentials, call-home credentials, sender and recipient addresses, customer
 * name and severity. Each field is set and read through a plain getter and setter with no checks.
 * The object is then carried inside DeploymentObjPrxy. toString prints every field except the two
 * passwords.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class CallHomeConfiguration {

	/**
	 * Boxed Boolean, so it reads null until set, and a caller that unboxes it into a boolean would
	 * then throw.
	 */
	private Boolean configureCallHome;
	private String smtpHostname;
	/**
	 * Primitive int, so an unset port reads 0 rather than null. The setter takes any int without
	 * range checks, so 25 and 70000 are stored alike.
	 */
	private int smtpPort;
	/**
	 * Also boxed, so a missing TLS choice stays null and prints as null in toString.
	 */
	private Boolean smtpUseTls;
	private String smtpUsername;
	private String smtpPassword;
	private String callHomeUsername;
	private String callHomePassword;
	private String emailFrom;
	private String emailTo;
	private String customerName;
	private String severity;

	public String getSmtpHostname() {
		return smtpHostname;
	}

	public void setSmtpHostname(String smtpHostname) {
		this.smtpHostname = smtpHostname;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public Boolean getSmtpUseTls() {
		return smtpUseTls;
	}

	public void setSmtpUseTls(Boolean smtpUseTls) {
		this.smtpUseTls = smtpUseTls;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getCallHomeUsername() {
		return callHomeUsername;
	}

	public void setCallHomeUsername(String callHomeUsername) {
		this.callHomeUsername = callHomeUsername;
	}

	public String getCallHomePassword() {
		return callHomePassword;
	}

	public void setCallHomePassword(String callHomePassword) {
		this.callHomePassword = callHomePassword;
	}

	public String getEmailFrom() {
		return emailFrom;
	}

	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}

	public String getEmailTo() {
		return emailTo;
	}

	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public Boolean getConfigureCallHome() {
		return configureCallHome;
	}

	public void setConfigureCallHome(Boolean configureCallHome) {
		this.configureCallHome = configureCallHome;
	}

	@Override
	public String toString() {
		// Builds the text by string concatenation, so null fields appear as the word null, and
		// string fields are wrapped in single quotes, giving for example smtpHostname='null'.
		return "CallHomeConfiguration{" +
				"configureCallHome=" + configureCallHome +
				", smtpHostname='" + smtpHostname + '\'' +
				", smtpPort=" + smtpPort +
				", smtpUseTls=" + smtpUseTls +
				", smtpUsername='" + smtpUsername + '\'' +
				// not logging smtpPassword for security
				", callHomeUsername='" + callHomeUsername + '\'' +
				// not logging callHomePassword for security
				", emailFrom='" + emailFrom + '\'' +
				", emailTo='" + emailTo + '\'' +
				", customerName='" + customerName + '\'' +
				", severity='" + severity + '\'' +
				'}';
	}

}
