package com.emc.ecs.vSpherePlugin.uiServices.installWizard.model;

import java.util.Objects;

/**
 * A data store that a deployment created on an ESX host and a rollback deletes. Equal on both
 * fields, as RollbackData keys its map by it.
 */
public class DsForRollback {

	private final String hostname;
	private final String dsName;

	public DsForRollback(String hostname, String dsName) {
		this.hostname = hostname;
		this.dsName = dsName;
	}

	public String getHostname() {
		return hostname;
	}

	public String getDsName() {
		return dsName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DsForRollback)) {
			return false;
		}
		DsForRollback other = (DsForRollback) o;
		return Objects.equals(hostname, other.hostname) && Objects.equals(dsName, other.dsName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, dsName);
	}
}
