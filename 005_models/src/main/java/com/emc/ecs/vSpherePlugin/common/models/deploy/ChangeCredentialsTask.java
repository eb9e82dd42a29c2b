/*
 * Describes a step that changes the root SVM credentials of the VM at ip on a host. Every
 * constructor sets criticalTask, so isCriticalTask returns true for each instance.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class ChangeCredentialsTask extends DeployTask {	
	
	String ip;
	
	public ChangeCredentialsTask() {
		super();
		criticalTask = true;
	}
	
	public ChangeCredentialsTask(
			String ip,
			TaskStatus status, 
			String hostname) {
		super();
		this.status = status;
		this.hostname = hostname;
		this.ip = ip;
		criticalTask = true;
	}

	public ChangeCredentialsTask(ChangeCredentialsTask changeCredsTask) {
		super(changeCredsTask);
		// The DeployTask copy constructor does not copy criticalTask, so it is set again here.
		this.criticalTask = true;
		this.ip = changeCredsTask.ip;
	}

	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	/**
	 * Two tasks match when both hostname and ip match. Status and error fields play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		if (!(obj instanceof ChangeCredentialsTask))
			return false;
		
		ChangeCredentialsTask otherObj = (ChangeCredentialsTask)obj;
		return this.hostname.equals(otherObj.hostname)
				&& this.ip.equals(otherObj.ip);
	}
	
	@Override
	public String toString() {
		return String.format("Host: %s - %s: Change Root SVM Credentials [VM IP: %s]", hostname, 
				getStatusString(), ip);
	}
}
