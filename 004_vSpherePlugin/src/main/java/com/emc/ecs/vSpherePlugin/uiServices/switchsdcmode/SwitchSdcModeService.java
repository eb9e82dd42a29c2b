/*
 * Declares the life cycle of a switch SDC mode process: list its objects, start it with two host
 * lists and two VIB files, pause, resume, abort, finish, poll status and list available VIBs, each
 * answered by a CommandResult.
 */
package com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxLoginInfo;

import java.util.List;

public interface SwitchSdcModeService {
	CommandResult getObjects(List<String> sdcIds, String mdmId);

	CommandResult startSwitchModeProcess(List<EsxLoginInfo> esxsInfo55, List<EsxLoginInfo> esxsInfo60, String vcName,
	                                     String mdmId, String vibFile55, String vibFile60, boolean skipIScsiTargetsFixing);

	CommandResult finishProcess();

	CommandResult resumeProcess();

	CommandResult getStatus();

	CommandResult abortProcess();

	CommandResult pauseProcess();

	CommandResult getVibsList();
}
