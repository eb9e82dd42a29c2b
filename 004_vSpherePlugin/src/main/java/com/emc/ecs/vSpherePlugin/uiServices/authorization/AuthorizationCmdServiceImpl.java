/*
 * Answers UI authorization commands in two ways. It reads a persisted MDM cluster entry to report
 * its username or to compare a password. It checks vCenter credentials by finding that vCenter's
 * service URL in the current user session and then attempting a connection. Every method starts
 * its CommandResult at SUCCESS. The cluster lookups copy a PluginServiceException's code into the
 * result. The vCenter check instead leaves the code at SUCCESS and reports failure as event data
 * false.
 */
package com.emc.ecs.vSpherePlugin.uiServices.authorization;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

public class AuthorizationCmdServiceImpl implements AuthorizationCmdService {
    
    private final PersistenceService persistenceService;
    private final UserSessionService _userSessionService;
    private final IVMwareService _vmwareService;
    
    public AuthorizationCmdServiceImpl(PersistenceService persistenceService,
            UserSessionService userSessionService,
            IVMwareService vmwareService) {
        this.persistenceService = persistenceService;
        this._userSessionService = userSessionService;
        this._vmwareService = vmwareService;
    }

    @Override
    public CommandResult getRegisteredUserForCluster(String clusterId) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        // clusterId must parse as a long; a NumberFormatException is not caught and propagates to
        // the caller.
        Long mdmId = Long.parseLong(clusterId);

        try {
            MdmCluster cluster = this.persistenceService.getMdmClusterEntryFromFile(mdmId);
            // On success the event data is the cluster's stored username.
            result.setEventData(cluster.getUsername());

        } catch (PluginServiceException e) {
            //set error code to the command
            result.setErrorCode(e.getErrorCode());
        }

        return result;
    }

    @Override
    public CommandResult verifyRegisteredCluster(String clusterId, String password) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long mdmId = Long.parseLong(clusterId);

        try {
            MdmCluster cluster = this.persistenceService.getMdmClusterEntryFromFile(mdmId);

            // Compares the argument with the decrypted stored password using equals, so a null
            // password argument throws NullPointerException.
            if (password.equals(cluster.getDecryptedPassword())) {
                result.setEventData(true);
            } else {
                result.setEventData(false);
            }

        } catch (PluginServiceException e) {
            //set error code to the command
            result.setErrorCode(e.getErrorCode());
        }

        return result;
    }
    
    @Override
    public CommandResult verifyVcenterCredentials(String vCenterName, String username, String password) {
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        // A URL lookup failure and a failed connection both end as event data false with the error
        // code still at SUCCESS, so callers must read the event data.
        String vCenterUrl = null;
        
        try {
            vCenterUrl = getVcenterUrl(vCenterName);
            PluginVmwareService.tryConnection(this._vmwareService, vCenterUrl, username, password);
            
            result.setEventData(true);
        } catch (PluginServiceException e) {
            result.setEventData(false);
        }
        
        return result;
    }
    
    /**
     * Scans the session's servers in order and takes the first whose name matches
     * case-insensitively; for example, "VC01" matches a server named "vc01".
     */
    private String getVcenterUrl(String vCenterName) throws PluginServiceException {
        String url = null;
        UserSession session = this._userSessionService.getUserSession();
        ServerInfo[] serversInfo = session.serversInfo;
        for (ServerInfo serverInfo : serversInfo) {
            if (vCenterName.equalsIgnoreCase(serverInfo.name)) {
                url = serverInfo.serviceUrl;
                break;
            }
        }
        
        if (url == null) {
            // When no session server matches the name, the lookup fails with
            // CANNOT_RETRIEVE_VCENTER_URL.
            throw new PluginServiceException(ErrorCode.CANNOT_RETRIEVE_VCENTER_URL);
        }
        
        return url;
    }
}
