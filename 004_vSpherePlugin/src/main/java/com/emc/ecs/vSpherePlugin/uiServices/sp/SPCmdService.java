/*
 * Declares storage pool create, remove, fetch and RM cache configuration calls, each taking
 * cluster and pool ids as strings and returning a CommandResult.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sp;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

public interface SPCmdService {
	
	CommandResult createSP(String clusterId, String pdId, String spName, Boolean zeroPadding);
	
	CommandResult removeSP(String clusterId, String spId);

	CommandResult getSpObj(String clusterId, String spId);
	
	CommandResult configRmCache(String clusterId, String spId, boolean enableRmCache, String writeHandlingMode);
}
