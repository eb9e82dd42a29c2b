/*
 * Returns the plugin log from the log factory inside a command result whose error code is set to
 * SUCCESS before the log is attached.
 */
package com.emc.ecs.vSpherePlugin.uiServices.mdm;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;

public class LogServiceImpl implements LogService {

	@Override
	public CommandResult getLog() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		result.setEventData(ECSLogFactory.getLog());
		return result;
	}
}
