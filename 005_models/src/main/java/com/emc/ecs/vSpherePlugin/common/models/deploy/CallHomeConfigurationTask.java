/*
 * Holds the settings for one call-home configuration step of a deployment: the SMTP server
 * connection, SMTP and mdm credentials, and the sender, recipient, customer name and severity for
 * notification email. It extends DeployTask, so it also carries the shared status, hostname and
 * error fields. The full constructor takes only the decrypted passwords, while the encrypted,
 * master and salt values are filled in through setters. The copy constructor carries every field
 * across. Because equals looks at type alone, a collection of deploy tasks holds at most one such
 * step as far as equals is concerned.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class CallHomeConfigurationTask extends DeployTask {
	
	private String smtpHostname;
	private int smtpPort;
	private boolean useTls;
	private String smtpUsername;
	/**
	 * Each password is kept in four fields: the encrypted value, the master password and salt that
	 * go with it, and the decrypted value. Nothing in this class converts between them, so each
	 * field must be set on its own.
	 */
	private String smtpEncryptedPassword;	
	private String smtpMasterPassword;
	private String smtpSalt;
	private String smtpDecryptedPassword;	
	private String mdmUsername;
	/**
	 * The mdm fields mirror the SMTP ones. The encrypted value is reached through
	 * getMdmEncryptePassword and setMdmEncryptePassword, spelled to match the field.
	 */
	private String mdmEncryptePassword; 	
	private String mdmMasterPassword;	
	private String mdmSalt;	
	private String mdmDecryptedPassword;
	
	private String emailFrom;
	private String emailTo;
	private String customerName;
	private String severity;
	
	public CallHomeConfigurationTask() {
	}
	
	/**
	 * Builds a task from plain-text passwords, so the encrypted, master and salt fields stay null.
	 * criticalTask keeps DeployTask's default of false because the parent's no-argument
	 * constructor runs implicitly.
	 */
	public CallHomeConfigurationTask(
			TaskStatus status, String hostname,
			String smtpHostname, int smtpPort, boolean useTls,
			String smtpUsername, String smtpDecryptedPassword,
			String mdmUsername, String mdmDecryptedPassword,
			String emailFrom, String emailTo, String customerName,
			String severity) {
		this.status = status;
		this.hostname = hostname;
		this.smtpHostname = smtpHostname;
		this.smtpPort = smtpPort;
		this.useTls = useTls;
		this.smtpUsername = smtpUsername;
		this.smtpDecryptedPassword = smtpDecryptedPassword;
		this.mdmUsername  = mdmUsername;
		this.mdmDecryptedPassword = mdmDecryptedPassword;
		this.emailFrom = emailFrom;
		this.emailTo = emailTo;
		this.customerName = customerName;
		this.severity = severity;
	}
	
	/**
	 * The parent copy brings status, hostname, error code and details. Every field here is a
	 * String or a primitive, so later setter calls on either copy leave the other unchanged.
	 */
	public CallHomeConfigurationTask(CallHomeConfigurationTask callHomeConfigTask) {
		super(callHomeConfigTask);
		this.smtpHostname = callHomeConfigTask.smtpHostname;
		this.smtpPort = callHomeConfigTask.smtpPort;
		this.useTls = callHomeConfigTask.useTls;
		this.smtpUsername = callHomeConfigTask.smtpUsername;
		this.smtpEncryptedPassword = callHomeConfigTask.smtpEncryptedPassword;	
		this.smtpMasterPassword = callHomeConfigTask.smtpMasterPassword;
		this.smtpSalt = callHomeConfigTask.smtpSalt;
		this.smtpDecryptedPassword = callHomeConfigTask.smtpDecryptedPassword;	
		this.mdmUsername = callHomeConfigTask.mdmUsername;
		this.mdmEncryptePassword = callHomeConfigTask.mdmEncryptePassword; 	
		this.mdmMasterPassword = callHomeConfigTask.mdmMasterPassword;	
		this.mdmSalt = callHomeConfigTask.mdmSalt;	
		this.mdmDecryptedPassword = callHomeConfigTask.mdmDecryptedPassword;
		this.emailFrom = callHomeConfigTask.emailFrom;
		this.emailTo = callHomeConfigTask.emailTo;
		this.customerName = callHomeConfigTask.customerName;
		this.severity = callHomeConfigTask.severity;	}
	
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

	public boolean isUseTls() {
		return useTls;
	}

	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpEncryptedPassword() {
		return smtpEncryptedPassword;
	}

	public void setSmtpEncryptedPassword(String smtpEncryptedPassword) {
		this.smtpEncryptedPassword = smtpEncryptedPassword;
	}
	

	public String getSmtpMasterPassword() {
		return smtpMasterPassword;
	}

	public void setSmtpMasterPassword(String smtpMasterPassword) {
		this.smtpMasterPassword = smtpMasterPassword;
	}
	
	public String getSmtpSalt() {
		return smtpSalt;
	}
	
	public void setSmtpSalt(String smtpSalt) {
		this.smtpSalt = smtpSalt;
	}

	public String getSmtpDecryptedPassword() {
		return smtpDecryptedPassword;
	}
	
	public void setSmtpDecryptedPassword(String smtpDecryptedPassword) {
		this.smtpDecryptedPassword = smtpDecryptedPassword;
	}
	
	public String getMdmUsername() {
		return mdmUsername;
	}

	public void setMdmUsername(String mdmUsername) {
		this.mdmUsername = mdmUsername;
	}
	
	public String getMdmEncryptePassword() {
		return mdmEncryptePassword;
	}

	public void setMdmEncryptePassword(String mdmEncryptePassword) {
		this.mdmEncryptePassword = mdmEncryptePassword;
	}
	

	public String getMdmMasterPassword() {
		return mdmMasterPassword;
	}

	public void setMdmMasterPassword(String mdmMasterPassword) {
		this.mdmMasterPassword = mdmMasterPassword;
	}
	
	public String getMdmSalt() {
		return mdmSalt;
	}
	
	public void setMdmSalt(String mdmSalt) {
		this.mdmSalt = mdmSalt;
	}
	
	public String getMdmDecryptedPassword() {
		return mdmDecryptedPassword;
	}
	
	public void setMdmDecryptedPassword(String mdmDecryptedPassword) {
		this.mdmDecryptedPassword  = mdmDecryptedPassword;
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
	
	/**
	 * Returns true for any non-null CallHomeConfigurationTask, including a subclass instance,
	 * whatever its fields hold. A lookup such as List.contains therefore finds an existing
	 * call-home task even when its SMTP settings or severity differ.
	 */
	@Override
	public boolean equals(Object obj) {
		// any two call home configuration tasks are considered equal
		if (obj == null) return false;
		
		if (!(obj instanceof CallHomeConfigurationTask))
			return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		// Only the SMTP hostname and severity appear beside the status, and no username or
		// password is printed. For example, hostname mailhost and severity ERROR give "General -
		// <status>: Configure Call Home [SMTP hostname: mailhost, Severity: ERROR]".
		return String.format("General - %s: Configure Call Home [SMTP hostname: %s, Severity: %s]", 
				getStatusString(), smtpHostname, severity);
	}
}
