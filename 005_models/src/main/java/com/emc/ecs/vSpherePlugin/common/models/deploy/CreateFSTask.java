/*
 * Describes creating the fault set fsName inside the PD named pdName. The task carries no host:
 * its constructor sets only status and the two names, and toString labels it "General".
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class CreateFSTask extends DeployTask {
	
	private String fsName;
	private String pdName;
	
	/**
	 * hostname stays null here, since the no-argument parent constructor runs.
	 */
	public CreateFSTask(TaskStatus status, String fsName, String pdName) {
		super();
		this.status = status;
		this.fsName = fsName;
		this.pdName = pdName;
	}
	
	public CreateFSTask() {
		super();
	}

	public CreateFSTask(CreateFSTask createFsTask) {
		super(createFsTask);
		fsName = createFsTask.fsName;
		pdName = createFsTask.pdName;
	}
	
	public String getFsName() {
		return fsName;
	}

	public void setFsName(String fsName) {
		this.fsName = fsName;
	}

	public String getPdName() {
		return pdName;
	}

	public void setPdName(String pdName) {
		this.pdName = pdName;
	}
	
	/**
	 * Both names must match. The same fault set name under two different PDs therefore gives two
	 * distinct tasks.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		if (!(obj instanceof CreateFSTask))
			return false;
		
		CreateFSTask otherObj = (CreateFSTask)obj;
		return this.fsName.equals(otherObj.fsName)
				&& this.pdName.equals(otherObj.pdName);
	}
	
	@Override
	public String toString() {
		return String.format("General - %s: Create Fault Set [PD: %s, FS: %s]", getStatusString()
				, pdName, fsName);
	}
}
