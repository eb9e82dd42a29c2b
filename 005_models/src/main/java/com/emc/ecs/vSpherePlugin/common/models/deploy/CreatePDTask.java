/*
 * Describes creating the PD named pdName, reported by toString as "Create Protection Domain". Like
 * the other general tasks, it is not tied to a host.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

public class CreatePDTask extends DeployTask {
	
	private String pdName;
	
	public CreatePDTask(TaskStatus status, String name) {
		super();
		this.status = status;
		this.pdName = name;
	}
	
	public CreatePDTask() {
		super();
	}

	public CreatePDTask(CreatePDTask createPdTask) {
		super(createPdTask);
		pdName = createPdTask.pdName;
	}

	public String getPdName() {
		return pdName;
	}

	public void setPdName(String pdName) {
		this.pdName = pdName;
	}
	
	/**
	 * The PD name alone identifies the task. Status, hostname and error fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		if (!(obj instanceof CreatePDTask))
			return false;
		
		CreatePDTask otherObj = (CreatePDTask)obj;
		return this.pdName.equals(otherObj.pdName);
	}
	
	@Override
	public String toString() {
		return String.format("General - %s: Create Protection Domain [PD: %s]", 
				getStatusString(),pdName);
	}
}
