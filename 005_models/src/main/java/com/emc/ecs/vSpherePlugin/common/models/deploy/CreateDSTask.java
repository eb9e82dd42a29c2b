/*
 * Describes creating a datastore named dsName on device deviceId of a host. The hostname and
 * deviceId come from DeviceTask.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Create a new datastore on a host.
 */
public class CreateDSTask extends DeviceTask {
	
	private String dsName;

	public CreateDSTask(TaskStatus status, String dsName, String hostname, String deviceId) {
		super(status, hostname, deviceId);
		this.dsName = dsName;
	}
	
	public CreateDSTask() {}

	public CreateDSTask(CreateDSTask createDsTask) {
		super(createDsTask);
		this.dsName = createDsTask.dsName;
	}

	public String getDsName() {
		return dsName;
	}
	
	public void setDsName(String dsName) {
		this.dsName = dsName;
	}
	
	/**
	 * Identity is hostname plus deviceId, and dsName is left out. Two tasks for the same device on
	 * the same host therefore match even if their datastore names differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		if (!(obj instanceof CreateDSTask))
			return false;
		
		CreateDSTask otherObj = (CreateDSTask)obj;
		return this.hostname.equals(otherObj.hostname)
			&& this.deviceId.equals(otherObj.deviceId);
	}
	
	@Override
	public String toString() {
		return String.format(
				"Host: %s - %s: Create datastore [Datastore: %s, device id: %s]",
				hostname, getStatusString(), dsName, deviceId);
	}
}
