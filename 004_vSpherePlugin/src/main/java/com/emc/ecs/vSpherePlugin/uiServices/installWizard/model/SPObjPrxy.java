/*
 * Mutable holder whose four public fields are read and written directly, with no accessors or
 * checks.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

public class SPObjPrxy {
	public String spName;
	public String pdName;
	public Number pdID;
	public boolean zeroPadding;

	/**
	 * zeroPadding is the one field left out of this text.
	 */
	public String toString() {
		return "SPObjPrxy{" +
				"spName='" + spName + '\'' +
				", pdName='" + pdName + '\'' +
				", pdID=" + pdID +
				'}';
	}
}
