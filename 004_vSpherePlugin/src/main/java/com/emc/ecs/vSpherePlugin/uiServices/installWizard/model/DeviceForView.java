/*
 * Presents a host device for selection: its identity, SSD flag, capacity, partition format,
 * datastore and runtime name, expected VMDK size, and its SCSI, OS and RDM flags. All of these are
 * set through one constructor and then read or changed through accessors. Two instances are equal
 * exactly when their names are equal, so sets and maps of devices keep one entry per name whatever
 * the other fields hold.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class DeviceForView {

	private String name;
	private String vendor;
	private String model;
	private boolean isSSD;
	private Long capacity;

	/**
	 * Not a constructor argument, so every new instance starts unselected until setSelected(true)
	 * is called.
	 */
	private boolean isSelected = false;
	private String partitionFormat;
	private boolean hasDatastore;
	private String runtimeName;
	/**
	 * Boxed like capacity, so both may hold null, and unboxing either to long would then throw.
	 */
	private Long expectedVmdkSize;
	private boolean scsiDevice;
	private boolean containsEsxiOs;
	private boolean allowRdmCreationIfNotScsi;

	/**
	 * Parameter order differs from field order: isSSD and capacity come before vendor and model,
	 * and isScsiDevice feeds scsiDevice. Positional callers must follow this signature exactly.
	 */
	public DeviceForView(String name, boolean isSSD, Long capacity, String vendor, String model, String partitionFormat, String runtimeName, boolean hasDatastore, Long expectedVmdkSize, boolean isScsiDevice, boolean containsEsxiOs, boolean allowRdmCreationIfNotScsi) {
		this.name = name;
		this.isSSD = isSSD;
		this.capacity = capacity;
		this.vendor = vendor;
		this.model = model;
		this.partitionFormat = partitionFormat;
		this.runtimeName = runtimeName;
		this.hasDatastore = hasDatastore;
		this.expectedVmdkSize = expectedVmdkSize;
		this.scsiDevice = isScsiDevice;
		this.containsEsxiOs = containsEsxiOs;
		this.allowRdmCreationIfNotScsi = allowRdmCreationIfNotScsi;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * isSSD and setSSD give a JavaBeans property named SSD, while isHasDatastore and getScsiDevice
	 * give hasDatastore and scsiDevice.
	 */
	public boolean isSSD() {
		return isSSD;
	}

	public void setSSD(boolean isSSD) {
		this.isSSD = isSSD;
	}

	public Long getCapacity() {
		return capacity;
	}

	public void setCapacity(Long capacity) {
		this.capacity = capacity;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getPartitionFormat() {
		return partitionFormat;
	}

	public void setPartitionFormat(String partitionFormat) {
		this.partitionFormat = partitionFormat;
	}

    public boolean isHasDatastore() {
        return hasDatastore;
    }

    public void setHasDatastore(boolean hasDatastore) {
        this.hasDatastore = hasDatastore;
    }

	public String getRuntimeName() {
		return runtimeName;
	}

	public void setRuntimeName(String runtimeName) {
		this.runtimeName = runtimeName;
	}

    public Long getExpectedVmdkSize() {
        return expectedVmdkSize;
    }

    public void setExpectedVmdkSize(Long expectedVmdkSize) {
        this.expectedVmdkSize = expectedVmdkSize;
    }

    public boolean getScsiDevice() { return scsiDevice; }

	public void setScsiDevice(boolean scsiDevice) {
		this.scsiDevice = scsiDevice;
	}

	public boolean isContainsEsxiOs() {
		return containsEsxiOs;
	}

	public void setContainsEsxiOs(boolean containsEsxiOs) {
		this.containsEsxiOs = containsEsxiOs;
	}

	public boolean isAllowRdmCreationIfNotScsi() {
		return allowRdmCreationIfNotScsi;
	}

	public void setAllowRdmCreationIfNotScsi(boolean allowRdmCreationIfNotScsi) {
		this.allowRdmCreationIfNotScsi = allowRdmCreationIfNotScsi;
	}

	/**
	 * Compares only name and the exact runtime class, so two devices with the same name but
	 * different capacity or selection are equal. name must be non-null, since it is dereferenced.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeviceForView that = (DeviceForView) o;

		if (!name.equals(that.name)) return false;

		return true;
	}

	/**
	 * Uses the same single field as equals, so equal devices land in the same hash bucket. A null
	 * name throws here too.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "DeviceForView{" +
				"name='" + name + '\'' +
				", vendor='" + vendor + '\'' +
				", model='" + model + '\'' +
				", isSSD=" + isSSD +
				", capacity=" + capacity +
				", isSelected=" + isSelected +
				", partitionFormat='" + partitionFormat + '\'' +
				", hasDatastore=" + hasDatastore +
				", runtimeName='" + runtimeName + '\'' +
				", expectedVmdkSize=" + expectedVmdkSize +
				", scsiDevice=" + scsiDevice +
				", containsEsxiOs=" + containsEsxiOs +
				", allowRdmCreationIfNotScsi=" + allowRdmCreationIfNotScsi +
				'}';
	}
}
