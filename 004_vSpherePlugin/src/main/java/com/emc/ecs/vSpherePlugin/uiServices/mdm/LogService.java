package com.emc.ecs.vSpherePlugin.uiServices.mdm;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

/**
 * Service the UI calls to fetch the plugin's own log.
 */
public interface LogService {

    /**
     * Gets the plugin log
     *
     * @return Command result, with event data set as the log
     */
    public CommandResult getLog();

}
