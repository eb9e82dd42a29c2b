/*
 * Base type for every deployment step. It holds the step's status, the host it targets, an error
 * code and details, and a criticalTask flag. getStatusString turns status and errors into the text
 * that subclasses embed in their toString. criticalTask has no setter, so only subclasses change
 * it.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;

public class DeployTask {

	protected TaskStatus status;
	protected String hostname;
	protected ErrorCode errorCode;
	protected String errorDetails;

	protected boolean criticalTask = false;
	
	public DeployTask() {}

	public DeployTask(TaskStatus status, String hostname) {
		this.status = status;
		this.hostname = hostname;
	}
	
	/**
	 * Copies everything except criticalTask, which falls back to false. Subclasses whose tasks are
	 * critical must set it again, as ChangeCredentialsTask does.
	 */
	public DeployTask(DeployTask deployTask) {
		errorCode = deployTask.errorCode;
		errorDetails = deployTask.errorDetails;
		hostname = deployTask.hostname;
		status = deployTask.status;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	public boolean isCriticalTask() {
		return criticalTask;
	}

	/**
	 * Returns "N/A" when status is null, otherwise the status text. Only FAILED gets the error
	 * appended. Example: FAILED with code X and no details gives the status text plus " (Error
	 * code: X) ", trailing space included.
	 */
	public String getStatusString() {
		if (this.status == null) {
			return "N/A";
		}
		String retVal = this.status.toString();
		if (this.status == TaskStatus.FAILED) {
			if (errorDetails != null) {
				retVal += String.format(" (Error code: %s, Error details: %s) ", 
						this.errorCode, errorDetails);
			}
			else {
				retVal += String.format(" (Error code: %s) ", this.errorCode);
			}
		}
		return retVal;
	}
}
