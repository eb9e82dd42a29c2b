package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import java.util.Objects;

/**
 * A storage VM that a deployment created and a rollback deletes. Equal on all three fields, as
 * RollbackData keys its map by it.
 */
public class VmForRollback {

	private final String vmId;
	private final String hostname;
	private final String name;

	public VmForRollback(String vmId, String hostname, String name) {
		this.vmId = vmId;
		this.hostname = hostname;
		this.name = name;
	}

	public String getVmId() {
		return vmId;
	}

	public String getHostname() {
		return hostname;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VmForRollback)) {
			return false;
		}
		VmForRollback other = (VmForRollback) o;
		return Objects.equals(vmId, other.vmId) && Objects.equals(hostname, other.hostname) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vmId, hostname, name);
	}
}
