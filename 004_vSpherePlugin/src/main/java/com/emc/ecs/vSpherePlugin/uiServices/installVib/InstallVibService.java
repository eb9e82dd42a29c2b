/*
 * UI-facing steps for installing a VIB on ESX hosts: list eligible hosts, start installs per ESX
 * version group, poll their status, then finish.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installVib;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxLoginInfo;

import java.util.List;

public interface InstallVibService {
	CommandResult getEsxsInAllvCenters();

	CommandResult installVib(List<EsxLoginInfo> esxes55, List<EsxLoginInfo> esxes60, String vibFile55, String vibFile60);

	CommandResult getProcessStatus();

	CommandResult finish();
}
