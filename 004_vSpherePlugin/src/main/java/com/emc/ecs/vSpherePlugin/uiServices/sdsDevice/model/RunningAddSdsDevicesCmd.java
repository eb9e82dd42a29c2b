/*
 * Bundles the ids of a cluster and an SDS with the DevicesTasksMngeImpl that handles an
 * add-devices run for them. The constructor sets all three fields, the setters can later replace
 * any of them, and nothing is checked for null.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model;

import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.DevicesTasksMngeImpl;

public class RunningAddSdsDevicesCmd {
	private Long clusterId;
	private Long sdsId;
	private DevicesTasksMngeImpl deviceTasksMngr;

	public Long getClusterId() {
		return clusterId;
	}

	public void setClusterId(Long clusterId) {
		this.clusterId = clusterId;
	}

	public Long getSdsId() {
		return sdsId;
	}

	public void setSdsId(Long sdsId) {
		this.sdsId = sdsId;
	}

	public DevicesTasksMngeImpl getDeviceTasksMngr() {
		return deviceTasksMngr;
	}

	public void setDeviceTasksMngr(DevicesTasksMngeImpl deviceTasksMngr) {
		this.deviceTasksMngr = deviceTasksMngr;
	}

	public RunningAddSdsDevicesCmd(Long clusterId, Long sdsId,
			DevicesTasksMngeImpl deviceTasksMngr) {
		super();
		this.clusterId = clusterId;
		this.sdsId = sdsId;
		this.deviceTasksMngr = deviceTasksMngr;
	}
}
