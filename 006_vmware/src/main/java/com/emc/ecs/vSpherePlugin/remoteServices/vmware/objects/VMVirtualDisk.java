/*
 * Mutable record of one virtual disk of a VM: its backing file, whether it is a raw device
 * mapping, its eager-zero status, its controller and unit slots and an object id. Its toString
 * leaves out any text field that is not set.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

public class VMVirtualDisk {

	private String fileName;
	private boolean isRdm;
	private boolean eagerZeroed;
	private int controller;
	private int unit;
	private String diskObjectId;

	@Override
	public String toString() {
		// A null diskObjectId or fileName is dropped rather than printed as null, so a disk with
		// only fileName set begins "VMVirtualDisk [fileName=..., isRdm=...".
		return "VMVirtualDisk [" + (diskObjectId != null ? "diskObjectId=" + diskObjectId + ", " : "")
				+ (fileName != null ? "fileName=" + fileName + ", " : "") + "isRdm=" + isRdm + ", eagerZeroed="
				+ eagerZeroed + ", controller=" + controller + ", unit=" + unit + "]";
	}

	/**
	 * controller and unit arrive as Integer and are unboxed into int fields, so passing null for
	 * either throws NullPointerException.
	 */
	public VMVirtualDisk(String fileName, boolean rdm, boolean eagerZeroed, Integer controller, Integer unit,
			String diskObjectId) {
		super();
		this.fileName = fileName;
		this.isRdm = rdm;
		this.eagerZeroed = eagerZeroed;
		this.controller = controller;
		this.unit = unit;
		this.diskObjectId = diskObjectId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isRdm() {
		return isRdm;
	}

	public void setRdm(boolean rdm) {
		isRdm = rdm;
	}

	public boolean isEagerZeroed() {
		return eagerZeroed;
	}

	public void setEagerZeroed(boolean eagerZeroed) {
		this.eagerZeroed = eagerZeroed;
	}

	public int getController() {
		return controller;
	}

	public void setController(int controller) {
		this.controller = controller;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public String getDiskObjectId() {
		return diskObjectId;
	}

	public void setDiskObjectId(String diskObjectId) {
		this.diskObjectId = diskObjectId;
	}

}
