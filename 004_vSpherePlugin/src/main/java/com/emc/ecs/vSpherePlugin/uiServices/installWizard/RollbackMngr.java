/*
 * Starts a rollback, either full or not, as chosen by the flag.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;

public interface RollbackMngr {

	public void startRollback(boolean full) throws PluginServiceException;
}
