package com.emc.ecs.vSpherePlugin.uiServices.pd;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

/**
 * Represents the services to handle PD requests from UI
 *
 */
public interface PDCmdService {

    /**
     * Both methods take ids as strings that the implementation parses as decimal numbers.
     */
    public CommandResult createPD(String clusterRef, String pdName);

    public CommandResult removePD(String clusterRef, String pdRef);
}
