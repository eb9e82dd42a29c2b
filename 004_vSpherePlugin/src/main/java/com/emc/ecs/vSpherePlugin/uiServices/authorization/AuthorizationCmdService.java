package com.emc.ecs.vSpherePlugin.uiServices.authorization;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

/**
 * Credential checks for registered MDM clusters and vCenter servers. Each outcome comes back in a
 * CommandResult, with the value carried as event data.
 */
public interface AuthorizationCmdService {
    /**
     * Returns the registered username of the MdmCluster with the specified cluster ID.
     * @param clusterId MdmCluster ID.
     * @return result contains the registered username
     */
    CommandResult getRegisteredUserForCluster(String clusterId);

    /**
     * Verifies the password of a registered MDM cluster
     * @param clusterId MdmCluster ID.
     * @param password password to compare with the stored one of the MDM cluster
     * @return result contains boolean value which indicates that verification succeeded
     */
    CommandResult verifyRegisteredCluster(String clusterId, String password);
    
    /**
     * Verifies username and password for vCenter server.
     * @param vCenterName name of the vCenter server in the user session
     * @param username vCenter username
     * @param password vCenter password
     * @return result contains boolean value which indicates that verification succeeded
     */
    CommandResult verifyVcenterCredentials(String vCenterName, String username, String password);
}
