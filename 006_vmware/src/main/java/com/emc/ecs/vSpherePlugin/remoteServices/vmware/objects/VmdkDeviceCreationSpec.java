/*
 * Mutable parameter object for a VMDK disk device: the target datastore and file name, the
 * capacity in kilobytes, a create-new flag, an optional eager-scrub setting and the bus and unit
 * position. toString renders every field on a single line.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

public class VmdkDeviceCreationSpec {

	private String datastoreName;
	private String vmdkFileName;
	/**
	 * A long, so capacities beyond Integer.MAX_VALUE kilobytes still fit.
	 */
	private long capacityInKb;
	private boolean createNewDevice;
	/**
	 * A boxed Boolean, so it can be left null as a third state besides true and false.
	 */
	private Boolean eagerlyScrub;
	private int busNumber;
	private int unit;

	public VmdkDeviceCreationSpec(String datastoreName, String vmdkFileName, long capacityInKb,
			boolean createNewDevice, Boolean eagerlyScrub, int busNumber, int unit) {
		super();
		this.datastoreName = datastoreName;
		this.vmdkFileName = vmdkFileName;
		this.capacityInKb = capacityInKb;
		this.createNewDevice = createNewDevice;
		this.eagerlyScrub = eagerlyScrub;
		this.busNumber = busNumber;
		this.unit = unit;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public String getVmdkFileName() {
		return vmdkFileName;
	}

	public void setVmdkFileName(String vmdkFileName) {
		this.vmdkFileName = vmdkFileName;
	}

	public long getCapacityInKb() {
		return capacityInKb;
	}

	public void setCapacityInKb(long capacityInKb) {
		this.capacityInKb = capacityInKb;
	}

	public boolean isCreateNewDevice() {
		return createNewDevice;
	}

	public void setCreateNewDevice(boolean createNewDevice) {
		this.createNewDevice = createNewDevice;
	}

	public Boolean getEagerlyScrub() {
		return eagerlyScrub;
	}

	public void setEagerlyScrub(Boolean eagerlyScrub) {
		this.eagerlyScrub = eagerlyScrub;
	}

	public int getBusNumber() {
		return busNumber;
	}

	public void setBusNumber(int busNumber) {
		this.busNumber = busNumber;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	@Override
	public String toString() {
		// A null eagerlyScrub prints as null through %s. For example, bus 0 and unit 1 render as
		// "busNumber 0, unit: 1".
		return String.format(
				"datastoreName: %s, vmdkName: %s, busNumber %d, unit: %d, capacityInKb: %d, createNewDevice %s, EagerScrub: %s",
				datastoreName, vmdkFileName, busNumber, unit, capacityInKb, createNewDevice, eagerlyScrub);
	}

}
