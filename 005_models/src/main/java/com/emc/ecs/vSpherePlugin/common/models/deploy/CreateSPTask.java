/*
 * Describes creating a storage pool spName inside PD pdName, with the PD also identified by pdId.
 * zeroPadding is a Boolean, so it can be null when unset. equals and hashCode both use only pdName
 * and spName, which keeps the two consistent for hash-based collections.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Create a new storage pool.
 */
public class CreateSPTask extends DeployTask {	
	
	private String spName;
	private String pdName;
	private String pdId;
	private Boolean zeroPadding;
	
	public CreateSPTask(TaskStatus status, String spName, String pdName, 
			String pdId, Boolean zeroPadding) {
		super();
		this.status = status;
		this.spName = spName;
		this.pdName = pdName;
		this.pdId = pdId;
		this.zeroPadding = zeroPadding;
	}
	
	public CreateSPTask() {
		super();
	}
	
	public CreateSPTask(CreateSPTask createSpTask) {
		super(createSpTask);
		spName = createSpTask.spName;
		pdName = createSpTask.pdName;
		pdId = createSpTask.pdId;
		zeroPadding = createSpTask.zeroPadding;
	}
	
	public String getSpName() {
		return spName;
	}
	
	public void setSpName(String spName) {
		this.spName = spName;
	}
	
	public String getPdName() {
		return pdName;
	}
	
	public void setPdName(String pdName) {
		this.pdName = pdName;
	}
	
	public String getPdId() {
		return pdId;
	}
	
	public void setPdId(String pdId) {
		this.pdId = pdId;
	}

	/**
	 * Matches on PD name and pool name only. A second request for the same pool with a different
	 * pdId or zeroPadding still counts as the same task.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		if (!(obj instanceof CreateSPTask))
			return false;
		
		CreateSPTask otherObj = (CreateSPTask)obj;
		return this.pdName.equals(otherObj.pdName)
			&& this.spName.equals(otherObj.spName);
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal tasks hash alike, and a null name counts as
		// 0. Example: pdName "a" (hash 97) and spName "b" (hash 98) give 31*97+98 = 3105.
		return 31 * (pdName == null ? 0 : pdName.hashCode())
			+ (spName == null ? 0 : spName.hashCode());
	}
	
	@Override
	public String toString() {
		// A zeroPadding that was never set prints as "null" rather than true or false.
		return String.format("General - %s: Create Storage Pool [PD: %s, SP: %s, Zero padding: %s]", 
				getStatusString(), pdName, spName, zeroPadding);
	}

	public Boolean getZeroPadding() {
		return zeroPadding;
	}

	public void setZeroPadding(Boolean zeroPadding) {
		this.zeroPadding = zeroPadding;
	}
}
