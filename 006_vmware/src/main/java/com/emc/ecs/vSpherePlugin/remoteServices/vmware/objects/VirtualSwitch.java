/*
 * Mutable pair of a virtual switch name and the names of its physical NICs.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects;

import java.util.List;

public class VirtualSwitch {

	public VirtualSwitch(String name, List<String> physicalNics) {
		super();
		this.name = name;
		// The list is stored by reference, so later changes the caller makes to it show through
		// getPhysicalNics.
		this.physicalNics = physicalNics;
	}

	private String name;

	private List<String> physicalNics;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPhysicalNics() {
		return physicalNics;
	}

	public void setPhysicalNics(List<String> physicalNics) {
		this.physicalNics = physicalNics;
	}

}
